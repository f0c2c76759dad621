package com.ixtavel.pianostars.audio

import kotlin.math.sqrt

/**
 * YIN fundamental-pitch estimator.
 * Reuses its difference buffer, so detect() allocates nothing per call.
 */
class YinPitchDetector(
    private val sampleRate: Int,
    private val bufferSize: Int,
    private val threshold: Double = 0.15,
    minFreq: Double = 60.0,
    maxFreq: Double = 2200.0
) {
    private val half = bufferSize / 2
    /**
     * Keeps buf[i + tau] inside bufferSize; at 44100 Hz with 2048 samples, maxTau = min(1023, 735)
     * = 735.
     */
    private val maxTau = minOf(half - 1, (sampleRate / minFreq).toInt())
    /**
     * At 44100 Hz this gives 20, about the 2200 Hz upper limit.
     */
    private val minTau = maxOf(2, (sampleRate / maxFreq).toInt())
    private val diff = DoubleArray(maxTau + 2) // difference function

    /** Returns the detected f0 in Hz, or -1.0 if no confident pitch. */
    fun detect(buf: FloatArray): Double {
        require(buf.size >= bufferSize)

        // 1) difference function d(tau) = sum (x[i] - x[i+tau])^2
        for (tau in 0..maxTau) {
            var s = 0.0
            for (i in 0 until half) {
                val d = buf[i] - buf[i + tau]
                s += (d * d).toDouble()
            }
            diff[tau] = s
        }

        // 2) cumulative mean normalized difference
        diff[0] = 1.0
        var run = 0.0
        for (tau in 1..maxTau) {
            run += diff[tau]
            // Silence leaves run at 0, and 1.0 never passes the threshold, so silence returns
            // -1.0.
            diff[tau] = if (run == 0.0) 1.0 else diff[tau] * tau / run
        }

        // 3) first tau below threshold (with local min refinement)
        var tau = -1
        for (t in minTau until maxTau) {
            if (diff[t] < threshold) {
                tau = t
                // walk to local minimum
                while (tau + 1 < maxTau && diff[tau + 1] < diff[tau]) tau++
                break
            }
        }
        if (tau < 0) return -1.0

        // 4) parabolic interpolation around tau for sub-sample accuracy
        val refined = if (tau in 1 until maxTau) {
            val x0 = diff[tau - 1]; val x1 = diff[tau]; val x2 = diff[tau + 1]
            // Vertex of the parabola through the three neighbouring points.
            val denom = 2.0 * (2.0 * x1 - x2 - x0)
            if (denom != 0.0) tau + (x2 - x0) / denom else tau.toDouble()
        } else tau.toDouble()

        return sampleRate / refined
    }

    companion object {
        fun rms(buf: FloatArray, n: Int = buf.size): Float {
            var sum = 0.0
            for (i in 0 until n) sum += (buf[i] * buf[i]).toDouble()
            // n of 0 gives 0/0, which is NaN.
            return sqrt(sum / n).toFloat()
        }
    }
}
