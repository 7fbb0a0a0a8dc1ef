/*
 * Permanently deletes every record in added from the Library, one at a time.
 */
package com.cylaza.desktop

internal suspend fun removeAddedRecords(added: List<DocumentRecord>) {
    for (record in added) Library.removePermanently(record.id)
}
