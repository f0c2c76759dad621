/*
 * Tracks screen history in a Compose state list, and the last entry is the screen shown.
 */
package com.ixtavel.pianostars

import androidx.compose.runtime.mutableStateListOf

/** Simple back-stack. */
class Nav(start: Screen) {
    val stack = mutableStateListOf(start)
    val current get() = stack.last()
    fun go(s: Screen) { stack.add(s) }
    /**
     * Leaves the root entry in place, so back alone cannot empty the list.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun replace(s: Screen) { stack[stack.lastIndex] = s }
    fun home() { stack.clear(); stack.add(Screen.Home) }
}
