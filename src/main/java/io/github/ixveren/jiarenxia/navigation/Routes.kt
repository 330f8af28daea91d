package io.github.ixveren.jiarenxia.navigation

/** Every route of the app's two navigation graphs. */
object Routes {
    const val LAUNCH = "launch"
    const val WELCOME = "welcome"
    const val NEW_SELF = "self/new"
    const val HOME = "home"
    const val SHARE_IMPORT = "share/import"

    fun elderPerson(id: String) = "elder/person/$id"
}
