/*
 * Settings live in the user's preferences tree, under a node a system property can replace.
 */
package com.cylaza.desktop

import java.util.prefs.Preferences

/** The small memory this computer has of the choices made in it. */
object Prefs {
    val node: Preferences = Preferences.userRoot()
        .node(System.getProperty("cylaza.prefsNode") ?: "com/cylaza/desktop")
}
