/*
 * The ways into the program: the home tab's scan entries, the create sheet that offers the same
 * choices from the documents tab, and the scanner dialog that lists the devices, remembers the
 * choices in Prefs and starts the scan.
 */
package com.cylaza.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.TextSnippet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cylaza.desktop.imaging.ScanMode

/** One entry into the program: a mode's title and icon, and what choosing it does. */
private class Entry(val title: String, val icon: ImageVector, val action: () -> Unit)

/**
 * Rebuilt on every call, so the titles go through L in whatever language is current. Both the home
 * tab and the create sheet read this list, which is why they offer the same five choices. The
 * first entry calls state.scan(); each of the others calls state.scanPictures with its own
 * ScanMode.
 */
private fun entries(state: AppState) = listOf(
    Entry(L("مسح مستند"), Icons.Outlined.DocumentScanner) { state.scan() },
    Entry(L(ScanMode.ID_CARD.raw), Icons.Outlined.Badge) { state.scanPictures(ScanMode.ID_CARD) },
    Entry(L(ScanMode.BOOK.raw), Icons.Outlined.MenuBook) { state.scanPictures(ScanMode.BOOK) },
    Entry(L(ScanMode.PHOTO.raw), Icons.Outlined.Photo) { state.scanPictures(ScanMode.PHOTO) },
    Entry(L(ScanMode.TEXT.raw), Icons.Outlined.TextSnippet) { state.scanPictures(ScanMode.TEXT) },
)

/**
 * The opt-in is there for FlowRow, which wraps the fixed-width cards onto as many rows as the
 * width needs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HomeTab(state: AppState) {
    Column {
        Heading(L("سكانور"))
        Text(L("امسح أوراقك، أو اسحب صورها وملفات PDF إلى النافذة."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The QR entry is appended only here, so the create sheet never shows it. Rather than
            // starting a scan, it sets state.cover to Cover.QR, and MainContent then draws the QR
            // screen over the tabs.
            for (entry in entries(state) + Entry(L("قراءة رمز QR"), Icons.Outlined.QrCodeScanner) { state.cover = Cover.QR }) {
                // The whole 200 dp card is the click target, so a click anywhere on it runs the
                // entry's action.
                Card(Modifier.width(200.dp).clickable(onClick = entry.action)) {
                    Icon(entry.icon, contentDescription = null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(10.dp))
                    Text(entry.title, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** The create sheet: the home tab's choices, raised from the documents tab. */
@Composable
internal fun CreateSheet(state: AppState) {
    // The sheet is composed from Overlays on every pass; while showCreate is false it draws
    // nothing.
    if (!state.showCreate) return
    AlertDialog(
        onDismissRequest = { state.showCreate = false },
        title = { Text(L("مستند جديد")) },
        text = {
            Column {
                // Each row closes the sheet before it runs the action. An action that raises
                // another dialog, such as the scanner dialog, therefore does not open with the
                // sheet still showing behind it.
                for (entry in entries(state)) {
                    Row(
                        Modifier.clickable { state.showCreate = false; entry.action() }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(entry.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Text(entry.title)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { state.showCreate = false }) { Text(L("إغلاق")) } },
    )
}

/** While a scan request is open: the devices, the settings, and scan. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ScannerDialog(state: AppState) {
    // The dialog exists only while state.scanner holds a request; the dismiss, cancel and scan
    // paths all clear it. The remembered values below are keyed on the request, so each new
    // request searches again and rereads Prefs.
    val request = state.scanner ?: return
    var found by remember(request) { mutableStateOf<Scanner.Found?>(null) }
    // A counter, not a flag: each press of the search-again button bumps it, and the new key
    // reruns the effect on the next line.
    var looking by remember(request) { mutableIntStateOf(0) }
    // found is set back to null first so the spinner branch shows again until Scanner.devices
    // returns.
    LaunchedEffect(request, looking) { found = null; found = Scanner.devices() }
    // Device, resolution, source and area start from what the last scan saved; a missing
    // resolution starts at 300.
    val device = remember(request) { mutableStateOf(Prefs.node.get(ScanPrefs.DEVICE, null)) }
    val dpi = remember(request) { mutableIntStateOf(Prefs.node.getInt(ScanPrefs.DPI, 300)) }
    val source = remember(request) {
        // The stored string is matched against each entry's raw value, so a missing or unknown
        // value falls back to AUTO; the area below falls back to A4 the same way.
        mutableStateOf(Scanner.Source.entries.find { it.raw == Prefs.node.get(ScanPrefs.SOURCE, null) } ?: Scanner.Source.AUTO)
    }
    val area = remember(request) {
        mutableStateOf(Scanner.Area.entries.find { it.raw == Prefs.node.get(ScanPrefs.AREA, null) } ?: Scanner.Area.A4)
    }
    val devices = found?.devices.orEmpty()
    // The remembered device is used when it is still in the list, otherwise the first one found.
    // With no devices this is null, which disables the scan button.
    val chosen = devices.find { it.id == device.value } ?: devices.firstOrNull()
    AlertDialog(
        onDismissRequest = { state.scanner = null },
        title = { Text(L("المسح من الماسح")) },
        text = {
            Column {
                // found is a delegated var and cannot be smart-cast, so it is copied into a local;
                // that lets the branches below read now.problem.
                val now = found
                when {
                    now == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp)); Spacer(Modifier.width(10.dp)); Text(L("جارٍ البحث عن الماسحات…"))
                    }
                    devices.isEmpty() -> {
                        // A problem reported by the search takes the place of the generic
                        // not-found text.
                        Text(now.problem?.message ?: L("لم يُعثر على ماسح. تأكد أنه يعمل ومتصل ثم ابحث من جديد."))
                        TextButton(onClick = { looking++ }) { Text(L("ابحث من جديد")) }
                    }
                    else -> {
                        // Choosing a chip only changes the remembered id; nothing goes to Prefs
                        // until scan is pressed.
                        FlowRow { devices.forEach { d -> Chip(d.name, d == chosen) { device.value = d.id } } }
                        Spacer(Modifier.height(10.dp)); Text(L("الدقة"))
                        // Each chip group works on the remembered state it is given, so the values
                        // picked here are the ones the scan button saves and passes on.
                        FlowRow { with(ResolutionChips(dpi)) { Content() } }
                        Spacer(Modifier.height(10.dp)); Text(L("المصدر"))
                        FlowRow { with(SourceChips(source)) { Content() } }
                        Spacer(Modifier.height(10.dp)); Text(L("المساحة"))
                        FlowRow { with(AreaChips(area)) { Content() } }
                    }
                }
                // For requests that allow files, this closes the dialog and goes to scanPictures
                // with no mode.
                if (request.files) {
                    TextButton(onClick = { state.scanner = null; state.scanPictures() }) { Text(L("أو اختر صورًا أو ملفات PDF")) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = chosen != null, onClick = {
                val target = chosen ?: return@TextButton
                Prefs.node.put(ScanPrefs.DEVICE, target.id)
                Prefs.node.putInt(ScanPrefs.DPI, dpi.intValue)
                Prefs.node.put(ScanPrefs.SOURCE, source.value.raw)
                Prefs.node.put(ScanPrefs.AREA, area.value.raw)
                state.scanner = null
                state.readScanner(target, Scanner.Choice(dpi.intValue, source.value, area.value), request)
            }) { Text(L("امسح")) }
        },
        dismissButton = { TextButton(onClick = { state.scanner = null }) { Text(L("إلغاء")) } },
    )
}
