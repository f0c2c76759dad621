package com.ixtavel.pianostars.data

import com.ixtavel.pianostars.music.MusicNote

/** A Piano Stars lesson. Each phrase is an independent list of notes. */
data class Lesson(
    val id: String,
    val number: Int,           // 1..14
    val title: String,
    val emoji: String,
    val intro: String,
    val tip: String,
    val phrases: List<List<MusicNote>>,
    val bpm: Int = 90,
    val showHand: Boolean = false,  // hand/finger highlight on or off
    val songId: String? = null   // which SongLibrary song powers this lesson
)
