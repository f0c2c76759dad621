/*
 * Turns a key function of index and item into an index-only lookup.
 */
package com.ixtavel.pianostars.ui

internal class WarmUpsItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
