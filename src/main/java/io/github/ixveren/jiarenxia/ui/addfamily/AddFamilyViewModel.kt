/*
 * Turns the stored family graph into the cards of the add-family page and exposes them as UI
 * state. The view model maps every graph emission through quickEntries. quickEntries finds "我",
 * asks Relatives for parents and spouses, and builds one QuickEntry per card in a fixed order. A
 * card is greyed in one of two cases: its person is already recorded (hint 已添加), or, for a
 * grandparent, the linking parent is missing. In the second case hintRoles names the role to add
 * to "我" first. finishIntro is separate from the cards: it records that the intro was seen, then
 * runs its callback.
 */
package io.github.ixveren.jiarenxia.ui.addfamily

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.kinship.Relatives
import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.RelativePlan
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A card on the add-family page. Tapping it adds a person who is one of [roles] to [anchorId] ("我"
 * when null); a greyed card's [hintRoles] are what to add first, to "我".
 */
data class QuickEntry(
    val label: String,
    val enabled: Boolean,
    val hint: String? = null,
    val hintRoles: List<RelationRole> = emptyList(),
    val moreSection: Boolean = false,
    val trailing: Boolean = false,
    val roles: List<RelationRole> = emptyList(),
    val anchorId: String? = null,
)

data class AddFamilyUiState(val entries: List<QuickEntry> = emptyList())

@HiltViewModel
class AddFamilyViewModel @Inject constructor(
    family: FamilyRepository,
    private val settings: SettingsRepository,
) : ViewModel() {
    /**
     * Starts with an empty entry list until the first graph arrives. WhileSubscribed(5_000) keeps
     * the upstream collected for five seconds after the last subscriber leaves, so a brief gap
     * such as a rotation does not restart the graph query.
     */
    val uiState: StateFlow<AddFamilyUiState> = family.observeFamilyGraph().map { AddFamilyUiState(quickEntries(it)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AddFamilyUiState())

    /** Ends the onboarding: the intro counts as seen. */
    fun finishIntro(then: () -> Unit) {
        // then() runs only after setIntroSeen has returned, so whatever the callback opens already
        // sees the flag written.
        viewModelScope.launch {
            settings.setIntroSeen(true)
            then()
        }
    }
}

/** The cards for "我": one father, mother, grandparent or spouse each; grandparents need their parent first. */
internal fun quickEntries(graph: FamilyGraph): List<QuickEntry> {
    // With no person marked isSelf there is nothing to anchor a card to, so the page shows no
    // cards at all.
    val self = graph.persons.firstOrNull { it.isSelf } ?: return emptyList()
    val rel = Relatives(graph)
    // Takes the first parent whose gender equals the role's gender, so if two fathers are recorded
    // only one of them is ever looked at.
    fun parentOf(p: Person, role: RelationRole) = rel.parentsOf(p.id).firstOrNull { it.gender == role.gender }
    // A present person gives a disabled 已添加 card with no roles. A missing one gives an enabled
    // card carrying the roles to add, anchored on anchor, or on "我" when anchor is null.
    fun single(label: String, exists: Boolean, roles: List<RelationRole>, anchor: Person? = null) =
        if (exists) QuickEntry(label, false, hint = "已添加") else QuickEntry(label, true, roles = roles, anchorId = anchor?.id)
    // Worked case for 奶奶 (FATHER, MOTHER): with no father the card is greyed, hints 先添加 plus the
    // father's label, and has hintRoles [FATHER]. If the father exists and has a mother, the card
    // is disabled with 已添加. Otherwise the card is enabled and adds a MOTHER anchored on the
    // father.
    fun grand(label: String, parentRole: RelationRole, role: RelationRole): QuickEntry {
        val parent = parentOf(self, parentRole)
            ?: return QuickEntry(label, false, "先添加${RelativePlan.roleLabel(parentRole, null)}", listOf(parentRole))
        return single(label, parentOf(parent, role) != null, listOf(role), parent)
    }
    // List order is card order. 子女 and 兄弟姐妹 pass exists = false, so they are never greyed. 其他亲属 is
    // always enabled and only flags moreSection.
    return listOf(
        grand("奶奶", RelationRole.FATHER, RelationRole.MOTHER),
        grand("姥姥", RelationRole.MOTHER, RelationRole.MOTHER),
        grand("爷爷", RelationRole.FATHER, RelationRole.FATHER),
        grand("姥爷", RelationRole.MOTHER, RelationRole.FATHER),
        single("母亲", parentOf(self, RelationRole.MOTHER) != null, listOf(RelationRole.MOTHER)),
        single("父亲", parentOf(self, RelationRole.FATHER) != null, listOf(RelationRole.FATHER)),
        single("子女", false, listOf(RelationRole.SON, RelationRole.DAUGHTER)),
        single("配偶", rel.spousesOf(self.id).isNotEmpty(), listOf(RelationRole.HUSBAND, RelationRole.WIFE)),
        single("兄弟姐妹", false, RelativePlan.SIBLING_ROLES.toList()),
        QuickEntry("其他亲属", true, moreSection = true),
    )
}
