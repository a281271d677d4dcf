/*
 * Renders ChessBoardView and taps squares by their content description, which is the square name.
 * The callback receives the square index (a1 = 0). Flipping changes where a square is drawn but
 * not its name or index, and disabling stops taps. Chat image decoding must return null for input
 * that is not an image.
 */
package com.example.chessapp.ui.components

import androidx.compose.runtime.*
import androidx.compose.ui.test.*
import com.example.chessapp.engine.Board
import com.example.chessapp.viewmodel.composeRule
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChessBoardViewTest {
    @get:Rule
    val rule = composeRule()

    @Test
    fun tapsReachTheSquareOnlyWhenEnabled() {
        val clicks = mutableListOf<Int>()
        var flipped by mutableStateOf(false)
        var enabled by mutableStateOf(true)
        // flipped and enabled are Compose state, so changing them recomposes the board.
        rule.setContent { ChessBoardView(Board.initial(), null, emptySet(), null, flipped, { clicks += it }, null, enabled) }
        val tap = { square: String -> rule.onNodeWithContentDescription(square).performClick() }
        tap("e2"); tap("a8")
        flipped = true
        tap("e2"); tap("h1")
        enabled = false
        tap("d4")
        // e2 is 12 and a8 is 56 before flipping, and e2 is still 12 and h1 is 7 after it. The d4
        // tap while disabled adds nothing.
        assertEquals(listOf(12, 56, 12, 7), clicks)
    }

    @Test
    fun badImageDataDecodesToNull() {
        // Both inputs must give null rather than throw.
        assertNull(decodeChatImage("not an image"))
        assertNull(decodeChatImage("aGVsbG8="))
    }
}
