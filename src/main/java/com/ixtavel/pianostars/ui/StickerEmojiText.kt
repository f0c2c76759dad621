package com.ixtavel.pianostars.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.data.Badge

// The badge's emoji, drawn large on the stickers screen.
internal class StickerEmojiText(private val badge: Badge) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The emoji string is drawn as plain text at 54 sp, so its size follows the user's font
        // scale.
        Text(
            text = badge.emoji,
            fontSize = 54.sp,
        )
    }
}
