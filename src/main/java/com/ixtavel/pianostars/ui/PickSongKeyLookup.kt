package com.ixtavel.pianostars.ui

// Maps a grid index of PickSongScreen to the key of the item at that index.
class PickSongKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must be below items.size; the key comes from the item, not the index.
        return key(items[index])
    }
}
