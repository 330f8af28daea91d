/*
 * Holds the app's route patterns, where braces mark arguments the navigation library fills in,
 * next to builder functions that produce concrete routes matching those patterns. A builder's path
 * and query names must stay in step with its pattern, or the built route reaches no destination.
 */
package io.github.ixveren.jiarenxia.navigation

import android.net.Uri
import io.github.ixveren.jiarenxia.core.model.RelationRole

/** Every route of the app's two navigation graphs. */
object Routes {
    const val LAUNCH = "launch"
    const val WELCOME = "welcome"
    const val NEW_SELF = "self/new"
    const val HOME = "home"
    const val SHARE_IMPORT = "share/import"
    const val ADD_FAMILY = "family/add?onboarding={onboarding}"
    const val GRAPH = "family/graph"
    const val NEW_RELATIVE = "person/new?title={title}&roles={roles}&anchor={anchor}"
    const val ADD_RELATION = "relation/add/{personId}"
    const val MINE = "mine"
    const val APPEARANCE = "mine/appearance"
    const val MODULES = "mine/modules"
    const val ABOUT = "mine/about"
    const val PRIVACY = "mine/privacy"
    const val DATA_MANAGE = "mine/data"
    const val TAP = "tap/{kind}"

    /** 碰一碰页面；[kind] 是 TapProtocol.KIND_*。 */
    fun tap(kind: Int) = "tap/$kind"
    const val PERSON = "person/{personId}"

    fun person(id: String) = "person/$id"
    const val MED_DOCTOR = "person/{personId}/med-doctor"

    fun medDoctor(personId: String) = "person/$personId/med-doctor"
    const val CHECKLIST = "checklist/{checklistId}"

    fun checklist(id: String) = "checklist/$id"
    const val SHARE_CONNECT = "mine/share"
    const val SHARE_SCOPE = "share/scope"

    const val REMINDER = "reminder"
    const val REMINDER_SETTINGS = "reminder/settings"
    const val TOMB_SETTINGS = "reminder/tomb"
    const val HOME_VISITS = "reminder/home"

    fun elderPerson(id: String) = "elder/person/$id"
    fun addFamily(onboarding: Boolean) = "family/add?onboarding=$onboarding"
    /**
     * Only the title is URI-encoded. Roles are joined with commas, each from its toString. A null
     * anchor leaves the anchor argument out altogether, so two roles and no anchor end the route
     * with roles=A,B.
     */
    fun newRelative(title: String, roles: List<RelationRole>, anchor: String?) =
        "person/new?title=${Uri.encode(title)}&roles=${roles.joinToString(",")}" + anchor?.let { "&anchor=$it" }.orEmpty()
    fun addRelation(personId: String) = "relation/add/$personId"
}
