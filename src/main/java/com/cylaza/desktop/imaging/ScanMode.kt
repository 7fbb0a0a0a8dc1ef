/*
 * Scan targets, each identified by a raw Arabic label string.
 */
package com.cylaza.desktop.imaging

/**
 * What is being scanned.
 */
enum class ScanMode(val raw: String) {
    DOCUMENT("مستند"),
    ID_CARD("بطاقة هوية"),
    BOOK("كتاب"),
    PHOTO("صورة"),
    TEXT("نص");
}
