/*
 * Holds the fixed catalogue of achievements, each judged by running its earned predicate against a
 * Progress value. The rules read lesson and song star maps, total stars, lessons done, streak and
 * best game scores.
 */
package com.ixtavel.pianostars.data

object Badges {
    /**
     * A missing lesson entry counts as zero, so lesson l4 only helps First Song once starred.
     * Graduate compares against Lessons.all.size, so it follows the lesson list's length. Example:
     * totalStars of 27 earns stars10 and stars25, not stars50.
     */
    val all = listOf(
        Badge("first_lesson", "🎈", "First Lesson", "Finish your first lesson") { it.lessonsDone >= 1 },
        Badge("first_song", "🎵", "First Song", "Play a whole song") { p ->
            // any starred song, or stars on lesson "l4"
            p.songStars.values.any { it > 0 } || (p.lessonStars["l4"] ?: 0) > 0
        },
        Badge("perfect", "🌟", "Superstar", "Get 3 stars on anything") { p ->
            (p.lessonStars.values + p.songStars.values).any { it >= 3 }
        },
        Badge("stars10", "✨", "10 Stars", "Collect 10 stars") { it.totalStars >= 10 },
        Badge("stars25", "💫", "25 Stars", "Collect 25 stars") { it.totalStars >= 25 },
        Badge("stars50", "🌠", "50 Stars", "Collect 50 stars") { it.totalStars >= 50 },
        Badge("streak3", "🔥", "3-Day Streak", "Practice 3 days in a row") { it.streak() >= 3 },
        Badge("streak7", "🏆", "7-Day Streak", "Practice 7 days in a row") { it.streak() >= 7 },
        Badge("half_map", "🗺️", "Explorer", "Finish 7 lessons") { it.lessonsDone >= 7 },
        Badge("graduate", "🎓", "Graduate", "Finish every lesson") { it.lessonsDone >= Lessons.all.size },
        Badge("note_reader", "👀", "Note Reader", "Score 8+ in Note Detective") { it.noteGameBest >= 8 },
        Badge("rhythm", "🥁", "Rhythm Star", "Score 3 stars in Rhythm Drums") { it.rhythmBest >= 3 },
        Badge("songs3", "📚", "Song Collector", "Play 3 different songs") { p ->
            p.songStars.values.count { it > 0 } >= 3
        }
    )
}
