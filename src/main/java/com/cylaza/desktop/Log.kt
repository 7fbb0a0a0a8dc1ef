/*
 * Call start once at launch: it keeps the previous log, opens a fresh one with a header line, then
 * sends stderr and uncaught exceptions from every thread to it. Anything written before the call
 * stays on the old stream. Failures come back inside the Result rather than being thrown.
 */
package com.cylaza.desktop

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Instant

/**
 * File logging: everything the app writes to stderr and any uncaught exception lands in
 * logs/app.log under the library home, keeping the previous session as app.old.log.
 */
object Log {
    fun start(): Result<Unit> = runCatching {
        val dir = File(Library.home, "logs").also { it.mkdirs() }
        val log = File(dir, "app.log")
        // The copy has to happen first, because opening the FileOutputStream below empties the
        // file.
        if (log.exists()) log.copyTo(File(dir, "app.old.log"), overwrite = true)
        // Autoflush writes each println to disk at once, so lines logged just before a crash are
        // kept.
        val out = PrintStream(FileOutputStream(log), true, Charsets.UTF_8)
        out.println(
            "Scanoor ${System.getProperty("jpackage.app-version") ?: "dev"} · " +
                "${System.getProperty("os.name")} ${System.getProperty("os.version")} · " +
                "Java ${System.getProperty("java.version")} · ${Instant.now()}",
        )
        System.setErr(out)
        // Log uncaught exceptions from any thread to the same file.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            out.println("uncaught in ${thread.name}:")
            throwable.printStackTrace(out)
        }
    }
}
