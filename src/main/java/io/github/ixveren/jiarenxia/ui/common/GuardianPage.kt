package io.github.ixveren.jiarenxia.ui.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

private const val GUARDIAN_PAGE_URL = "https://family-app.example/guardian"

/** Opens 守护侠's page in the browser; false when no browser can open it. */
fun openGuardianPage(context: Context): Boolean = try {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GUARDIAN_PAGE_URL)))
    true
} catch (_: ActivityNotFoundException) {
    false
}
