package com.example.chessapp.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.engine.Board
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChessBoardViewTest {
    // The app's manifest lists no bare ComponentActivity for the compose rule to host its content.
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun tapsReachTheSquareOnlyWhenEnabled() {
        val clicks = mutableListOf<Int>()
        var flipped by mutableStateOf(false)
        var enabled by mutableStateOf(true)
        rule.setContent {
            ChessBoardView(Board.initial(), null, emptySet(), null, flipped, { clicks += it }, null, enabled)
        }
        rule.onNodeWithContentDescription("e2").performClick()
        rule.onNodeWithContentDescription("a8").performClick()
        flipped = true
        rule.onNodeWithContentDescription("e2").performClick()
        rule.onNodeWithContentDescription("h1").performClick()
        enabled = false
        rule.onNodeWithContentDescription("d4").performClick()
        assertEquals(listOf(12, 56, 12, 7), clicks)
    }

    @Test
    fun badImageDataDecodesToNull() {
        assertNull(decodeChatImage("not an image"))
        assertNull(decodeChatImage("aGVsbG8="))
    }
}
