package com.ixtavel.pianostars.data

import java.util.Calendar

data class Progress(
    val lessonStars: Map<String, Int> = emptyMap(),
    val songStars: Map<String, Int> = emptyMap(),
    val history: List<HistoryEntry> = emptyList(),
    val days: Set<String> = emptySet(),
    val badges: Set<String> = emptySet(),
    val noteGameBest: Int = 0,
    val rhythmBest: Int = 0,
    val gameStars: Int = 0,
    val voiceOn: Boolean = true,
    val showLetters: Boolean = true,
    val micSensitivity: Int = 1,
) {
    /**
     * Game stars count once in total, alongside the best star count kept for each lesson and song.
     */
    val totalStars get() = lessonStars.values.sum() + songStars.values.sum() + gameStars
    val lessonsDone get() = lessonStars.values.count { it > 0 }
    val practiceSeconds get() = history.sumOf { it.seconds }

    /** Best stars earned on a song, 0 when it has none. */
    fun bestStars(songId: String): Int = songStars[songId] ?: 0

    /** The first lesson is always open; a lesson opens once the previous lesson
     * has at least 1 star. */
    fun isUnlocked(lessonIndex: Int): Boolean {
        if (lessonIndex == 0) return true
        // lessonIndex must be a valid index into Lessons.all; index 0 never reaches here.
        val prev = Lessons.all[lessonIndex - 1]
        return (lessonStars[prev.id] ?: 0) > 0
    }

    /** Consecutive practice days; today not being practiced yet keeps yesterday's streak. */
    fun streak(today: Calendar = Calendar.getInstance()): Int {
        val fmt = ProgressStore.Companion::dayKey
        val cal = today.clone() as Calendar
        // Without practice today, counting starts from yesterday. Example: only yesterday and the
        // day before recorded gives 2.
        if (!days.contains(fmt(cal.time))) cal.add(Calendar.DAY_OF_YEAR, -1)
        var n = 0
        // Stops at the first day with no entry.
        while (days.contains(fmt(cal.time))) { n++; cal.add(Calendar.DAY_OF_YEAR, -1) }
        return n
    }
}
