/*
 * Adapts a key function taking index and item to index-only lookup.
 */
package com.cylaza.desktop

internal class ReviewItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
