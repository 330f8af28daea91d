/*
 * Turns the reminder data into alarms and notifications. ReminderScheduler creates the channels at
 * app start and keeps one alarm per category, plus one for the next 按时吃 dose, in step with the
 * settings and the medicine tables. When an alarm fires, ReminderReceiver asks ReminderChecker to
 * post that alarm's messages and then reschedules, since each alarm fires only once. Both classes
 * reach their singletons through ReminderEntryPoint, because the broadcast receiver is not
 * injected.
 */
package io.github.ixveren.jiarenxia.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.ixveren.jiarenxia.MainActivity
import io.github.ixveren.jiarenxia.R
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.navigation.AppNavViewModel
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Channel of the 按时吃 dose notifications (the medication card reads its importance). */
const val MED_ON_TIME = "med_on_time"

/** Runs the reminder checks and posts what is due. */
@Singleton
class ReminderChecker @Inject constructor(
    @ApplicationContext private val context: Context,
    private val data: ReminderData,
    private val lunar: LunarCalendar,
) {
    /** Every enabled category's check at once (the data page's "立即检查提醒"). */
    suspend fun checkNow() {
        val s = data.snapshot()
        // Every category uses the same snapshot and date, and a switched-off category posts
        // nothing even here.
        ReminderCategory.entries.filter { s.prefs.isOn(it) }
            .forEach { post(it.id, ReminderRows.messages(it, s, LocalDate.now(), lunar)) }
    }

    /** One alarm: [category]'s daily check, or for [MED_ON_TIME] the doses at [minute]. */
    suspend fun onAlarm(category: String, minute: Int) {
        val s = data.snapshot()
        if (category == MED_ON_TIME) {
            // Dose alarms need both the MED category and the 按时吃 switch on.
            if (s.prefs.isOn(ReminderCategory.MED) && s.prefs.medOnTime) post(category, ReminderRows.doses(s, minute, LocalDate.now()))
        } else {
            // An unknown category string matches no entry and posts nothing.
            ReminderCategory.entries.firstOrNull { it.id == category }?.takeIf { s.prefs.isOn(it) }
                ?.let { post(it.id, ReminderRows.messages(it, s, LocalDate.now(), lunar)) }
        }
    }

    private fun post(channel: String, messages: List<ReminderMessage>) {
        // On Android 13 and later without the notification permission, nothing is posted and no
        // error is raised.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        // One intent is shared by every message, so tapping any of them opens the app on the
        // reminder tab.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java).putExtra(AppNavViewModel.EXTRA_OPEN_TAB, AppNavViewModel.TAB_REMINDER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val nm = NotificationManagerCompat.from(context)
        for (m in messages) {
            val n = NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_brand_figure)
                .setContentTitle(m.title)
                .setContentText(m.text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The message key is the tag, so a message with the same key replaces its earlier
            // notification instead of adding another.
            nm.notify(m.key, 0, n)
        }
    }
}

/** Keeps one alarm per enabled category at its daily minute, and one at the next dose time for 按时吃 (each person's switch). */
@Singleton
class ReminderScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: SettingsRepository,
    private val db: AppDatabase,
) {
    /**
     * SupervisorJob keeps one failed job from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** From the app's start: the channels, and the alarms kept in step with the settings and the medicines. */
    fun start() {
        val nm = NotificationManagerCompat.from(context)
        ReminderCategory.entries.forEach {
            nm.createNotificationChannel(NotificationChannel(it.id, it.title, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Created at high importance, unlike the category channels.
        nm.createNotificationChannel(NotificationChannel(MED_ON_TIME, "按时吃药", NotificationManager.IMPORTANCE_HIGH))
        scope.launch {
            // collectLatest cancels a reschedule that is still running when a newer change
            // arrives, so the latest settings win.
            combine(settings.reminderPrefs, db.invalidationTracker.createFlow("medications", "persons", "med_reminder_prefs")) { p, _ -> p }
                .collectLatest { reschedule() }
        }
    }

    suspend fun reschedule() {
        val prefs = settings.reminderPrefs.first()
        val now = LocalDateTime.now()
        // Each category's request code is its ordinal, and switching a category off cancels its
        // alarm.
        ReminderCategory.entries.forEach { c ->
            set(c.ordinal, c.id, 0, if (prefs.isOn(c)) ReminderTiming.nextAt(prefs.minuteOf(c), now) else null)
        }
        val selfId = db.familyDao().self()?.id
        val doses = if (prefs.isOn(ReminderCategory.MED) && prefs.medOnTime) {
            val medPrefs = db.reminderDao().medReminderPrefs()
            db.reminderDao().activeMedications().filter { ReminderRows.medPref(it.personId, medPrefs, selfId).onTime }.flatMap { it.times }
        } else emptyList()
        // Picks the dose minute whose next occurrence comes soonest. At 10:00 with doses at 480
        // and 720, 480 falls tomorrow and 720 today, so 720 wins. With no doses the dose alarm is
        // cancelled; its request code, entries.size, stays clear of the category ordinals.
        val next = doses.minByOrNull { ReminderTiming.nextAt(it, now) }
        set(ReminderCategory.entries.size, MED_ON_TIME, next ?: 0, next?.let { ReminderTiming.nextAt(it, now) })
    }

    private fun set(code: Int, category: String, minute: Int, at: LocalDateTime?) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).putExtra(EXTRA_CATEGORY, category).putExtra(EXTRA_MINUTE, minute)
        // PendingIntent identity ignores extras, so the request code alone picks the alarm, and
        // FLAG_UPDATE_CURRENT swaps in the new category and minute.
        val pi = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (at == null) return am.cancel(pi)
        val millis = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Without the exact-alarm permission on Android 12 and later, the alarm is set inexact and
        // may fire late.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
        }
    }

    companion object {
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_MINUTE = "minute"
    }
}

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ReminderEntryPoint {
    fun checker(): ReminderChecker
    fun scheduler(): ReminderScheduler
}

/**
 * A reminder alarm went off: run its check, then set the next one. After a reboot (no category) the
 * app's start has already set the alarms again.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no category, such as one after a reboot, is ignored.
        val category = intent.getStringExtra(ReminderScheduler.EXTRA_CATEGORY) ?: return
        val entry = EntryPointAccessors.fromApplication(context, ReminderEntryPoint::class.java)
        // goAsync keeps the broadcast alive past onReceive. finally calls finish even when the
        // check throws, though the reschedule is then skipped.
        val done = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                entry.checker().onAlarm(category, intent.getIntExtra(ReminderScheduler.EXTRA_MINUTE, 0))
                entry.scheduler().reschedule()
            } finally {
                done.finish()
            }
        }
    }
}
