/*
 * Immutable description of one practice item: its texts, note phrases and tempo.
 */
package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.music.MusicNote

/**
 * Each inner list of phrases is one phrase; showHand is false unless given.
 */
data class PracticeSpec(
  val kind: String, val id: String, val title: String, val emoji: String,
  val intro: String, val tip: String, val phrases: List<List<MusicNote>>, val bpm: Int,
  val showHand: Boolean = false, val subtitle: String = "",
)
