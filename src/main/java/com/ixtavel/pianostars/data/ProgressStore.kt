/*
 * Persists a Progress snapshot as one JSON string in shared preferences and mirrors it in a
 * Compose state. Reads go through progress, and every change goes through save, which sets the
 * state first and then writes to preferences in the background with apply. record folds a finished
 * attempt into history, practice days, best scores and capped game stars, then awards badges
 * checked against the updated snapshot. A missing or unparseable stored value loads as a default
 * Progress.
 */
package com.ixtavel.pianostars.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Progress persistence in shared preferences.
 * State is a Compose mutable state so screens recompose when things change.
 */
class ProgressStore(context: Context) {
    /**
     * If preferences can't be obtained, prefs stays null and the store works only in memory: load
     * returns defaults and save just updates the state.
     */
    private val prefs: SharedPreferences? =
        try { context.getSharedPreferences("piano_stars", Context.MODE_PRIVATE) } catch (_: Exception) { null }
    /**
     * This must stay below prefs, because load reads prefs and properties initialize in order.
     */
    val state: MutableState<Progress> = mutableStateOf(load())

    val progress: Progress get() = state.value

    private fun load(): Progress {
        val raw = prefs?.getString("progress", null) ?: return Progress()
        return try { fromJson(JSONObject(raw)) } catch (_: Exception) { Progress() }
    }

    private fun save(p: Progress) {
        state.value = p
        prefs?.edit()?.putString("progress", toJson(p).toString())?.apply()
    }

    /** Applies [f] to the current progress and saves the result. */
    fun update(f: (Progress) -> Progress) {
        // f gets the current snapshot, and its result both replaces the state and is persisted.
        save(f(progress))
    }

    /** Record a finished attempt + award any newly earned badges. Returns new badges. */
    fun record(kind: String, id: String, title: String, stars: Int, seconds: Int): List<Badge> {
        val p = progress
        // History keeps only the newest 300 entries, and today's key is added to a set, so repeat
        // practice on one day counts once.
        var np = p.copy(
            history = (p.history + HistoryEntry(System.currentTimeMillis(), kind, title, stars, seconds)).takeLast(300),
            days = p.days + dayKey(Date()),
        )
        // Lessons and songs keep only the higher star count. For notegame the best score comes
        // from id parsed as a number, not from stars, and a non-number counts as 0.
        when (kind) {
            "lesson" -> np = np.copy(lessonStars = np.lessonStars + (id to maxOf(stars, np.lessonStars[id] ?: 0)))
            "song" -> np = np.copy(songStars = np.songStars + (id to maxOf(stars, np.songStars[id] ?: 0)))
            "notegame" -> np = np.copy(noteGameBest = maxOf(np.noteGameBest, id.toIntOrNull() ?: 0))
            "rhythm" -> np = np.copy(rhythmBest = maxOf(np.rhythmBest, stars))
        }
        // Stars from mini-games are capped at 30 in total.
        if (kind == "notegame" || kind == "rhythm") {
            // Example: 28 game stars plus an attempt worth 3 gives 30, not 31.
            np = np.copy(gameStars = (np.gameStars + stars).coerceAtMost(30))
        }
        // Badges are checked against the updated np, so an attempt can earn the badge it
        // completes, and badges already held are skipped, so each one is returned only once.
        val newBadges = Badges.all.filter { !np.badges.contains(it.id) && it.earned(np) }
        np = np.copy(badges = np.badges + newBadges.map { it.id })
        save(np)
        return newBadges
    }

    fun reset() {
        val p = progress
        // Only the three settings carry over, and stars, history, days and badges return to their
        // defaults.
        save(Progress(voiceOn = p.voiceOn, showLetters = p.showLetters, micSensitivity = p.micSensitivity))
    }

    /**
     * dayKey formats in the device's default time zone with a new formatter on each call.
     */
    companion object {
        /** YYYY-MM-DD local day key. */
        fun dayKey(d: Date): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)

        fun toJson(p: Progress): JSONObject = JSONObject().apply {
            put("lessonStars", JSONObject(p.lessonStars))
            put("songStars", JSONObject(p.songStars))
            put("history", JSONArray().apply {
                p.history.forEach { h ->
                    put(JSONObject().put("t", h.time).put("k", h.kind).put("n", h.title).put("s", h.stars).put("d", h.seconds))
                }
            })
            put("days", JSONArray(p.days.toList()))
            put("badges", JSONArray(p.badges.toList()))
            put("noteGameBest", p.noteGameBest)
            put("rhythmBest", p.rhythmBest)
            put("gameStars", p.gameStars)
            put("voiceOn", p.voiceOn)
            put("showLetters", p.showLetters)
            put("mic", p.micSensitivity)
        }

        /**
         * getInt throws on a non-numeric value, and load catches that and falls back to a default
         * Progress.
         */
        private fun intMap(j: JSONObject, key: String): Map<String, Int> {
            val o = j.optJSONObject(key) ?: return emptyMap()
            val m = mutableMapOf<String, Int>()
            o.keys().forEach { m[it] = o.getInt(it) }
            return m
        }

        private fun strings(a: JSONArray?): Set<String> {
            if (a == null) return emptySet()
            return (0 until a.length()).map { a.getString(it) }.toSet()
        }

        /**
         * Missing keys fall back to the same defaults as Progress, and micSensitivity is stored
         * under "mic".
         */
        fun fromJson(o: JSONObject): Progress = Progress(
            lessonStars = intMap(o, "lessonStars"),
            songStars = intMap(o, "songStars"),
            history = o.optJSONArray("history")?.let { a ->
                (0 until a.length()).map { i ->
                    val h = a.getJSONObject(i)
                    // Only the duration is optional and reads 0 when absent, while a missing time,
                    // kind, title or stars throws.
                    HistoryEntry(h.getLong("t"), h.getString("k"), h.getString("n"), h.getInt("s"), h.optInt("d"))
                }
            } ?: emptyList(),
            days = strings(o.optJSONArray("days")),
            badges = strings(o.optJSONArray("badges")),
            noteGameBest = o.optInt("noteGameBest"),
            rhythmBest = o.optInt("rhythmBest"),
            gameStars = o.optInt("gameStars"),
            voiceOn = o.optBoolean("voiceOn", true),
            showLetters = o.optBoolean("showLetters", true),
            micSensitivity = o.optInt("mic", 1),
        )
    }
}
