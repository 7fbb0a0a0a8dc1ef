/*
 * Names four tabs: HOME, DOCUMENTS, TOOLS and SETTINGS.
 */
package com.cylaza.desktop

enum class Tab { HOME, DOCUMENTS, TOOLS, SETTINGS }
