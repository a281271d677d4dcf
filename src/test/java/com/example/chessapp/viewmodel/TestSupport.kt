package com.example.chessapp.viewmodel

import android.os.Looper
import com.example.chessapp.engine.Move
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Ходы по UCI тапами по доске, как играет человек. */
fun GameViewModel.tap(vararg uci: String) = uci.forEach {
    val move = Move.fromUci(it)!!
    onSquareClick(move.from)
    onSquareClick(move.to)
}

/** Даёт главному потоку и фоновым потокам поработать, пока [done] не станет true. */
fun waitUntil(done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    fail("condition not reached")
}
