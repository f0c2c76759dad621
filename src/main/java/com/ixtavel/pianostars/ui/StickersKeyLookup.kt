package com.ixtavel.pianostars.ui

// Maps a grid index of StickersScreen to the key of the item at that index.
class StickersKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must be below items.size; the key is computed from the item there.
        return key(items[index])
    }
}
