/*
 * Deletes a scan folder and its contents, returning whether everything was removed.
 */
package com.cylaza.desktop

import java.io.File

internal suspend fun deleteScanFolder(folder: File): Boolean = folder.deleteRecursively()
