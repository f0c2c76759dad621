package com.ixtavel.pianostars.ui

internal class WarmUpsContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every item gets content type null, so all warm-up tiles share one type.
     */
    override fun invoke(p1: Int): Any? {
        // This read only checks bounds: a bad index throws here.
        items[p1]
        return null
    }
}
