/*
 * Keeps the pair of wedding words the two phones show: sanitize strips `|`, trims and caps both
 * words, join stores the pair as one `|`-separated string, split reads it back through sanitize
 * and falls back to DEFAULT, and resolve picks whose stored setting applies.
 */
package io.github.ixveren.jiarenxia.domain.ceremony

/** 结为夫妻时两部手机各显示的一个词；设置里存成 "左|右"。 */
object WeddingWords {
    val PRESETS: List<Pair<String, String>> = listOf(
        "百年" to "好合", "永结" to "同心", "白头" to "偕老", "天作" to "之合", "执子之手" to "与子偕老",
    )
    val DEFAULT: Pair<String, String> = PRESETS.first()
    private const val MAX_LEN = 4

    /** 去掉 `|` 和首尾空白；有一词为空或超过 4 字时为 null。 */
    fun sanitize(left: String, right: String): Pair<String, String>? {
        val l = left.replace("|", "").trim()
        val r = right.replace("|", "").trim()
        return if (l.isEmpty() || r.isEmpty() || l.length > MAX_LEN || r.length > MAX_LEN) null else l to r
    }

    fun join(words: Pair<String, String>): String = "${words.first}|${words.second}"

    /** 存的值无效或为空时用 [DEFAULT]。 */
    fun split(stored: String): Pair<String, String> =
        stored.split('|').takeIf { it.size == 2 }?.let { sanitize(it[0], it[1]) } ?: DEFAULT

    /**
     * Joins without a comma when both words together have at most MAX_LEN characters, so 百年 and 好合
     * (4) give 百年好合, while 执子之手 and 与子偕老 (8) give 执子之手，与子偕老.
     */
    fun phrase(words: Pair<String, String>): String =
        if (words.first.length + words.second.length <= MAX_LEN) words.first + words.second
        else "${words.first}，${words.second}"

    /** 碰一碰时以读卡端手机的设置为准。 */
    fun resolve(isReader: Boolean, myWords: String?, peerWords: String): Pair<String, String> =
        split(if (isReader || peerWords.isEmpty()) myWords.orEmpty() else peerWords)
}
