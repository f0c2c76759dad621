package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.AppServices

/**
 * Bound to one mic sensitivity level; every call stores that value, replacing micSensitivity.
 */
internal class SetMicSensitivity(
    private val app: AppServices,
    private val level: Int,
) : () -> Unit {
    override operator fun invoke() = app.store.update { it.copy(micSensitivity = level) }
}
