package com.ixtavel.pianostars.ui

// Default getter for PickSongScreen's grid items: returns null for any item.
object PickSongNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // Returning null for every item means no item gets its own key.
        return null
    }
}
