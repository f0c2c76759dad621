/*
 * Immutable record of one activity: time, kind, title, stars and seconds.
 */
package com.ixtavel.pianostars.data

data class HistoryEntry(val time: Long, val kind: String, val title: String, val stars: Int, val seconds: Int)
