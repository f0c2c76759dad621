/*
 * Click action that opens the warm-up screen for index i through nav.
 */
package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen

internal class WarmUpTileClick(
    private val nav: Nav,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        nav.go(Screen.WarmUp(i))
    }
}
