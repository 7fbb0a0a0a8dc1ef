/*
 * Starts the desktop app. A launch that is not the first passes its file arguments to the running
 * instance and quits, while the first starts logging and opens the Compose window. The window
 * reads its language, appearance and welcome flags from preferences and sizes itself to the
 * screen. It keeps its AppState in a one-slot array that MainContent receives and that the close
 * handler and both launched effects read. A polling loop raises the window and forwards files that
 * later launches hand over.
 */
package com.cylaza.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.cylaza.desktop.ai.Engines
import com.cylaza.desktop.ai.OnnxNetworks

import java.awt.GraphicsEnvironment
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A second launch hands its files to the running instance and exits.
 */
fun main(arguments: Array<String>) {
    // Missing paths and directories are dropped here, so only regular files reach either instance.
    val opened = arguments.map(::File).filter { it.isFile }
    // This check runs before Log.start, so a handing-off launch never starts logging.
    if (!SingleInstance.first()) {
        SingleInstance.hand(opened)
        return
    }

    Log.start()
    // The learned engines run on ONNX Runtime; without their model files the fallbacks run.
    Engines.runtime = OnnxNetworks()

    showWindow(opened)
}

private fun showWindow(opened: List<File>) {
    application {
        Strings.load()

        var language by remember { mutableStateOf(Strings.language) }
        var appearance by remember {
            mutableStateOf(AppAppearance.from(Prefs.node[AppAppearance.KEY, null]))
        }
        var welcomeSeen by remember {
            mutableStateOf(Prefs.node.getBoolean("welcomeSeen", false))
        }
        // The language prompt appears only while no language preference is stored.
        var askLanguage by remember { mutableStateOf(Prefs.node[AppLanguage.KEY, null] == null) }

        // at most 94% of the usable screen area
        val screen = remember { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
        // For example, a 1366×728 usable area gives 1280 wide (1284 is capped) and 684 high (728 ×
        // 0.94 truncated).
        val startup = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(
                width = (1280.coerceAtMost((screen.width * 0.94).toInt())).dp,
                height = (840.coerceAtMost((screen.height * 0.94).toInt())).dp,
            ),
        )
        // A one-slot array lets the lambdas below read an AppState that is set after they are
        // created; every read checks for null.
        val state = remember { arrayOfNulls<AppState>(1) }

        Window(
            onCloseRequest = {
                val current = state[0]
                if (current != null && current.asksBeforeQuitting(::exitApplication)) {
                    // When the state asks before quitting, the window is restored instead of
                    // closed, and exitApplication is passed along.
                    startup.isMinimized = false
                } else {
                    exitApplication()
                }
            },
            state = startup,
            title = L("سكانور"),
            icon = painterResource("icon.png"),
        ) {
            MainContent(screen, opened, startup, state, appearance, language, askLanguage, welcomeSeen)

            LaunchedEffect(Unit) {
                state[0]?.apply {
                    frame = window
                    Library.problem?.let { message = it }
                    // Startup files are imported only if the state already exists when this effect
                    // first runs.
                    if (opened.isNotEmpty()) import(opened)
                }
                Licensing.refresh()
            }

            // files handed over by later launches; polled every 700 ms
            LaunchedEffect(Unit) {
                while (true) {
                    delay(700)
                    // Collecting runs on the IO dispatcher, off the UI thread.
                    val incoming = withContext(Dispatchers.IO) { SingleInstance.collect() }
                    if (incoming.isNotEmpty()) {
                        startup.isMinimized = false
                        window.toFront()
                        window.requestFocus()
                        // Only picture extensions or pdf pass, compared in lower case. The window
                        // is raised even if every file is filtered out.
                        val files = incoming.flatten()
                            .filter { it.extension.lowercase() in AppState.PICTURES + "pdf" }
                        if (files.isNotEmpty()) state[0]?.dropped(files)
                    }
                }
            }
        }
    }
}
