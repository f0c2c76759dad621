/*
 * Adapts a span function that also takes the item into the two-argument form a lazy grid calls,
 * looking the item up by index.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class WarmUpsGridSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The index is passed on unchanged along with its item.
        return span(scope, index, items[index])
    }
}
