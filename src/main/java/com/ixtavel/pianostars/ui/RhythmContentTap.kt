/*
 * Handles one press in the rhythm game. While phase is "tap", each press counts a drum hit, plays
 * the drum and records the press time. Once the stored taps match the number of pattern beats,
 * they go to rhythmContentJudge.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

import com.ixtavel.pianostars.AppServices

suspend fun rhythmContentTap(
    scope: PressGestureScope,
    offset: Offset,
    app: AppServices,
    taps: SnapshotStateList<Long>,
    pattern: List<Float>,
    phase: MutableState<String>,
    drumHit: MutableState<Int>,
    roundStars: MutableState<Int>,
    total: MutableState<Int>,
) {
    // Presses in any other phase change nothing.
    if (phase.value == "tap") {
        drumHit.value = drumHit.value + 1
        app.synth.drum()
        taps.add(System.currentTimeMillis())
        // With >=, every later press in the tap phase judges again. For example, with a 4-beat
        // pattern, a fifth tap is judged with 5 taps.
        if (taps.size >= pattern.size) {
            rhythmContentJudge(taps, pattern, app, roundStars, total, phase)
        }
    }
}
