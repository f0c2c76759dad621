package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.AppServices

/**
 * Letter names switch callback: copies the stored state with only showLetters changed.
 */
internal class ShowLettersToggle(
    private val app: AppServices,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = app.store.update { it.copy(showLetters = enabled) }
}
