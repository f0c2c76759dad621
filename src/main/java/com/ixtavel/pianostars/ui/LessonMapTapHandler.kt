/*
 * Handles a tap on a lesson-map node: an unlocked lesson opens its screen, and a locked one passes
 * a message to app.say instead.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.ui.geometry.Offset
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.Lesson

private class LessonMapTapHandler(
    private val unlocked: Boolean,
    private val nav: Nav,
    private val lesson: Lesson,
    private val app: AppServices,
) : (Offset) -> Unit {
    /**
     * The tap offset is ignored, and unlocked is fixed when the handler is built.
     */
    override fun invoke(it: Offset) {
        if (unlocked) nav.go(Screen.Lesson(lesson.id))
        else app.say("Finish the lesson before to open this one!")
    }
}
