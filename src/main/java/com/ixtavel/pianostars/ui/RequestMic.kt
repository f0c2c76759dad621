/*
 * A no-argument callback that forwards every call to app.requestMic().
 */
package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.AppServices

internal class RequestMic(
    private val app: AppServices,
) : () -> Unit {
    override operator fun invoke() = app.requestMic()
}
