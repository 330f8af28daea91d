package io.github.ixveren.jiarenxia.data

/** How far a checklist (birth bag, after-birth list) is ticked off. */
data class ChecklistProgress(val id: String, val totalCount: Int, val checkedCount: Int)
