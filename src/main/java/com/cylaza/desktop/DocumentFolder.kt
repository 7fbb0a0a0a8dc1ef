package com.cylaza.desktop

import java.util.UUID

import kotlinx.serialization.Serializable

/** A named folder; the id defaults to a fresh UUID. */
@Serializable
data class DocumentFolder(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
)
