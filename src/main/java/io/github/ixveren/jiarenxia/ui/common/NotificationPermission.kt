/*
 * Shows an explanation dialog before the system notification-permission prompt and stores the
 * outcome in SettingsRepository. The composable holds the dialog flag and one pending callback.
 * NotificationPermissionRequester.request either records the current state at once, or parks its
 * record step as that callback and opens the dialog. The system prompt's answer, the cancel button
 * and an outside dismissal each run and clear the callback, and the two dismiss paths first store
 * notifications as disabled.
 */
package io.github.ixveren.jiarenxia.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import io.github.ixveren.jiarenxia.R
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reaches SettingsRepository through the Hilt entry point on the application context, so it works
 * from whatever Context the composable holds.
 */
private fun Context.settings(): SettingsRepository =
  EntryPointAccessors.fromApplication(
    applicationContext,
    SettingsEntryPoint::class.java
  ).settingsRepository()

@Composable
fun rememberNotificationPermissionRequester(): NotificationPermissionRequester {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var showDialog by remember { mutableStateOf(false) }
  // Holds at most one callback, so a second request made before an answer replaces the first.
  var pending by remember { mutableStateOf<(() -> Unit)?>(null) }

  val launcher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission()
  ) { _ ->
    scope.launch {
      // Set whatever the user chose; the parked record step then stores whether the permission was
      // actually granted.
      context.settings().setNotificationPermissionChecked(true)
    }
    pending?.invoke()
    pending = null
  }

  // Built once for this composition slot, so the requester keeps the context and scope from its
  // first composition.
  val requester = remember {
    NotificationPermissionRequester(
      context = context,
      scope = scope,
      requestDialog = { showDialog = true },
      requestPermission = { callback -> pending = callback }
    )
  }

  if (showDialog) {
    AlertDialog(
      onDismissRequest = {
        showDialog = false
        scope.launch {
          val settings = context.settings()
          settings.setSystemNotificationEnabled(false)
          settings.setNotificationPermissionChecked(true)
        }
        pending?.invoke()
        pending = null
      },
      confirmButton = {
        TextButton(onClick = {
          showDialog = false
          launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }) { Text(stringResource(R.string.alert_sure)) }
      },
      dismissButton = {
        TextButton(onClick = {
          showDialog = false
          scope.launch {
            val settings = context.settings()
            settings.setSystemNotificationEnabled(false)
            // Only the cancel button clears the exact-alarm notice flag; an outside dismissal
            // leaves it as it was.
            settings.setExactAlarmNotificationShown(false)
            settings.setNotificationPermissionChecked(true)
          }
          pending?.invoke()
          pending = null
        }) { Text(stringResource(R.string.alert_cancel)) }
      },
      title = { Text(stringResource(R.string.notification_permission_title)) },
      text = { Text(stringResource(R.string.notification_permission_message)) }
    )
  }

  return requester
}

/** The settings for composable helpers, which Hilt does not inject. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SettingsEntryPoint {
  fun settingsRepository(): SettingsRepository
}

/**
 * Asks for the notification permission where the system needs one (Android 13+): first the app's
 * own explanation ([requestDialog]), whose 确定 opens the system prompt; [requestPermission] parks
 * the callback that runs once the user has answered. The outcome is kept as systemNotificationEnabled.
 */
class NotificationPermissionRequester(
  private val context: Context,
  private val scope: CoroutineScope,
  private val requestDialog: () -> Unit,
  private val requestPermission: (callback: () -> Unit) -> Unit,
) {
  fun request() {
    if (granted()) {
      record()
      return
    }
    // The callback is parked before the dialog appears, so it is already in place for whichever
    // way the user leaves the dialog.
    requestPermission { record() }
    requestDialog()
  }

  /**
   * Below API 33 there is no runtime notification permission, so this is always true there and
   * request() never shows the dialog.
   */
  private fun granted(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

  private fun record() {
    // Stores the permission state as read when the coroutine runs, so after a denial this writes
    // false.
    scope.launch { context.settings().setSystemNotificationEnabled(granted()) }
  }
}
