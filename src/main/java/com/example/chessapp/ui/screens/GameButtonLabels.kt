/*
 * Holds the game screen's button captions, each a white Text read from a string resource. They
 * come in two sizes: titleMedium for the menu, rematch and play-again actions, and the button's
 * default style for resign, chat and the generic accept and decline.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

// Shared button contents used by GameScreen.
internal object GameButtonLabels {

    /**
     * The fixed white color overrides the content color a Button supplies, so these labels ignore
     * its enabled or theme colors.
     */
    val resignLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.resign), color = Color.White) }

    /**
     * Labels with titleMedium render larger; those without a style use the surrounding text style.
     */
    val backToMenuLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.back_to_menu), color = Color.White, style = MaterialTheme.typography.titleMedium) }

    /**
     * The string is looked up on each composition, so it follows the current locale.
     */
    val backToMenuShortLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium) }

    /**
     * rematch_accept and rematch_decline are resources of their own, separate from the generic
     * accept and decline strings further down.
     */
    val rematchAcceptLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.rematch_accept), color = Color.White, style = MaterialTheme.typography.titleMedium) }

    val rematchDeclineLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.rematch_decline), color = Color.White, style = MaterialTheme.typography.titleMedium) }

    /**
     * Only the fixed chat text; no unread count is part of this label.
     */
    val chatLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.chat_button), color = Color.White) }

    /**
     * acceptLabel and declineLabel are the plain pair, without the larger rematch style.
     */
    val acceptLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.accept), color = Color.White) }

    val declineLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.decline), color = Color.White) }

    val playAgainLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.play_again), color = Color.White, style = MaterialTheme.typography.titleMedium) }

    /**
     * Offering a rematch uses the same larger style as the answers to one.
     */
    val rematchOfferLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.rematch_offer), color = Color.White, style = MaterialTheme.typography.titleMedium) }

    /**
     * Same text and style as backToMenuShortLabel, but a separate instance, so the two are never the
     * same reference.
     */
    val secondBackToMenuShortLabel: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium) }
}
