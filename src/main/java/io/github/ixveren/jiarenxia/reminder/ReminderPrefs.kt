package io.github.ixveren.jiarenxia.reminder

import io.github.ixveren.jiarenxia.domain.tomb.TombDay

/** The five reminder categories; each is checked once a day at its own minute. [id] is its notification channel. */
enum class ReminderCategory(val id: String, val title: String, val defaultMinute: Int) {
    BIRTHDAY("birthday", "生日与纪念日", 8 * 60),
    TASK("task", "家庭事项", 9 * 60),
    CONTACT("contact", "联系家人", 19 * 60),
    TOMB("tomb", "上坟", 9 * 60),
    MED("med", "用药", 9 * 60),
}

/** The reminder settings as stored (see SettingsRepository.reminderPrefs). */
data class ReminderPrefs(
    val enabled: Map<ReminderCategory, Boolean> = emptyMap(),
    val minutes: Map<ReminderCategory, Int> = emptyMap(),
    /** 按时吃: a notification at each dose time of the medicines whose person has 按时吃提醒 on. */
    val medOnTime: Boolean = true,
    val tombDays: Set<TombDay> = TombDay.entries.toSet(),
    /** 中元 on lunar 7/15 or 7/14. */
    val zhongyuanDay: Int = 15,
    /** Mourners switched on or off by hand for the festival days. */
    val tombIncluded: Set<String> = emptySet(),
    val tombExcluded: Set<String> = emptySet(),
    val holidayNudge: Boolean = true,
) {
    fun isOn(c: ReminderCategory): Boolean = enabled[c] ?: true
    fun minuteOf(c: ReminderCategory): Int = minutes[c] ?: c.defaultMinute
}
