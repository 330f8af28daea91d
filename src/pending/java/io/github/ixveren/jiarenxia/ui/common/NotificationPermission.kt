package io.github.ixveren.jiarenxia.ui.common

import android.Manifest
import android.content.Context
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
import dagger.hilt.android.EntryPointAccessors
import io.github.ixveren.jiarenxia.R
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import kotlinx.coroutines.launch

/**
 * Resolved through a Hilt entry point from the application context, since this is a composable
 * helper rather than an injected class.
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
  var pending by remember { mutableStateOf<(() -> Unit)?>(null) }

  // The grant result is ignored: granted or denied, the check is marked done and the waiting
  // callback runs.
  val launcher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission()
  ) { _ ->
    scope.launch {
      val settings = context.settings()
      settings.setNotificationPermissionChecked(true)
    }
    // Runs right away, without waiting for the settings write launched above. It is then cleared
    // so it fires at most once.
    pending?.invoke()
    pending = null
  }

  // Built once with no keys, so it keeps the first context and scope.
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
          // Dismissing outside the buttons acts like Cancel, but leaves the exact-alarm flag
          // untouched.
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
            // Only Cancel also resets the exact-alarm-shown flag.
            val settings = context.settings()
            settings.setSystemNotificationEnabled(false)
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
