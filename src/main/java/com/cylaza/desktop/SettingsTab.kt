/*
 * The settings tab (language, appearance, the licence and the legal links), the About and QR
 * covers, and the paywall's linking dialog, which starts a link with the licence server and asks
 * every few seconds until the phone has linked this device or the code has expired.
 */
package com.cylaza.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/** The program's version, as Log's header reads it. */
internal val version: String get() = System.getProperty("jpackage.app-version") ?: "dev"

/**
 * Shows the language, appearance and subscription sections, then the About and legal links. A
 * chosen appearance is stored in Prefs, kept in local state and passed to onAppearance in that
 * order.
 */
@Composable
internal fun SettingsTab(state: AppState, onAppearance: (AppAppearance) -> Unit) {
    // The stored appearance is read once, and null is passed when nothing is stored.
    var appearance by remember { mutableStateOf(AppAppearance.from(Prefs.node[AppAppearance.KEY, null])) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Heading(L("الإعدادات"))
        Text(L("اللغة"), fontWeight = FontWeight.Bold)
        Row { for (choice in AppLanguage.entries) Chip(choice.title, Strings.language == choice) { chooseLanguage(choice) } }
        Spacer(Modifier.height(16.dp))
        Text(L("المظهر"), fontWeight = FontWeight.Bold)
        Row {
            for (choice in AppAppearance.entries) Chip(choice.title, appearance == choice) {
                Prefs.node.put(AppAppearance.KEY, choice.raw)
                appearance = choice
                onAppearance(choice)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(L("الاشتراك"), fontWeight = FontWeight.Bold)
        val license = Licensing.license
        // Pro details appear only when isPro is true and a license is present; otherwise the
        // free-use count and the link button show.
        if (Licensing.isPro() && license != null) {
            // expiresAt is taken as milliseconds since the epoch and formatted as a medium date in
            // the interface language.
            Text(L("Pro حتى %@", DateFormat.getDateInstance(DateFormat.MEDIUM, Strings.language.locale).format(Date(license.expiresAt))))
            TextButton(onClick = { Licensing.forget() }) { Text(L("إلغاء ربط هذا الجهاز")) }
        } else {
            Text(L("بقي %lld من %lld استخدامات مجانية", Licensing.trialLeft, Licensing.TRIAL_LIMIT))
            // Clearing linkReason makes the dialog show its default explanation.
            Button(onClick = { state.linkReason = null; state.linking = true }) { Text(L("اربط هذا الجهاز")) }
        }
        Spacer(Modifier.height(16.dp))
        Row {
            TextButton(onClick = { state.cover = Cover.About }) { Text(L("حول سكانور")) }
            TextButton(onClick = { state.browse(LegalLinks.TERMS) }) { Text(L("الشروط")) }
            TextButton(onClick = { state.browse(LegalLinks.SUPPORT) }) { Text(L("الدعم")) }
        }
    }
}

/**
 * Frames a full cover with a back button that clears state.cover, over scrollable content.
 */
@Composable
private fun CoverFrame(state: AppState, title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
        Row {
            IconButton(onClick = { state.cover = null }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, L("إغلاق")) }
            Heading(title)
        }
        content()
    }
}

@Composable
internal fun AboutScreen(state: AppState) = CoverFrame(state, L("حول سكانور")) {
    Text(L("سكانور"), fontWeight = FontWeight.Bold)
    Text(L("الإصدار %@", version))
    // The device id sits in a SelectionContainer so it can be selected and copied.
    SelectionContainer { Text(L("معرّف الجهاز: %@", Licensing.deviceId)) }
    Row {
        TextButton(onClick = { state.browse(LegalLinks.TERMS) }) { Text(L("الشروط")) }
        TextButton(onClick = { state.browse(LegalLinks.SUPPORT) }) { Text(L("الدعم")) }
    }
}

/** What a QR picture says, or null when it holds no code. */
internal fun readCode(image: BufferedImage?): String? = image?.let(QrReader::read)

@Composable
internal fun QrScreen(state: AppState) = CoverFrame(state, L("قراءة رمز QR")) {
    var found by remember { mutableStateOf<String?>(null) }
    var looked by remember { mutableStateOf(false) }
    // looked becomes true only after a read completes, so the "no code" message never shows before
    // the first try.
    fun read(image: BufferedImage?) = state.run(L("جارٍ القراءة…")) {
        found = io { readCode(image) }
        looked = true
    }
    Row {
        Button(onClick = {
            val file = state.choose(L("اختر صورة"), AppState.PICTURES, false).firstOrNull() ?: return@Button
            read(Pictures.load(file))
        }) { Text(L("من صورة")) }
        Spacer(Modifier.size(12.dp))
        Button(onClick = { read(Clipboard.picture()) }) { Text(L("من الحافظة")) }
    }
    val text = found
    if (looked && text == null) Text(L("لم يُعثر على رمز في الصورة."), Modifier.padding(vertical = 12.dp))
    if (text != null) {
        SelectionContainer { Text(text, Modifier.padding(vertical = 12.dp)) }
        Row {
            TextButton(onClick = { if (Clipboard.putText(text)) state.say(L("نُسخ النص")) }) { Text(L("نسخ")) }
            if (text.startsWith("http://") || text.startsWith("https://")) TextButton(onClick = { state.browse(text) }) { Text(L("فتح الرابط")) }
        }
    }
}

/** A QR code of [text], [size] pixels square. */
internal fun qrPicture(text: String, size: Int = 240): BufferedImage {
    // The matrix is size by size modules scaled to pixels; each true cell is painted black and
    // each false one white.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    return BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).apply {
        for (y in 0 until size) for (x in 0 until size) setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
}

@Composable
internal fun LinkingDialog(state: AppState) {
    // Returning before the remember calls drops this dialog's state when linking ends, so the next
    // opening starts with no code and no message.
    if (!state.linking) return
    var start by remember { mutableStateOf<Licensing.Start?>(null) }
    var said by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // attempt 0 means nothing has been asked yet; each press of the link button increments it and
    // starts a new request, clearing the old message.
    LaunchedEffect(attempt) {
        if (attempt == 0) return@LaunchedEffect
        said = null
        Licensing.start().onSuccess { start = it }.onFailure {
            // An Unavailable failure means the service is not answering; any other failure is
            // reported as no internet connection.
            said = if (it is Licensing.Unavailable) L("خدمة الربط لا تجيب الآن. حاول لاحقًا.") else L("لا يوجد اتصال بالإنترنت.")
        }
    }
    // Polls every 3 seconds while a code exists. "linked" closes the dialog, and "expired" or a
    // local clock past expiresAt drops the code with a message. A failed check gives null and
    // polling simply continues.
    LaunchedEffect(start) {
        val code = start ?: return@LaunchedEffect
        while (true) {
            delay(3000)
            val answer = Licensing.check(code.code).getOrNull()
            if (answer == "linked") { state.linking = false; state.say(L("رُبط هذا الجهاز")); return@LaunchedEffect }
            if (answer == "expired" || System.currentTimeMillis() > code.expiresAt) {
                start = null; said = L("انتهت صلاحية الرمز. ابدأ من جديد."); return@LaunchedEffect
            }
        }
    }
    AlertDialog(
        onDismissRequest = { state.linking = false },
        title = { Text(L("اربط اشتراكك")) },
        text = {
            Column {
                Text(state.linkReason ?: L("اربط هذا الجهاز باشتراكك من الآيفون لتستعمل كل الميزات."))
                Spacer(Modifier.height(12.dp))
                // The QR picture is made once per qr string and shown with the code in text beside
                // it.
                start?.let { code ->
                    Image(remember(code.qr) { qrPicture(code.qr).toComposeImageBitmap() }, null, Modifier.size(200.dp))
                    SelectionContainer { Text(code.code, fontWeight = FontWeight.Bold) }
                    Row { CircularProgressIndicator(Modifier.size(16.dp)); Spacer(Modifier.size(8.dp)); Text(L("بانتظار الهاتف…")) }
                }
                said?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { if (start == null) TextButton(onClick = { attempt++ }) { Text(L("اربط")) } },
        dismissButton = { TextButton(onClick = { state.linking = false }) { Text(L("إغلاق")) } },
    )
}
