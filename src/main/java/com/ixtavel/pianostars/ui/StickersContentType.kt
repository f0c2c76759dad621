package com.ixtavel.pianostars.ui

// Maps a grid index of StickersScreen to the content type of the item at
// that index.
class StickersContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Content type is taken from the item at index; index must lie within items.
        return contentType(items[index])
    }
}
