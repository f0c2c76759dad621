/*
 * One note: MIDI number, length in beats, lyric, and finger (0 until Notes.assignFingers sets
 * one).
 */
package com.ixtavel.pianostars.music

data class MusicNote(val midi: Int, val beats: Float, val lyric: String = "", val finger: Int = 0)
