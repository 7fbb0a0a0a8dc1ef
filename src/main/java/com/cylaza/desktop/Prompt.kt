package com.cylaza.desktop

/** A question asked of the user; the answer is handed to [onDone]. */
data class Prompt(
    val title: String,
    val secret: Boolean = false,
    val initial: String = "",
    val onDone: (String) -> Unit,
)
