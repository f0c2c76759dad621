package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.AppServices

/**
 * Bound to one star count; every call stores that value, replacing stars.
 */
internal class SetStars(
    private val app: AppServices,
    private val stars: Int,
) : () -> Unit {
    override operator fun invoke() = app.store.update { it.copy(stars = stars) }
}
