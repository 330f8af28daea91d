package io.github.ixveren.jiarenxia.ui.person

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
import io.github.ixveren.jiarenxia.reminder.MED_ON_TIME
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxColors
import java.time.LocalDate

/** Read the system state behind the 按时吃提醒 switch. */
fun medOnTimeHint(context: Context): MedOnTimeHint {
    // The safe call on getNotificationChannel yields null when no channel with this id exists.
    // Null never equals IMPORTANCE_NONE, so a missing channel counts as on whenever notifications
    // are enabled globally.
    val nm = NotificationManagerCompat.from(context)
    // Notifications count as on unless globally off or the on-time channel is muted
    val notifOn = nm.areNotificationsEnabled() &&
        nm.getNotificationChannel(MED_ON_TIME)?.importance !=
            NotificationManagerCompat.IMPORTANCE_NONE
    // Notifications are checked first, so when both problems apply only NOTIFICATIONS_OFF is
    // reported and the card shows one hint at a time.
    if (!notifOn) return MedOnTimeHint.NOTIFICATIONS_OFF
    // canScheduleExactAlarms exists only from Android 12 (API 31). On older releases this check is
    // skipped and the function falls through to NONE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val am = context.getSystemService(AlarmManager::class.java)
        // A null AlarmManager is read as no problem, not as a missing permission.
        if (am != null && !am.canScheduleExactAlarms()) {
            return MedOnTimeHint.EXACT_ALARM_MISSING
        }
    }
    // NONE means there is nothing to explain, and the card then draws no hint row.
    return MedOnTimeHint.NONE
}

/**
 * 用药 section: active medications, stopped ones behind a collapsible "以前吃过" entry,
 * and the reminder switches.
 *
 * [courseRefillEnabled] is the state of the 疗程到期与续药提醒 switch. [onTimeEnabled] is
 * the state of the 按时吃提醒 switch.
 */
@Composable
fun MedicationCard(
    medications: List<Medication>,
    today: LocalDate,
    courseRefillEnabled: Boolean,
    onSetCourseRefill: (Boolean) -> Unit,
    onOpenEdit: (String?) -> Unit,
    onOpenDoctor: () -> Unit,
    onTimeEnabled: Boolean = false,
    /** When false the 按时吃提醒 switch is dimmed and disabled. */
    onTimeSwitchEnabled: Boolean = true,
    /** System-state hint explaining why 按时吃提醒 may not fire (shown inline). */
    onTimeHint: MedOnTimeHint = MedOnTimeHint.NONE,
    onSetOnTime: (Boolean) -> Unit = {},
) {
    // A medication counts as stopped exactly when stoppedEpochDay is set, so every entry lands in
    // one of the two lists and each keeps the input order.
    val active = medications.filter { it.stoppedEpochDay == null }
    val stopped = medications.filter { it.stoppedEpochDay != null }
    // hasTimed counts stopped medications too and decides whether the 按时吃提醒 row appears.
    // hasActiveTimed also gates the hints, so a list whose only timed medication is stopped shows
    // the switch but never a hint.
    val hasTimed = medications.any { it.times.isNotEmpty() }
    val hasActiveTimed = active.any { it.times.isNotEmpty() }
    // The history toggle lives only in this composition and survives recompositions. It starts
    // collapsed whenever the card enters composition.
    var historyOpen by remember { mutableStateOf(false) }

    JrxCard(Modifier.fillMaxWidth()) {
        SectionTitle("用药")
        // With no medications at all, only this message and the add row show. Both reminder
        // switches below also stay hidden, since each needs a non-empty list.
        if (medications.isEmpty()) {
            Text(
                "还没有记录在用的药",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // When every medication is stopped, the same message appears above the history entry,
            // because nothing is currently in use.
            if (active.isEmpty()) {
                Text(
                    "还没有记录在用的药",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each active row opens the editor with its id. The add button below passes null to
            // ask for a new entry.
            active.forEach { med -> MedRow(med, today) { onOpenEdit(med.id) } }
            if (stopped.isNotEmpty()) {
                TextButton(
                    onClick = { historyOpen = !historyOpen },
                ) {
                    // While collapsed, the label carries the stopped count, e.g. three stopped
                    // medications give 以前吃过（3）. While open, it offers to collapse.
                    Text(if (historyOpen) "收起" else "以前吃过（${stopped.size}）")
                }
                if (historyOpen) {
                    stopped.forEach { med ->
                        val s = LocalDate.ofEpochDay(med.startEpochDay)
                        // The non-null assertion holds because stopped was filtered on
                        // stoppedEpochDay != null.
                        val e = LocalDate.ofEpochDay(med.stoppedEpochDay!!)
                        // mergeDescendants lets screen readers announce the row as one element,
                        // and the 48dp minimum height keeps the whole row a full-size touch
                        // target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics(mergeDescendants = true) {}
                                .clickable { onOpenEdit(med.id) }
                                .heightIn(min = 48.dp)
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "${med.name} · ${MedSchedule.shortDate(s)}开始 · ${MedSchedule.shortDate(e)}记录停用",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onOpenEdit(null) }) {
                Text("添加用药")
            }
            Spacer(Modifier.weight(1f))
            // The doctor shortcut appears only while something is in use. A list with only stopped
            // medications hides it.
            if (active.isNotEmpty()) {
                TextButton(onClick = onOpenDoctor) { Text("和医生沟通用药") }
            }
        }

        // 按时吃提醒: shown once any medication has dose times; dimmed and disabled while
        // the switch is unavailable.
        if (hasTimed) {
            // alpha dims the whole row, labels included, while the Switch itself is disabled
            // separately through its enabled flag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (onTimeSwitchEnabled) 1f else 0.5f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "按时吃提醒",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // When the switch is unavailable, the subtitle changes to point at the 提醒
                    // settings as the place where it was turned off.
                    Text(
                        if (onTimeSwitchEnabled) "部分手机需要在系统设置里允许家人侠自启动、不限制后台，提醒才更准时"
                        else "「提醒」里的用药提醒或按时吃提醒已关闭",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The Switch only reports the requested value. checked follows onTimeEnabled, so
                // nothing changes on screen until the caller passes the new state back in.
                Switch(
                    checked = onTimeEnabled,
                    onCheckedChange = { onSetOnTime(it) },
                    enabled = onTimeSwitchEnabled,
                )
            }
            // Explain inline why reminders may not fire, with a shortcut into system settings.
            if (onTimeEnabled && onTimeSwitchEnabled && hasActiveTimed) {
                // A hint shows only if the user wants on-time reminders, the switch is usable and
                // an active medication has dose times. Otherwise no row is drawn.
                val context = LocalContext.current
                when (onTimeHint) {
                    MedOnTimeHint.NONE -> Unit
                    MedOnTimeHint.NOTIFICATIONS_OFF -> OnTimeHintRow(
                        "通知未开启，提醒不会响",
                        "去开启",
                    ) {
                        // runCatching swallows the exception if no activity can handle the
                        // settings intent, so tapping the action cannot crash the card.
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                            )
                        }
                    }
                    MedOnTimeHint.EXACT_ALARM_MISSING -> OnTimeHintRow(
                        "提醒可能延迟",
                        "允许准时提醒",
                    ) {
                        // The package: URI points the exact-alarm screen at this app. When the
                        // hint comes from medOnTimeHint, EXACT_ALARM_MISSING only arises on
                        // Android 12 and later, where that screen exists.
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                                    .setData(Uri.parse("package:${context.packageName}")),
                            )
                        }
                    }
                }
            }
        }

        // 疗程到期与续药提醒: shown once any medication is recorded.
        if (medications.isNotEmpty()) {
            // Unlike 按时吃提醒, this switch has no enabled flag or dimming and is always usable once
            // shown.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("疗程到期与续药提醒", style = MaterialTheme.typography.bodyMedium)
                }
                Switch(checked = courseRefillEnabled, onCheckedChange = { onSetCourseRefill(it) })
            }
        }
    }
}

/** Inline hint under 按时吃提醒: warning-coloured text plus one action button. */
@Composable
private fun OnTimeHintRow(text: String, action: String, onAction: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the remaining width, so a long message wraps instead of
        // pushing the action button off the row.
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = LocalJrxColors.current.warning,
        )
        TextButton(onClick = onAction) {
            Text(action, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Renders one active medication. MedSchedule.summaryOf turns the medication and today's date into
 * a main line, an optional detail line and status flags, and tapping anywhere in the column opens
 * the editor.
 */
@Composable
private fun MedRow(med: Medication, today: LocalDate, onClick: () -> Unit) {
    val s = MedSchedule.summaryOf(med, today)
    // The main line takes the warning colour when the course is pending or has ended. Other
    // statuses use the muted colour.
    val warn = s.coursePending || s.status == MedSchedule.Status.COURSE_ENDED
    Column(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .clickable { onClick() }
            .heightIn(min = 48.dp)
            .padding(vertical = 6.dp),
    ) {
        Text(med.name, style = MaterialTheme.typography.bodyLarge)
        Text(
            s.mainLine,
            style = MaterialTheme.typography.bodySmall,
            color = if (warn) LocalJrxColors.current.warning
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The detail line is drawn only when the summary supplies one, so a row has either two or
        // three lines.
        s.detailLine?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
