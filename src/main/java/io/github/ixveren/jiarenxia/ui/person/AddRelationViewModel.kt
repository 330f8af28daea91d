package io.github.ixveren.jiarenxia.ui.person

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.kinship.KinshipKind
import io.github.ixveren.jiarenxia.core.kinship.Relatives
import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.CommonChildrenAsk
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonOverview
import io.github.ixveren.jiarenxia.domain.RelativePlan
import io.github.ixveren.jiarenxia.domain.SharedParents
import io.github.ixveren.jiarenxia.domain.SiblingLineage
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A relative of the anchor's parents whose child TA may be (a 堂/表 cousin); [viaLabel] is how the anchor calls them. */
data class MiddleCandidate(val person: Person, val viaLabel: String)

/** The lineage questions' state, as [LineageSection] reads it. */
data class LineageUiState(
    val lineage: SiblingLineage?,
    val sharedParents: SharedParents?,
    val anchorName: String,
    val fatherCandidates: List<Person>,
    val motherCandidates: List<Person>,
    val pickedFatherId: String?,
    val pickedMotherId: String?,
    val fatherUnsure: Boolean,
    val motherUnsure: Boolean,
    val linkFather: Boolean,
    val linkMother: Boolean,
    val middleCandidates: List<MiddleCandidate>,
    val middleId: String?,
    val middleNone: Boolean,
    val titleOnlyText: String,
    val subjectGender: Gender?,
    val titleError: Boolean = false,
)

data class LineageCallbacks(
    val onLineage: (SiblingLineage) -> Unit,
    val onSharedParents: (SharedParents) -> Unit,
    val onPickFather: (String) -> Unit,
    val onFatherUnsure: () -> Unit,
    val onLinkFather: (Boolean) -> Unit,
    val onPickMother: (String) -> Unit,
    val onMotherUnsure: () -> Unit,
    val onLinkMother: (Boolean) -> Unit,
    val onMiddle: (String) -> Unit,
    val onMiddleNone: () -> Unit,
    val onTitleOnlyText: (String) -> Unit,
)

/** "X和Y是夫妻吗？": the parent just linked and the anchor's other parent. */
data class SpouseAsk(val newPersonName: String, val candidateName: String)

data class AddRelationUiState(
    val selfName: String = "",
    val thisName: String = "",
    val anchorAsParent: Gender? = null,
    val candidates: List<PersonOverview> = emptyList(),
    val otherId: String? = null,
    val otherName: String = "",
    val role: RelationRole? = null,
    val roleOptions: List<RelationRole> = RelationRole.entries,
    val lineage: SiblingLineage? = null,
    val sharedParents: SharedParents? = null,
    val fatherCandidates: List<Person> = emptyList(),
    val motherCandidates: List<Person> = emptyList(),
    val pickedFatherId: String? = null,
    val pickedMotherId: String? = null,
    val fatherUnsure: Boolean = false,
    val motherUnsure: Boolean = false,
    val linkFather: Boolean = true,
    val linkMother: Boolean = true,
    val middleCandidates: List<MiddleCandidate> = emptyList(),
    val middleId: String? = null,
    val middleNone: Boolean = false,
    val titleOnlyText: String = "",
    val titleError: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
    val spouseAsk: SpouseAsk? = null,
    val commonChildrenAsk: CommonChildrenAsk? = null,
)

/** Links the person of the route (the anchor) to another existing family member. */
@HiltViewModel
class AddRelationViewModel @Inject constructor(
    handle: SavedStateHandle,
    private val family: FamilyRepository,
    overview: ObserveFamilyOverview,
    private val engine: KinshipEngine,
) : ViewModel() {
    private val anchorId: String = checkNotNull(handle["personId"])
    private val _ui = MutableStateFlow(AddRelationUiState())
    val ui: StateFlow<AddRelationUiState> = _ui
    private var graph = FamilyGraph(emptyList(), emptyList())
    private var pending: List<Relationship> = emptyList()
    private var pendingTitle: String? = null
    private var titledId = anchorId
    private var askedSpouseId: String? = null

    init {
        viewModelScope.launch {
            combine(family.observeFamilyGraph(), overview()) { g, ov -> g to ov }.collect { (g, ov) ->
                graph = g
                val rel = Relatives(g)
                val parents = rel.parentsOf(anchorId)
                val fromAnchor = engine.resolveAll(g, anchorId)
                val selfId = ov.self?.person?.id
                _ui.update { s ->
                    s.copy(
                        selfName = ov.self?.person?.name.orEmpty(),
                        thisName = ov.byId[anchorId]?.person?.name.orEmpty(),
                        anchorAsParent = selfId?.let { id -> rel.parentsOf(id).firstOrNull { it.id == anchorId } }?.gender,
                        candidates = ov.members.filter { it.person.id != anchorId },
                        fatherCandidates = parents.filter { it.gender == Gender.MALE },
                        motherCandidates = parents.filter { it.gender == Gender.FEMALE },
                        middleCandidates = parents.flatMap { rel.siblingsOf(it.id) }.distinct()
                            .map { MiddleCandidate(it, fromAnchor[it.id]?.standardTitle.orEmpty()) },
                    )
                }
            }
        }
    }

    val canSave: Boolean get() = missingTarget() == null && !_ui.value.saving

    /** What is still missing, with the list item to scroll to: 0 the picker, 1 the role card. */
    fun missingTarget(): Pair<String, Int>? {
        val s = _ui.value
        return when {
            s.otherId == null -> "请选择家人" to 0
            s.role == null -> "请选择关系" to 1
            s.role !in RelativePlan.SIBLING_ROLES -> null
            s.lineage == null -> "请回答是否亲兄弟姐妹" to 1
            s.lineage == SiblingLineage.REAL && s.sharedParents == null -> "请选择共同父母" to 1
            s.lineage == SiblingLineage.COUSIN && s.middleCandidates.isNotEmpty() && s.middleId == null && !s.middleNone ->
                "请选择是哪位亲戚的孩子" to 1
            needsTitle(s) && s.titleOnlyText.isBlank() -> "请填写称呼" to 1
            else -> null
        }
    }

    private fun needsTitle(s: AddRelationUiState) = s.lineage == SiblingLineage.TITLE_ONLY ||
        s.lineage == SiblingLineage.COUSIN && (s.middleCandidates.isEmpty() || s.middleNone)

    /** Roles of [c]'s gender; on my parent's page, no spouse of the parent's own gender (I have no title for one). */
    fun onPick(c: PersonOverview) = _ui.update { s ->
        val options = RelationRole.entries.filter { it.gender == c.person.gender && (it.gender != s.anchorAsParent || it.step !in "HW") }
        s.copy(otherId = c.person.id, otherName = c.person.name, roleOptions = options, role = s.role?.takeIf { it in options })
    }

    fun onRole(role: RelationRole) = _ui.update { it.copy(role = role) }
    fun onLineage(l: SiblingLineage) = _ui.update { it.copy(lineage = l) }
    fun onSharedParents(sp: SharedParents) = _ui.update { it.copy(sharedParents = sp) }
    fun onPickFather(id: String) = _ui.update { it.copy(pickedFatherId = id, fatherUnsure = false) }
    fun onFatherUnsure() = _ui.update { it.copy(pickedFatherId = null, fatherUnsure = true) }
    fun onLinkFather(link: Boolean) = _ui.update { it.copy(linkFather = link) }
    fun onPickMother(id: String) = _ui.update { it.copy(pickedMotherId = id, motherUnsure = false) }
    fun onMotherUnsure() = _ui.update { it.copy(pickedMotherId = null, motherUnsure = true) }
    fun onLinkMother(link: Boolean) = _ui.update { it.copy(linkMother = link) }
    fun onMiddle(id: String) = _ui.update { it.copy(middleId = id, middleNone = false) }
    fun onMiddleNone() = _ui.update { it.copy(middleNone = true) }
    fun onTitleOnlyText(text: String) = _ui.update { it.copy(titleOnlyText = text, titleError = text.isBlank()) }
    fun onErrorShown() = _ui.update { it.copy(error = null) }

    /** Works out the rows; asks about a spouse or common children first where the family suggests them. */
    fun save() {
        val s = _ui.value
        val otherId = s.otherId ?: return
        val role = s.role ?: return
        if (graph.relationships.any { setOf(it.sourcePersonId, it.targetPersonId) == setOf(anchorId, otherId) }) {
            _ui.update { it.copy(error = "已经记录过${s.otherName}和${s.thisName}的关系") }
            return
        }
        val rel = Relatives(graph)
        fun parentOf(side: Boolean?, candidates: List<Person>, picked: String?, link: Boolean) =
            if (side != true) null else if (candidates.size == 1) candidates[0].id.takeIf { link } else picked
        pending = when {
            role !in RelativePlan.SIBLING_ROLES -> RelativePlan.rows(role, anchorId, otherId)
            s.lineage == SiblingLineage.REAL -> RelativePlan.rows(role, anchorId, otherId) + listOfNotNull(
                parentOf(s.sharedParents?.fatherSide, s.fatherCandidates, s.pickedFatherId, s.linkFather),
                parentOf(s.sharedParents?.motherSide, s.motherCandidates, s.pickedMotherId, s.linkMother),
            ).map { parentRow(it, otherId) }
            s.lineage == SiblingLineage.COUSIN && !needsTitle(s) -> listOf(parentRow(s.middleId!!, otherId))
            else -> emptyList()
        }
        pendingTitle = s.titleOnlyText.trim().takeIf { needsTitle(s) }
        // The title is for the person being linked: the anchor while it has no place in the family (a new 其他亲属), else TA.
        val self = graph.persons.firstOrNull { it.isSelf }
        titledId = if (self != null && engine.resolveAll(graph, self.id)[anchorId]?.kind != KinshipKind.UNRELATED) otherId else anchorId
        val other = graph.persons.first { it.id == otherId }
        when (role) {
            RelationRole.FATHER, RelationRole.MOTHER -> {
                val otherParent = rel.parentsOf(anchorId).firstOrNull { p ->
                    p.gender != role.gender && rel.spousesOf(p.id).isEmpty()
                } ?: return write(pending)
                askedSpouseId = otherParent.id
                _ui.update { it.copy(spouseAsk = SpouseAsk(other.name, otherParent.name)) }
            }
            else -> CommonChildrenAsk.after(graph, role, anchorId, otherId)?.let { ask(it) } ?: write(pending)
        }
    }

    fun confirmSpouse() = write(pending + Relationship(
        sourcePersonId = askedSpouseId!!, targetPersonId = _ui.value.otherId!!, type = RelationshipType.SPOUSE,
    ))

    fun dismissSpouseAsk() = write(pending)

    fun toggleCommonChild(childId: String) = _ui.update { s ->
        val ask = s.commonChildrenAsk ?: return@update s
        s.copy(commonChildrenAsk = ask.toggled(childId))
    }

    fun confirmCommonChildren() {
        val ask = _ui.value.commonChildrenAsk ?: return
        write(pending + ask.rows())
    }

    fun dismissCommonChildren() = write(pending)

    private fun ask(a: CommonChildrenAsk) = _ui.update { it.copy(commonChildrenAsk = a) }

    private fun parentRow(parentId: String, childId: String) =
        Relationship(sourcePersonId = parentId, targetPersonId = childId, type = RelationshipType.PARENT)

    private fun write(rows: List<Relationship>) {
        _ui.update { it.copy(spouseAsk = null, commonChildrenAsk = null, saving = true) }
        viewModelScope.launch {
            rows.forEach { family.addRelationship(it) }
            pendingTitle?.let { title -> family.person(titledId)?.let { family.savePerson(it.copy(customTitle = title)) } }
            _ui.update { it.copy(saving = false, done = true) }
        }
    }
}
