/*
 * The whole window's content. It makes the one AppState, keeps the appearance and language as its
 * own state so the settings change them at once, asks the language and shows the tour on a first
 * run, and then lays out the four tabs with the cover, when one is set, over them. Files dropped
 * onto the window go to AppState.dropped. The overlays on everything (busy, message, notice,
 * prompt, quitting and the dialogs of the tabs) are drawn last, so they sit on top.
 */
package com.cylaza.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowState
import com.cylaza.desktop.imaging.ScanMode
import java.awt.Rectangle
import java.awt.datatransfer.DataFlavor
import java.io.File
import kotlinx.coroutines.delay

/**
 * The AppState is placed in the first slot of state. This composable owns the language question,
 * the tour and the tabbed window, and shows only one of them at a time.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MainContent(
    screen: Rectangle,
    opened: List<File>,
    startup: WindowState,
    state: Array<AppState?>,
    appearance: AppAppearance,
    language: AppLanguage,
    askLanguage: Boolean,
    welcomeSeen: Boolean,
) {
    // The scope belongs to this composition, so the work AppState launches on it is cancelled when
    // the content leaves composition.
    val scope = rememberCoroutineScope()
    // Made during the first composition, so Main's effects and close handler find it.
    val app = remember { AppState(scope).also { state[0] = it } }
    // look, asking and touring are local state seeded from the arguments. remember ignores later
    // changes to those arguments, so an appearance change from the settings arrives through the
    // Tabs callback instead.
    var look by remember { mutableStateOf(appearance) }
    var asking by remember { mutableStateOf(askLanguage) }
    // The tour is shown only when welcomeSeen was false at start.
    var touring by remember { mutableStateOf(!welcomeSeen) }
    // Strings.language is state, started from [language] by Main: reading it here recomposes the
    // window when the settings change it.
    CylazaTheme(look, Strings.language) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The order of these branches decides a first run: the language question comes first,
            // then the tour, then the window.
            when {
                // The choice is stored and applied before asking is cleared, so the tour or the
                // window that follows is composed in the new language.
                asking -> LanguageQuestion { chosen ->
                    chooseLanguage(chosen)
                    asking = false
                }
                touring -> Tour {
                    // Both skip and the last page's button end up here. Storing the flag keeps the
                    // tour from showing on later starts.
                    Prefs.node.putBoolean("welcomeSeen", true)
                    touring = false
                }
                else -> Box(
                    Modifier.fillMaxSize().dragAndDropTarget(
                        shouldStartDragAndDrop = { true },
                        target = remember {
                            // Remembered, so the same target object survives recomposition;
                            // shouldStartDragAndDrop accepts every drag.
                            object : DragAndDropTarget {
                                override fun onDrop(event: DragAndDropEvent): Boolean {
                                    // If the drop carries no file list, reading it throws, the
                                    // result becomes null, and the drop is refused with false.
                                    val files = runCatching {
                                        @Suppress("UNCHECKED_CAST")
                                        event.awtTransferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                                    }.getOrNull() ?: return false
                                    // Folders and other entries that are not plain files are
                                    // dropped here; the filtered list is passed on even when it
                                    // ends up empty.
                                    app.dropped(files.filter { it.isFile })
                                    return true
                                }
                            }
                        },
                    ),
                ) {
                    // The callback writes look, which CylazaTheme reads, so a new appearance
                    // repaints the window at once.
                    Tabs(app) { look = it }
                    // The cover is composed after Tabs in the same Box, on an opaque background,
                    // so it hides the tabs completely while it is set.
                    app.cover?.let { cover ->
                        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            when (cover) {
                                is Cover.Editor -> EditorScreen(app, cover.id, cover.intent)
                                is Cover.Tool -> ToolScreen(app, cover.intent, cover.id)
                                is Cover.Prepare -> PrepareScreen(app, cover)
                                // About and QR are single objects, so they are matched directly
                                // rather than with is.
                                Cover.About -> AboutScreen(app)
                                Cover.QR -> QrScreen(app)
                            }
                        }
                    }
                    // Overlays come last in the Box so they are drawn over both the tabs and any
                    // cover.
                    Overlays(app)
                }
            }
        }
    }
}

/** Stores the choice, switches the window to it, and lets the example documents follow. */
internal fun chooseLanguage(chosen: AppLanguage) {
    // The choice is saved first, so it outlasts a restart. Setting Strings.language then
    // recomposes the window, and the example documents are relocalised last.
    Prefs.node.put(AppLanguage.KEY, chosen.raw)
    Strings.language = chosen
    Library.relocaliseExamples()
}

@Composable
private fun Tabs(app: AppState, onAppearance: (AppAppearance) -> Unit) {
    Row(Modifier.fillMaxSize()) {
        // Navy is used for the rail's background, with the OnNavy colours for its items.
        NavigationRail(containerColor = Palette.navy(), contentColor = OnNavy) {
            Spacer(Modifier.height(12.dp))
            // There is one rail item per Tab entry, in declaration order. The selected item's
            // label uses OnNavy; the others use the muted colour.
            for (tab in Tab.entries) {
                NavigationRailItem(
                    selected = app.tab == tab,
                    onClick = { app.tab = tab },
                    icon = { Icon(tabIcon(tab), contentDescription = null) },
                    label = { Text(tabTitle(tab), color = if (app.tab == tab) OnNavy else OnNavyMuted) },
                )
            }
        }
        Box(Modifier.fillMaxSize().padding(20.dp)) {
            // Only the selected tab's content is composed; the other tabs are not kept alive.
            when (app.tab) {
                Tab.HOME -> HomeTab(app)
                Tab.DOCUMENTS -> DocumentsTab(app)
                Tab.TOOLS -> ToolsTab(app)
                Tab.SETTINGS -> SettingsTab(app, onAppearance)
            }
        }
    }
}

/**
 * The titles go through L, so they follow the current language.
 */
internal fun tabTitle(tab: Tab) = when (tab) {
    Tab.HOME -> L("الرئيسية")
    Tab.DOCUMENTS -> L("المستندات")
    Tab.TOOLS -> L("الأدوات")
    Tab.SETTINGS -> L("الإعدادات")
}

private fun tabIcon(tab: Tab): ImageVector = when (tab) {
    Tab.HOME -> Icons.Outlined.Home
    Tab.DOCUMENTS -> Icons.Outlined.Folder
    Tab.TOOLS -> Icons.Outlined.Build
    Tab.SETTINGS -> Icons.Outlined.Settings
}

/** The first-run question: which language the program speaks. */
@Composable
private fun LanguageQuestion(onChosen: (AppLanguage) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // This heading is written in both languages rather than passed through L, because no
        // language has been chosen yet when it shows.
        Text("اختر اللغة · Choose the language", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // The three choices are listed in a fixed order, each labelled with its own title.
        for (choice in listOf(AppLanguage.ARABIC, AppLanguage.ENGLISH, AppLanguage.SYSTEM)) {
            Button(onClick = { onChosen(choice) }, modifier = Modifier.width(260.dp).padding(6.dp)) { Text(choice.title) }
        }
    }
}

/** The welcome tour: a few pages, each with a small demo drawn with the program's own pieces. */
@Composable
private fun Tour(onDone: () -> Unit) {
    // The pages are rebuilt on each composition. Their demos are inert: the chips have empty click
    // handlers, and the icons only show the first few EditTool and ToolIntent entries.
    val pages = listOf(
        TourPage(L("امسح أوراقك"), L("من الماسح، أو من صور الأوراق وملفات PDF: تُقصّ الصفحة وتُسوّى وتنظّف.")) {
            Row { Chip(L(ScanMode.DOCUMENT.raw), true) {}; Chip(L(ScanMode.ID_CARD.raw), false) {}; Chip(L(ScanMode.BOOK.raw), false) {} }
        },
        TourPage(L("عدّل مستنداتك"), L("نص وتوقيع ورسم وإخفاء دائم وترتيب الصفحات، ثم احفظ أو صدّر.")) {
            Row { EditTool.entries.take(5).forEach { Icon(it.icon, contentDescription = null, Modifier.padding(6.dp)) } }
        },
        TourPage(L("أدوات لكل ملف"), L("دمج وضغط وتحويل إلى Word وExcel وصور، واستخراج النص.")) {
            Row { ToolIntent.entries.take(6).forEach { Icon(it.icon, contentDescription = null, Modifier.padding(6.dp)) } }
        },
    )
    // Remembered across recomposition, so a repaint does not send the tour back to its first page.
    var index by remember { mutableIntStateOf(0) }
    val page = pages[index]
    Column(
        Modifier.fillMaxSize().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(page.title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(page.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        page.demo()
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = onDone) { Text(L("تخطٍّ")) }
            // Before the last page this button advances; on the last page it becomes the start
            // button and finishes the tour. Skip finishes it from any page.
            Button(onClick = { if (index < pages.lastIndex) index++ else onDone() }) {
                Text(if (index < pages.lastIndex) L("التالي") else L("ابدأ"))
            }
        }
    }
}

/** Busy, message, notice, prompt and quitting, and the dialogs the tabs raise. */
@Composable
private fun Overlays(app: AppState) {
    // Each of these dialogs checks its own state and draws nothing when it has nothing to show.
    CreateSheet(app)
    ScannerDialog(app)
    DocumentDialogs(app)
    ToolPicker(app)
    LinkingDialog(app)

    // While busy holds a text, a scrim of 45% black covers the window with the wait card in the
    // middle.
    app.busy?.let { wait ->
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(wait)
                }
                // Cancel is offered only while app.reading is set; for any other busy state the
                // card only waits.
                if (app.reading != null) {
                    TextButton(onClick = app::cancelReading, modifier = Modifier.align(Alignment.End)) { Text(L("إلغاء")) }
                }
            }
        }
    }
    // The message goes away on either OK or dismiss, both of which clear app.message.
    app.message?.let { text ->
        AlertDialog(
            onDismissRequest = { app.message = null },
            confirmButton = { TextButton(onClick = { app.message = null }) { Text(L("حسنًا")) } },
            text = { Text(text) },
        )
    }
    app.notice?.let { text ->
        LaunchedEffect(text) { delay(3500); if (app.notice == text) app.notice = null }
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
            Surface(shape = RoundedCornerShape(12.dp), color = Palette.navyRaised(), contentColor = OnNavy) {
                Text(text, Modifier.padding(horizontal = 18.dp, vertical = 12.dp))
            }
        }
    }
    app.prompt?.let { prompt ->
        var text by remember(prompt) { mutableStateOf(prompt.initial) }
        // The prompt is cleared before onDone runs, so onDone is free to set a new prompt that
        // will show.
        AlertDialog(
            onDismissRequest = { app.prompt = null },
            title = { Text(prompt.title) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    visualTransformation = if (prompt.secret) PasswordVisualTransformation() else VisualTransformation.None,
                )
            },
            confirmButton = { TextButton(onClick = { app.prompt = null; prompt.onDone(text) }) { Text(L("حسنًا")) } },
            dismissButton = { TextButton(onClick = { app.prompt = null }) { Text(L("إلغاء")) } },
        )
    }
    // Quitting is cleared before quit() runs; choosing to stay only clears it.
    app.quitting?.let { quit ->
        AlertDialog(
            onDismissRequest = { app.quitting = null },
            title = { Text(L("الخروج الآن؟")) },
            text = { Text(L("يجري مسح أو توجد تعديلات لم تُحفظ. إن خرجت الآن ضاعت.")) },
            confirmButton = { TextButton(onClick = { app.quitting = null; quit() }) { Text(L("اخرج على أي حال"), color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { app.quitting = null }) { Text(L("ابقَ")) } },
        )
    }
}

/** A choice chip; the filters, scanner settings and looks are rows of these. */
@Composable
fun Chip(text: String, selected: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    // The leading icon slot is filled only when an icon is given; otherwise it stays null.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text) },
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, Modifier.size(18.dp)) } },
        modifier = Modifier.padding(end = 6.dp),
    )
}

/** A raised panel. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The tonal and shadow elevation of 2 dp lift the panel, and the padding wraps a Column around
    // the caller's content.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 2.dp,
    ) { Column(Modifier.padding(20.dp), content = content) }
}

/** What a list shows when it has nothing: an icon, a title and a hint. */
@Composable
fun EmptyState(icon: ImageVector, title: String, hint: String) {
    // The icon, title and hint are stacked and centred across the full width.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(12.dp))
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The card in a full trash that offers to empty it. */
@Composable
fun EmptyTrashCard(onClick: () -> Unit) {
    // The text has weight 1f, so it takes the space left over and keeps the empty-trash button at
    // the row's end.
    Card(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.DeleteSweep, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(12.dp))
            Text(L("ما في السلة يُحذف نهائيًا حين تفرغها."), Modifier.weight(1f))
            OutlinedButton(onClick = onClick) { Text(L("إفراغ السلة"), color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** A heading over a section of a tab. */
@Composable
internal fun Heading(text: String) {
    // The bottom padding sets the gap under every section heading.
    Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
}
