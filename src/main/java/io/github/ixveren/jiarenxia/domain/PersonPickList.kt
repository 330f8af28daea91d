package io.github.ixveren.jiarenxia.domain

/** One row of a person picker: [label] is the name with the title, e.g. "王芳（母亲）". */
data class PersonPickItem(val personId: String, val name: String, val label: String)

object PersonPickList {
    /** "我" first, then the family in the overview's order. */
    fun build(ov: FamilyOverview): List<PersonPickItem> =
        (listOfNotNull(ov.self) + ov.members.filter { it != ov.self }).map { m ->
            val title = if (m.person.isSelf) "我" else m.displayTitle
            val label = if (title.isEmpty() || title == m.person.name) m.person.name else "${m.person.name}（$title）"
            PersonPickItem(m.person.id, m.person.name, label)
        }
}
