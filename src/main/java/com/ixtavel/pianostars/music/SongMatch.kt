/*
 * Pairs a Song with a Double score; nothing here bounds the score.
 */
package com.ixtavel.pianostars.music

data class SongMatch(val song: Song, val score: Double)
