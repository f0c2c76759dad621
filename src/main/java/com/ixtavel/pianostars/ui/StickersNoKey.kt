package com.ixtavel.pianostars.ui

// Default getter for StickersScreen's grid items: returns null for any item.
object StickersNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // Every item gets a null key, so no item gets its own key.
        return null
    }
}
