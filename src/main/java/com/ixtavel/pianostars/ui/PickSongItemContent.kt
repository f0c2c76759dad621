/*
 * Renders a search row inside a lazy grid item: an outlined text field whose text lives in the
 * caller's query state, then a Find button. Both the keyboard's Search action and the button trim
 * the text and, only if anything remains, copy it into the caller's searched state. The caller
 * learns of a search by watching that state, not through a callback. Query changes on every
 * keystroke, while searched changes only on submission.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixtavel.pianostars.AppServices

@Composable
fun LazyGridItemScope.PickSongItemContent(
    query: MutableState<String>,
    focus: FocusManager,
    app: AppServices,
    searched: MutableState<String>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the field all the row width the spacer and button leave free.
        OutlinedTextField(value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = PS.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text("Search YouTube for a song!") },
            leadingIcon = { Text("🔍") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                val q = query.value.trim()
                if (q.isNotEmpty()) {
                    // This is reached only for non-blank text; input such as "  " trims to empty
                    // and leaves both focus and searched unchanged.
                    focus.clearFocus()
                    searched.value = q
                }
            }),
            shape = RoundedCornerShape(24.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                focusedBorderColor = PS.purple, unfocusedBorderColor = Color(0xFFD6CCF5)))
        Spacer(Modifier.width(10.dp))
        // Unlike the Search key, the button drops focus before checking the text, so the keyboard
        // closes even on a blank tap.
        BigButton("Find", "✨", PS.pink) {
            focus.clearFocus()
            val typed = query.value.trim()
            if (typed.isNotEmpty()) {
                // The trimmed text is stored, so "  cats " becomes "cats", while query keeps the
                // untrimmed text.
                searched.value = typed
            }
        }
    }
}
