/*
 * Supplies two white captions from string resources; both keep the button's default text style
 * instead of setting a typography.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

// Shared button contents used by FriendsScreen.
internal object FriendsButtonLabels {

    /**
     * Held in an object so each lambda is built once and reused; the RowScope receiver fits a
     * Button content slot.
     */
    val joinGameLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.mesh_join_game), color = Color.White) }

    /**
     * Same form as joinGameLabel; only the string resource differs.
     */
    val relayPlayLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.relay_play), color = Color.White) }
}
