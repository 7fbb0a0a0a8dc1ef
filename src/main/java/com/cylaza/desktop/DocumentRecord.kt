/*
 * Serializable metadata for one stored document; the flag and folder defaults let input that omits
 * those fields still decode.
 */
package com.cylaza.desktop

import kotlinx.serialization.Serializable

@Serializable
data class DocumentRecord(
    val id: String,
    val name: String,
    val created: Long,
    val modified: Long,
    val pages: Int,
    val bytes: Long,
    val favorite: Boolean = false,
    val folderId: String? = null,
    val trashed: Boolean = false,
    val isExample: Boolean = false,
)
