package com.ixtavel.pianostars.music

/** Real-time "play along" matcher. Accepts the right note in any octave; a repeat of
 *  the previous note and stray hits right after a correct note are ignored. */
class FollowScorer(val expected: List<MusicNote>) {
    var index = 0
        private set
    var mistakes = 0
        private set
    private val times = mutableListOf<Long>()
    /**
     * This starts far in the past so the 250 ms stray-hit window cannot swallow a wrong first
     * note.
     */
    private var lastCorrectTime = -10_000L

    enum class Outcome { CORRECT, WRONG, IGNORED, DONE }

    fun onNote(midi: Int, timeMs: Long): Outcome {
        if (done) return Outcome.IGNORED
        val target = expected[index].midi
        val pc = midi % 12
        val targetPc = target % 12

        // Matching by pitch class accepts the right note in any octave.
        if (midi == target || pc == targetPc) {
            times.add(timeMs)
            lastCorrectTime = timeMs
            index++
            return if (done) Outcome.DONE else Outcome.CORRECT
        }
        // Don't count the *previous* note again if it's held / repeated
        if (index > 0 && pc == expected[index - 1].midi % 12) return Outcome.IGNORED
        // Ignore stray hits during the moment of a correct note (bounce / two fingers)
        if (timeMs - lastCorrectTime < 250) return Outcome.IGNORED

        mistakes++
        return Outcome.WRONG
    }

    val done get() = index >= expected.size

    fun accuracy(): Double {
        // Ignored hits count toward neither correct notes nor mistakes.
        val total = index + mistakes
        return if (total == 0) 0.0 else index.toDouble() / total
    }

    /** 0..1 timing consistency: how steady spacing is relative to the expected beat. */
    fun timing(): Double = timingScore(times, expected.take(times.size).map { it.beats })

    fun stars(): Int = starsFor(accuracy(), timing(), done)

    companion object {
        /** Timing-consistency score (0..1) from onset times vs the notes' expected beat
         *  values. Compares actual spacing to *relative* expected durations. */
        fun timingScore(onsets: List<Long>, beats: List<Float>): Double {
            // With under three onsets there is at most one interval, so there is no spread to
            // judge.
            if (onsets.size < 3) return 1.0
            val intervalsBeats = (1 until onsets.size).map { i ->
                val actual = (onsets[i] - onsets[i - 1]).toDouble()
                val expectBeats = beats[i - 1].toDouble()
                actual / expectBeats // units of "beats" per note
            }
            // With an even count this takes the upper of the two middle values.
            val base = intervalsBeats.sorted()[intervalsBeats.size / 2] // median = 1 beat
            if (base <= 0) return 0.0
            // Example: ratios 500, 500 and 1000 give base 500 and deviations 0, 0 and 1, so the
            // score is about 0.67.
            val devs = intervalsBeats.map { kotlin.math.abs(it / base - 1.0).coerceAtMost(1.0) }
            return (1.0 - devs.average()).coerceIn(0.0, 1.0)
        }

        fun starsFor(accuracy: Double, timing: Double, completed: Boolean): Int {
            if (!completed) return 0
            // Example: accuracy 0.9 and timing 0.8 give 0.875, which is two stars.
            val score = 0.75 * accuracy + 0.25 * timing
            return when {
                score >= 0.88 -> 3
                score >= 0.68 -> 2
                score >= 0.40 -> 1
                else -> 0
            }
        }
    }
}
