package com.ixtavel.pianostars.music

import java.text.Normalizer

/**
 * Finds library songs by title or alias. Case, accents and punctuation don't count, and each typed
 * word may have a small slip ("twinkel") or be the start of a word ("twin").
 */
object SongMatcher {
    /** A top song scoring below this is not a real match. */
    private const val BEST_MIN = 0.75

    /** Every library song with a score from 0 to 1, best first. */
    fun search(query: String): List<SongMatch> {
        val words = words(query)
        return SongLibrary.songs
            .map { song -> SongMatch(song, (listOf(song.title) + song.aliases).maxOf { score(words, words(it)) }) }
            .sortedByDescending { it.score }
    }

    /** The top song when it is a real match, else null; a blank query gives none. */
    fun best(query: String): Song? = search(query).firstOrNull()?.takeIf { it.score >= BEST_MIN }?.song

    /** Lowercase words with accents and punctuation dropped: "Frère Jacques!" gives [frere, jacques]. */
    private fun words(s: String): List<String> =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace("'", "")
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotEmpty() }

    /**
     * Mostly how well each query word is found among the name's words, partly how much of the name
     * the query covers, so "twinkle twinkle" ranks the song whose name is just that first.
     */
    private fun score(query: List<String>, name: List<String>): Double {
        if (query.isEmpty() || name.isEmpty()) return 0.0
        val found = query.map { q -> name.maxOf { wordScore(q, it) } }.average()
        val covered = name.count { n -> query.any { wordScore(it, n) >= 0.75 } }.toDouble() / name.size
        return 0.85 * found + 0.15 * covered
    }

    private fun wordScore(typed: String, word: String): Double {
        if (typed == word) return 1.0
        val slips = 1.0 - distance(typed, word).toDouble() / maxOf(typed.length, word.length)
        // A word typed only in part still counts, from three letters on.
        val start = if (typed.length >= 3 && word.startsWith(typed)) 0.9 else 0.0
        return maxOf(slips, start)
    }

    /** Edits between two words: insertions, deletions, substitutions and swaps of neighbours. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
        return d[a.length][b.length]
    }
}
