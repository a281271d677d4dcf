/*
 * Drives the real MainActivity inside Robolectric from JVM system properties. Settings are written
 * to shared preferences and a Bluetooth discovery may be faked. A scripted list of steps is then
 * replayed against the Compose tree, and the visible texts are printed after each step. Only
 * `work` advances time: it pumps the main looper and starts or destroys the single MeshService
 * controller the app asks for, because Robolectric does not run started services by itself. The
 * `service` field is shared between `work` and the end of `run`, and an optional PNG of every
 * window is written last.
 */
package com.example.chessapp

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inspector.WindowInspector
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.mesh.MeshService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** Запуск приложения человеком (README): доля хоста, Robolectric, и не больше. Обычный прогон тестов его пропускает. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    /**
     * Empty rule because ActivityScenario launches the activity below; the rule only queries and
     * acts on the Compose tree that results.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds at most one MeshService controller. It is set when the app starts the service and
     * cleared when the app stops it.
     */
    private var service: ServiceController<MeshService>? = null

    @Test fun run() {
        // Маяк mesh остаётся на этой машине, если настройки не скажут иного.
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("mesh_targets", "127.0.0.1:45454")
        // -Dsettings is a semicolon list of key=value pairs. For example "a=1;b" stores a as "1"
        // and drops b, which has no '='. Keys and values are trimmed and stored as strings.
        System.getProperty("settings", "").split(';').filter { '=' in it }
            .forEach { prefs.putString(it.substringBefore('=').trim(), it.substringAfter('=').trim()) }
        // commit writes synchronously, so the activity launched below reads the final preferences.
        prefs.commit()
        // -Dbluetooth=адрес: радио — Bluetooth-тень Robolectric — находит это устройство.
        val found = System.getProperty("bluetooth")?.let {
            // Permissions are granted and the shadow adapter is enabled before the ACTION_FOUND
            // intent is built. The intent is only broadcast after the activity has run.
            shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
            val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { a -> shadowOf(a).setEnabled(true) }
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(it))
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // One second (20 ticks) lets the first screen settle before the broadcast and the first
        // text dump.
        work(1)
        found?.let { app.sendBroadcast(it); work(1) }
        println("== start: " + texts().joinToString(" | "))
        // -Dsteps is comma-separated and blank entries are skipped. wait:N works N seconds,
        // pick:path answers the image picker, and type:text sets the first editable field.
        // Anything else clicks the first node whose text or content description equals the step,
        // after a scroll attempt whose failure is ignored, then works one second.
        for (step in System.getProperty("steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (step.startsWith("wait:")) work(step.removePrefix("wait:").toInt())
            // pick:файл — ответ системного выбора картинки (GetContent).
            else if (step.startsWith("pick:")) scenario.onActivity {
                // Answers the latest startActivityForResult with RESULT_OK and a file URI built
                // from the path after "pick:". The app must already have opened the picker.
                shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(step.drop(5))))) }
            }
            else if (step.startsWith("type:")) rule.onAllNodes(hasSetTextAction()).onFirst()
                .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(step.removePrefix("type:"))) }
            else rule.onAllNodes(hasText(step) or hasContentDescription(step)).onFirst()
                .also { runCatching { it.performScrollTo() } }.performClick().also { work(1) }
            println("== $step: " + texts().joinToString(" | "))
        }
        // The screenshot is taken after all steps, so it shows the final screen and any open
        // dialogs.
        System.getProperty("png")?.let { path -> scenario.onActivity { save(it.window.decorView, File(path)) } }
        // Destroys a MeshService that is still running, since `work` only destroys it when the app
        // stops it.
        service?.destroy()
    }

    /** Даёт приложению поработать [seconds] секунд: главный поток, таймеры и запрошенные службы. */
    private fun work(seconds: Int) = repeat(seconds * 20) {
        // There are 20 ticks per second, so work(3) runs 60 ticks. Each tick advances the main
        // looper by 50 ms of virtual time and sleeps 50 ms of real time, so socket and timer
        // threads also progress.
        val shadow = shadowOf(app)
        // A stop request drops the controller, so a later start creates a fresh service.
        shadow.nextStoppedService?.let { service?.destroy(); service = null }
        // Only a start while no service exists creates one, and its onStartCommand runs once with
        // start id 1. Start intents that arrive while it runs are consumed and ignored.
        shadow.nextStartedService?.let { intent ->
            if (service == null) service = Robolectric.buildService(MeshService::class.java, intent).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }

    /**
     * Matches every node that has a text, because the substring "" matches all. Using the unmerged
     * tree lists texts inside merged buttons separately, and one node can carry several text
     * pieces.
     */
    private fun texts() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Все окна (активность и диалоги по центру, с затемнением) в одном PNG. */
    private fun save(activityView: View, file: File) {
        // The canvas is sized to the activity window, and the other windows are drawn on top of
        // it.
        val screen = Bitmap.createBitmap(activityView.width, activityView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        // Windows are painted in the order returned. Each one is drawn between save and restore,
        // so one window's translation does not carry over to the next.
        for (root in WindowInspector.getGlobalWindowViews()) {
            canvas.save()
            if (root !== activityView) {
                // A non-activity window first darkens everything drawn so far by its dimAmount;
                // for example, 0.5 gives alpha 127.
                canvas.drawARGB(((root.layoutParams as WindowManager.LayoutParams).dimAmount * 255).toInt(), 0, 0, 0)
                // Centres the window; for example, a 600 px wide dialog on a 1080 px wide screen
                // is shifted 240 px right.
                canvas.translate((screen.width - root.width) / 2f, (screen.height - root.height) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== png: ${file.absolutePath}")
    }
}
