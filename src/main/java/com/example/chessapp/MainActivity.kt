/*
 * Hosts the whole UI as one Compose tree that switches between a menu, the game screen and the
 * friends list, with every game action going through a single GameViewModel. On creation it starts
 * the mesh service and asks for Bluetooth and location permissions. When the user answers, it
 * restarts the service so the service opens its sockets and Bluetooth server again under the new
 * grants. The menu keeps the chosen time control and passes it to whichever mode is started, and
 * every start goes through play.
 */
package com.example.chessapp

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.viewmodel.GameViewModel
import com.example.chessapp.viewmodel.NO_LIMIT_MILLIS

/**
 * The three top-level destinations; rememberSaveable stores the current one, so it survives
 * activity recreation.
 */
private enum class Screen { MENU, GAME, FRIENDS }

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped view model, so a running game outlives recreation of the activity and of the
     * Compose tree.
     */
    private val viewModel: GameViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before any permission is granted; the service catches its own setup failures, so
        // it may run without Bluetooth until the restart below.
        MeshService.start(this)
        // Для поиска устройств по Bluetooth.
        requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            1,
        )
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { App() } }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the answer and request code, the service is stopped and started again, so its
        // onCreate reruns and checks Bluetooth access afresh.
        MeshService.restart(this)
    }

    @Composable
    private fun App() {
        // Both the destination and the chosen limit are saveable, so rotation neither returns to
        // the menu nor resets the time control.
        var screen by rememberSaveable { mutableStateOf(Screen.MENU) }
        var timeMillis by rememberSaveable { mutableLongStateOf(NO_LIMIT_MILLIS) }
        // Runs the view model's start action before switching, so the game state exists by the
        // time GameScreen is composed.
        fun play(start: () -> Unit) {
            start()
            screen = Screen.GAME
        }
        // Back is intercepted only away from the menu; on the menu the default back handling
        // finishes the activity.
        BackHandler(screen != Screen.MENU) {
            // Leaving a game with back also leaves any network game, while the onExit callback
            // passed to GameScreen here only changes the screen.
            if (screen == Screen.GAME) viewModel.leaveNetworkGame()
            screen = Screen.MENU
        }
        when (screen) {
            Screen.GAME -> GameScreen(viewModel, onExit = { screen = Screen.MENU })
            // Joining by address and playing through the relay by user id both go through play, so
            // the game screen appears right after the view model starts the connection.
            Screen.FRIENDS -> FriendsScreen(
                onBack = { screen = Screen.MENU },
                onJoinGame = { address, bluetooth -> play { viewModel.joinNetworkGame(address, bluetooth) } },
                onPlayViaRelay = { userId -> play { viewModel.startRelayGame(userId) } },
            )
            Screen.MENU -> GlassScaffold(title = stringResource(R.string.app_name), onBack = ::finish) {
                Text(stringResource(R.string.time_control), color = Color.White, style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each option pairs a limit in milliseconds with its label: 300_000 is 5
                    // minutes, 60_000 is 1 minute, and NO_LIMIT_MILLIS stands for no clock.
                    listOf(NO_LIMIT_MILLIS to R.string.time_unlimited, 300_000L to R.string.time_5_min, 60_000L to R.string.time_1_min)
                        .forEach { (millis, label) ->
                            val content: @Composable RowScope.() -> Unit = { Text(stringResource(label), color = Color.White) }
                            // Выбранный контроль времени — заполненная кнопка.
                            if (millis == timeMillis) GlassButton({}, Modifier.weight(1f), content)
                            else GlassOutlinedButton({ timeMillis = millis }, Modifier.weight(1f), content = content)
                        }
                }
                // The mode lambdas read timeMillis when clicked, so each start uses the limit
                // selected at that moment; the friends entry only navigates and takes no limit.
                listOf(
                    R.string.menu_vs_ai to { play { viewModel.startVsAi(timeMillis) } },
                    R.string.menu_local to { play { viewModel.startLocal(timeMillis) } },
                    R.string.menu_host to { play { viewModel.hostNetworkGame(timeMillis) } },
                    R.string.menu_friends to { screen = Screen.FRIENDS },
                ).forEach { (label, onClick) ->
                    GlassButton(onClick, Modifier.fillMaxWidth()) { Text(stringResource(label), color = Color.White) }
                }
            }
        }
    }
}
