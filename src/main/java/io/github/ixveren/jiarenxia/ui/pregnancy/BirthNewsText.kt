package io.github.ixveren.jiarenxia.ui.pregnancy

import io.github.ixveren.jiarenxia.core.model.Gender
import java.time.LocalDate

/** A baby just recorded as born, as the birth news tells of it. */
data class DoneBaby(val name: String, val gender: Gender, val birthDate: LocalDate)

/** The generated text of [BirthNewsDialog]. */
object BirthNewsText {
    /** [weight] is told as typed (e.g. "3.2kg"), and only when not blank. */
    fun body(babies: List<DoneBaby>, weight: String?): String {
        val first = babies.firstOrNull() ?: return ""
        val day = babies.minOf { it.birthDate }.let { "${it.monthValue}月${it.dayOfMonth}日" }
        val w = weight?.trim()?.takeIf { it.isNotEmpty() }?.let { "，体重$it" } ?: ""
        if (babies.size > 1) {
            return "报喜啦！我们家${babies.size}个宝宝（${babies.joinToString("、") { it.name }}）于${day}平安出生，" +
                "大人孩子都平安。谢谢大家的关心！"
        }
        val boy = first.gender == Gender.MALE
        return "报喜啦！我们家宝宝${first.name}于${day}平安出生，是个${if (boy) "男孩" else "女孩"}$w，" +
            "母${if (boy) "子" else "女"}平安。谢谢大家的关心！"
    }
}
