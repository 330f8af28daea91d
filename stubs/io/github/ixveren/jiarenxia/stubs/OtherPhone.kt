// Stand-in for the other phone: NFC hardware and a second handset are hosts these machines lack.
// Phone B gets its own database, settings and TapViewModel in the same process, built from the
// app's own classes; [OtherPhone.link] is the ApduTransport that phone A's reader session talks
// through, reaching B's card side the way HCE would: B's TapSession → TapApduService → TapCard.
package io.github.ixveren.jiarenxia.stubs

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.data.RoomFamilyRepository
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepositoryImpl
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.SpousePairingStore
import io.github.ixveren.jiarenxia.nfc.TapApduService
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapSession
import io.github.ixveren.jiarenxia.ui.tap.TapPayloadFactory
import io.github.ixveren.jiarenxia.ui.tap.TapViewModel

class OtherPhone(context: Context, name: String, kind: Int = 0) {
    val db: AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "$name.db").build()
    private val prefs = PreferenceDataStoreFactory.create { context.preferencesDataStoreFile(name) }
    val settings = SettingsRepositoryImpl(prefs)
    val pairingStore = SpousePairingStore(db, prefs)
    private val session = TapSession()
    private val backup = BackupManager(context, db)
    private val engine = KinshipEngine()
    val overview = ObserveFamilyOverview(RoomFamilyRepository(db.familyDao()), engine)

    /** Phone B's tap page, driven by the test as B's user would; [reopen] opens the page anew. */
    var vm = tapPage(kind)
        private set

    fun reopen(kind: Int = 0) { vm = tapPage(kind) }

    private fun tapPage(kind: Int) = TapViewModel(
        backup, overview, session, engine, LunarCalendar(), settings, pairingStore,
        TapPayloadFactory(backup), db, SavedStateHandle(mapOf("kind" to kind)),
    )

    /** B's HCE service; the system would bind it and inject B's session. */
    private val service = TapApduService().also { it.session = session }

    /** What phone A's IsoDep reaches when the two phones touch. */
    val link = TapProtocol.ApduTransport { service.processCommandApdu(it, null) }
}
