/*
 * Shared helpers for the view-model and UI tests: playing moves by taps, waiting while the main
 * looper and background threads run, and a compose rule that can launch its host activity.
 */
package com.example.chessapp.viewmodel

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import com.example.chessapp.engine.Move
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ходы по UCI тапами по доске, как играет человек. */
fun GameViewModel.tap(vararg uci: String) = uci.forEach {
    // A promotion string such as "a7b8q" still only taps from and to, so choosing the piece is
    // left to the caller.
    val move = Move.fromUci(it)!!
    onSquareClick(move.from)
    onSquareClick(move.to)
}

/** Даёт главному потоку и фоновым потокам поработать, пока [done] не станет true. */
fun waitUntil(done: () -> Boolean) {
    // Runs up to 300 rounds. Each round runs 50 ms of main-looper time and sleeps 20 ms of real
    // time for background threads, so the wait gives up after about 15 s of looper time.
    repeat(300) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    fail("condition not reached")
}

/** Compose rule whose plain ComponentActivity is listed; the manifest doesn't hold it. */
fun composeRule() = createComposeRule().also {
    val app = RuntimeEnvironment.getApplication()
    // The activity is registered before the rule launches it, so it can be resolved.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}
