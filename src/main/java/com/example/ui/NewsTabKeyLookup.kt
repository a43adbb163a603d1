/*
 * Maps a list position to the key computed for the item there.
 */
package com.example.ui

class NewsTabKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
