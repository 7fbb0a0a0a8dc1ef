/*
 * Turns a DocumentRecord's page count, byte size and modified time into display text for the
 * current language. All language-dependent formatters and labels are built together in one Made
 * instance, which is cached in made and replaced by words() once Strings.language.code no longer
 * matches the cached code. day and dayAndTime use that instance's shared date formatters and lock
 * on it while formatting, and line joins pages, size and day with middle dots.
 */
package com.cylaza.desktop

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * How a document row states its facts. Remembered per language.
 */
object DocumentFacts {

    /** Everything here is for one language. */
    private class Made(val code: String) {
        val locale = Strings.language.locale
        val time    = DateFormat.getTimeInstance(DateFormat.SHORT, locale)
        val day     = SimpleDateFormat(if (code == "ar") "d MMMM"   else "d MMM",   locale)
        val dayYear = SimpleDateFormat(if (code == "ar") "d MMMM y" else "d MMM y", locale)
        val today     = L("اليوم")
        val yesterday = L("أمس")
        val example   = L("مثال")
        val locked   = L("محمي")
        val comma    = L("، ")
    }

    private var made: Made? = null

    @Synchronized
    private fun words(): Made {
        val current = made
        // Reuse the cache only while the language code is unchanged, so a language switch takes
        // effect on the next call.
        if (current != null && current.code == Strings.language.code) return current
        return Made(Strings.language.code).also { made = it }
    }

    private val arabic: Boolean get() = Strings.language.code == "ar"

    /**
     * A page count of zero shows the locked label instead of a count.
     */
    fun pages(record: DocumentRecord): String =
        if (record.pages == 0) words().locked else pagesLabel(record.pages)

    fun documents(count: Int): String = when {
        !arabic -> when (count) {
            0    -> "No documents yet"
            1    -> "1 document"
            else -> number(count) + " documents"
        }
        count == 0          -> "لا مستندات بعد"
        count == 1          -> "مستند واحد"
        count == 2          -> "مستندان"
        // Arabic forms depend on count % 100. For example, 105 gives 5 and the 3..10 form, 112
        // gives 12 and the 11..99 form, and 101 gives 1 and falls through to the else form.
        count % 100 in 3..10  -> number(count) + " مستندات"
        count % 100 in 11..99 -> number(count) + " مستندًا"
        else                  -> number(count) + " مستند"
    }

    fun size(record: DocumentRecord): String = sizeText(record.bytes)

    fun day(record: DocumentRecord): String {
        fun sameDay(a: Calendar, b: Calendar): Boolean =
            a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]

        val w = words()
        // An example document that was never edited shows the example label instead of a date.
        if (record.isExample && record.modified == record.created) return w.example

        val then = Calendar.getInstance().apply { timeInMillis = record.modified }
        val now = Calendar.getInstance()
        if (sameDay(then, now)) return w.today
        // The clone keeps now unchanged, and add moves across year boundaries, so January 1
        // compares against December 31 of the previous year.
        if (sameDay(then, (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) })) return w.yesterday

        val sameYear = then[Calendar.YEAR] == now[Calendar.YEAR]
        // SimpleDateFormat is not safe to share between threads, so formatting holds the lock.
        synchronized(w) {
            return (if (sameYear) w.day else w.dayYear).format(Date(record.modified))
        }
    }

    fun dayAndTime(record: DocumentRecord): String {
        val w = words()
        if (record.isExample && record.modified == record.created) return w.example
        // The time format is shared like the date formats, so it is used under the same lock.
        val clock = synchronized(w) { w.time.format(Date(record.modified)) }
        return day(record) + w.comma + clock
    }

    fun line(record: DocumentRecord): String =
        pages(record) + " · " + size(record) + " · " + day(record)
}
