/*
 * Reports a null content type for every index; an index outside items throws.
 */
package com.ixtavel.pianostars.ui

internal class WarmUpsContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
