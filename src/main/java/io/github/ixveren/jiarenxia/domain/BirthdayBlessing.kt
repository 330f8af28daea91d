package io.github.ixveren.jiarenxia.domain

/** The blessing text offered for a birthday SMS; [elder] words it for an older relative. */
object BirthdayBlessing {
    fun defaultText(label: String, elder: Boolean): String =
        if (elder) "${label}，生日快乐！祝您身体健康，福寿绵长，天天开心！"
        else "${label}，生日快乐！愿你新的一岁平安顺遂，开心每一天！"
}
