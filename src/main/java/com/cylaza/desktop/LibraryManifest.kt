package com.cylaza.desktop

import kotlinx.serialization.Serializable

/** Serializable library manifest: the documents and their folders. */
@Serializable data class LibraryManifest(val documents: List<DocumentRecord>, val folders: List<DocumentFolder> = emptyList())
