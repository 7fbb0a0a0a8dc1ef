/*
 * Reads items[i], which throws on a bad index, and always returns null.
 */
package com.cylaza.desktop

internal class ReviewItemNull(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
