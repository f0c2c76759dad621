package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState
import com.ixtavel.pianostars.data.Badge
import kotlinx.coroutines.Job

// Small functions that write new values into Compose state holders used by the practice screen.
private fun updateJobState(state: MutableState<Job>, job: Job) {
    // Overwriting does not cancel the previously stored Job.
    state.value = job
}

private fun updateStringState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateIntegerState(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun updateBadgeListState(state: MutableState<Pair<Int, List<Badge>>>, pair: Pair<Int, List<Badge>>) {
    // The count and badge list are replaced in one write, so readers never see one updated without
    // the other.
    state.value = pair
}

private fun updateCounterState(counter: MutableState<Int>, value: Int) {
    counter.value = value
}
