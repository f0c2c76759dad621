/*
 * Click action bound to one screen; each call asks nav to go there.
 */
package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen

internal class GamesScreenTileClick(
    private val nav: Nav,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        nav.go(screen)
    }
}
