/*
 * Lazily resolves and creates the app's data folder under LOCALAPPDATA or ~/Library/Application
 * Support.
 */
package com.cylaza.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

val appHome: File by
    lazy {
    val appData = System.getenv("LOCALAPPDATA")?.let { File(it) }
        ?: File(System.getProperty("user.home"), "Library/Application Support")
    // أبقِ مكتبة المستخدم عند التحديث من الاسم القديم (مرة واحدة)
    val base = File(appData, "Scanoor")
    val legacy = File(appData, "PDF AI EDITOR")
    // The migration runs only when there is no cylaza.data override and the new folder does not yet
    // exist; a failed rename is ignored.
    if (System.getProperty("cylaza.data") == null && legacy.isDirectory && !base.exists()) {
        runCatching { legacy.renameTo(base) }
    }
    val dir = File(System.getProperty("cylaza.data") ?: base.path)
    dir.mkdirs()
    dir
}

/**
 * A single process-wide store that keeps document metadata and folders in a JSON manifest and each
 * document's bytes as a PDF named by its id under root.
 */
object Library {

    val home = appHome
    val root = File(home, "Documents").apply { mkdirs() }
    private val manifest = File(root, "library.json")

    /**
     * ignoreUnknownKeys lets a manifest with extra fields still load. encodeDefaults writes every
     * field, even those left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * The lists are immutable and only ever replaced whole, through write, so every change
     * reassigns Compose state and observers see the new list.
     */
    var documents by mutableStateOf<List<DocumentRecord>>(emptyList())
        private set
    var folders by mutableStateOf<List<DocumentFolder>>(emptyList())
        private set
    /**
     * Set only when loading fails, and left null on success.
     */
    var problem: String? = null
        private set

    init {
        load()
    }

    private fun load() {
        try {
            if (manifest.exists()) {
                val text = manifest.readText()
                // Older manifests are a bare list of documents without folders.
                val saved = if (text.trimStart().startsWith("[")) {
                    LibraryManifest(json.decodeFromString(ListSerializer(DocumentRecord.serializer()), text))
                } else {
                    json.decodeFromString(LibraryManifest.serializer(), text)
                }
                documents = saved.documents
                folders = saved.folders
            } else if (System.getProperty("cylaza.examples") != "false") {
                seedExamples()
            }
        } catch (e: Exception) {
            // On a failed load, documents and folders stay empty and problem carries the message,
            // while recovery below still runs.
            problem = L("تعذّر فتح المكتبة: %@", e.localizedMessage ?: "")
        }
        // Runs after loading, so backups left by a save that was cut short are restored before any
        // file is opened.
        recoverInterruptedSaves()
    }

    fun file(record: DocumentRecord): File = file(record.id)
    fun file(id: String): File = File(root, "$id.pdf")

    fun record(id: String): DocumentRecord? = documents.firstOrNull { it.id == id }

    @Synchronized
    private fun write(list: List<DocumentRecord>, folderList: List<DocumentFolder> = folders) {
        val temporary = File(root, "library.json.tmp")
        temporary.writeText(json.encodeToString(LibraryManifest.serializer(), LibraryManifest(list, folderList)))
        if (!temporary.renameTo(manifest)) {
            manifest.delete()
            temporary.renameTo(manifest)
        }
        documents = list
        folders = folderList
    }

    /**
     * Characters that cannot appear in file names become spaces, then the name is trimmed and cut
     * to 120 characters. For example, "a/b:c" becomes "a b c", and "  /  " ends up empty and takes
     * the fallback.
     */
    private fun cleanName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\n\\r]"), " ")
            .trim()
            .take(120)
            .ifEmpty { L("مستند بدون عنوان") }

    @Synchronized
    fun addPdf(bytes: ByteArray, name: String, example: Boolean = false): DocumentRecord {
        val pages = Pdf.pageCount(bytes)
        // A negative page count is read as unreadable bytes, and require throws
        // IllegalArgumentException.
        require(pages >= 0) { L("تعذّر قراءة ملف PDF.") }

        val now = System.currentTimeMillis()
        val record = DocumentRecord(
            id = UUID.randomUUID().toString(),
            name = cleanName(name),
            created = now,
            modified = now,
            pages = pages,
            bytes = bytes.size.toLong(),
            isExample = example,
        )

        // The bytes go to disk before the manifest. If the manifest write throws, the PDF is
        // deleted so no file is left without a record.
        file(record).writeBytes(bytes)
        try {
            // The new record is placed first, so the list runs newest first.
            write(listOf(record) + documents)
            return record
        } catch (e: Exception) {
            file(record).delete()
            throw e
        }
    }

    suspend fun add(pdf: File, name: String = pdf.nameWithoutExtension): DocumentRecord =
        io { addPdf(pdf.readBytes(), name) }

    @Synchronized
    fun savePdf(id: String, bytes: ByteArray): DocumentRecord? {
        val record = record(id) ?: return null
        val target = file(record)
        val backup = File(root, "$id.backup.pdf")
        // The current bytes are kept as id.backup.pdf until the whole save, manifest included,
        // succeeds.
        if (target.exists()) target.copyTo(backup, overwrite = true)

        try {
            val temporary = File(root, "$id.saving.pdf")
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(target)) {
                target.delete()
                temporary.renameTo(target)
            }
            update(id) {
                it.copy(
                    modified = System.currentTimeMillis(),
                    pages = Pdf.pageCount(bytes).coerceAtLeast(0),
                    bytes = bytes.size.toLong(),
                )
            }
            // If the process stops before this line, the leftover backup is copied over the target
            // at the next start, so the older bytes win.
            backup.delete()
        } catch (e: Exception) {
            if (backup.exists()) {
                backup.copyTo(target, overwrite = true)
                backup.delete()
            }
            throw e
        }
        return record(id)
    }

    suspend fun replace(record: DocumentRecord, pdf: File): DocumentRecord =
        io { savePdf(record.id, pdf.readBytes()) ?: record }

    private fun recoverInterruptedSaves() {
        // Each backup is restored on its own inside runCatching, so one failure does not stop the
        // rest. Half-written .saving.pdf files are then discarded.
        root.listFiles { file -> file.name.endsWith(".backup.pdf") }?.forEach { backup ->
            val target = File(root, backup.name.removeSuffix(".backup.pdf") + ".pdf")
            runCatching {
                backup.copyTo(target, overwrite = true)
                backup.delete()
            }
        }
        root.listFiles { file -> file.name.endsWith(".saving.pdf") }?.forEach { it.delete() }
    }

    fun update(id: String, change: (DocumentRecord) -> DocumentRecord) = updateMany(setOf(id), change)

    @Synchronized
    fun updateMany(ids: Set<String>, change: (DocumentRecord) -> DocumentRecord) {
        // Ids with no matching record are ignored, but the manifest is rewritten even when nothing
        // matched.
        write(documents.map { if (ids.contains(it.id)) change(it) else it })
    }

    fun rename(id: String, name: String) {
        // Blank names are rejected here instead of falling back to the default title in cleanName.
        if (name.isBlank()) return
        update(id) { it.copy(name = cleanName(name)) }
    }

    fun rename(record: DocumentRecord, name: String) = rename(record.id, name)

    fun toggleFavorite(id: String) = update(id) { it.copy(favorite = !it.favorite) }

    fun trash(ids: Set<String>) = updateMany(ids) { it.copy(trashed = true) }

    fun restore(ids: Set<String>) = updateMany(ids) { it.copy(trashed = false) }

    fun move(ids: Set<String>, folderId: String?) {
        // A null folderId moves the documents out of every folder. Any other id must name an
        // existing folder.
        require(folderId == null || folders.any { it.id == folderId }) {
            L("المجلد غير موجود. اختر مجلدًا آخر.")
        }
        updateMany(ids) { it.copy(folderId = folderId) }
    }

    @Synchronized
    fun removePermanently(id: String) {
        val record = record(id) ?: return
        // The record leaves the manifest before its files are deleted, so a failed delete can
        // leave a file but never a record without a file.
        write(documents.filterNot { it.id == id })
        deleteFiles(listOf(record))
    }

    @Synchronized
    fun emptyTrash(): Int {
        val trashed = documents.filter { it.trashed }
        // Returns how many documents were removed, and 0 without writing when none are trashed.
        if (trashed.isEmpty()) return 0
        write(documents.filterNot { it.trashed })
        deleteFiles(trashed)
        return trashed.size
    }

    private fun deleteFiles(records: List<DocumentRecord>) {
        records.forEach { file(it).delete(); File(root, "${it.id}.backup.pdf").delete() }
        Thumbnails.remove(records.map { it.id })
    }

    @Synchronized
    fun createFolder(name: String): DocumentFolder? {
        // An empty trimmed name returns null from the function itself. Folder names are capped at
        // 60 characters but not otherwise cleaned, since they never become file names.
        val clean = name.trim().take(60).ifEmpty { return null }
        val folder = DocumentFolder(name = clean)
        write(documents, folders + folder)
        return folder
    }

    @Synchronized
    fun renameFolder(id: String, name: String) {
        val clean = name.trim().take(60).ifEmpty { return }
        write(documents, folders.map { if (it.id == id) it.copy(name = clean) else it })
    }

    @Synchronized
    fun deleteFolder(id: String) {
        // Documents in the deleted folder are moved to no folder rather than removed.
        val adjusted = documents.map { if (it.folderId == id) it.copy(folderId = null) else it }
        write(adjusted, folders.filterNot { it.id == id })
    }

    fun exportCopy(record: DocumentRecord): File {
        // A new random directory for each export lets copies with the same name exist side by
        // side.
        val directory = File(System.getProperty("java.io.tmpdir"), "Scanoor-export/${UUID.randomUUID()}")
        directory.mkdirs()
        val target = File(directory, cleanName(record.name) + ".pdf")
        Watermark.stampPdf(file(record), target)
        return target
    }

    /** When the library holds only the three untouched examples, replaces them
     * with freshly generated ones. */
    fun relocaliseExamples() {
        // Only savePdf changes modified, so examples that were renamed, favorited or moved still
        // count as untouched.
        val examples = documents.filter { it.isExample && it.modified == it.created }
        val canManage = examples.size == 3 && documents.size == 3
        if (!canManage) return
        write(emptyList())
        deleteFiles(examples)
        seedExamples()
    }

    private fun seedExamples() {
        listOf(
            Triple(L("خطة المشروع"), L("رؤية واضحة.\nخطوة جديدة."), "PROJECT BRIEF"),
            Triple(L("فاتورة التصميم"), L("تفاصيل تصنع\nالفرق."), "INVOICE / 2026"),
            Triple(L("ملاحظات الاجتماع"), L("أفكار اليوم،\nإنجازات الغد."), "MEETING NOTES"),
        ).withIndex().reversed().forEach { (style, example) ->
            addPdf(Pdf.example(example.second, example.third, style), example.first, example = true)
        }
    }

    internal fun clear() {
        val allDocuments = documents
        // The manifest is emptied before the files are deleted, the same order used by
        // removePermanently.
        write(emptyList(), emptyList())
        deleteFiles(allDocuments)
    }
}