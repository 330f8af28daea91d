package io.github.ixveren.jiarenxia.data

/** How often to go home, in days, as the home-visit page offers them. */
object HomeIntervals {
    val ALL = listOf(7, 14, 30, 60, 90, 180, 365)

    fun label(days: Int): String = when (days) {
        7 -> "每周"
        14 -> "每两周"
        30 -> "每月"
        60 -> "每两个月"
        90 -> "每三个月"
        180 -> "每半年"
        365 -> "每年"
        else -> "每 $days 天"
    }
}
