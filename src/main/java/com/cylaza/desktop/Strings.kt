/*
 * Holds the app language as Compose state and resolves text keys. In English a key maps to the
 * merged English table; in other languages the key itself is returned. load() reads the saved
 * choice from Prefs, and setting language also changes the JVM default Locale.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// English texts by key: the shared resource with the Windows one merged over it.
// A resource that fails to load adds nothing.
object Strings {
    private val english: Map<String, String> by lazy {
        // The Windows entries override the shared ones on duplicate keys because map plus keeps
        // the right-hand value. The table loads once, on first use.
        listOf("strings_en.json", "strings_en_windows.json").fold(emptyMap()) { all, path ->
            all + runCatching {
                val text = Strings::class.java.getResourceAsStream("/$path")!!.reader(Charsets.UTF_8).use { it.readText() }
                Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.content }
            }.getOrDefault(emptyMap())
        }
    }

    /**
     * Held as Compose state so composables that read language recompose when it changes.
     */
    private val current = mutableStateOf(AppLanguage.SYSTEM)
    private val deviceLocale = Locale.getDefault()  // captured before the language setter changes the default

    var language: AppLanguage
        get() = current.value
        set(value) {
            current.value = value
            Locale.setDefault(value.locale)
        }

    /** The operating system's language: "ar" for Arabic, otherwise "en". */
    val deviceLanguage: String get() = if (deviceLocale.language == "ar") "ar" else "en"

    fun load() {
        // A missing preference passes null to AppLanguage.from.
        language = AppLanguage.from(Prefs.node.get(AppLanguage.KEY, null))
    }

    /**
     * Keys without English text, and every key in any other language, come back unchanged.
     */
    fun lookup(key: String): String = when (language.code) {
        "en" -> english[key] ?: key
        else -> key
    }

    /**
     * Checks the English table whatever the current language is.
     */
    fun hasEnglish(key: String): Boolean = english.containsKey(key)
}
