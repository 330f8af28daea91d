/*
 * Runs a real download against the UpdateStub rule, which is set to drop the connection partway
 * through. The test checks that the downloader resumes and still returns the exact APK bytes.
 */
package io.github.ixveren.jiarenxia.data.update

import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.UpdateStub
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class UpdateDownloaderTest {
    @get:Rule val stub = UpdateStub(drop = true)

    @Test
    fun droppedDownloadResumesFromSavedBytesAndIsChecked() = runBlocking {
        // The release is parsed from the stub's own manifest. If parsing does not return Ok, the
        // cast fails the test at once.
        val release = (UpdateChecker.parseManifest(URL(stub.manifestUrl).readText()) as ManifestFetch.Ok).release
        val seen = mutableListOf<UpdateDownloader.Progress>()
        val file = UpdateDownloader(ApplicationProvider.getApplicationContext()).download(release) { seen += it }

        assertArrayEquals(stub.apk, file.readBytes())
        // The drop has to show up as a retry on attempt 2, and downloadedBytes must never go down,
        // so progress keeps the bytes saved before the drop. The log must show a resumed request
        // that starts from a nonzero byte.
        assertTrue(seen.any { it.retrying && it.attempt == 2 })
        val bytes = seen.map { it.downloadedBytes }
        assertEquals(bytes.sorted(), bytes)
        assertTrue(stub.log.toString(), Regex("from byte [1-9]").containsMatchIn(stub.log))
    }
}
