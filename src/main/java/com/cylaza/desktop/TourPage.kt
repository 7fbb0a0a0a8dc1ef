/*
 * Pairs a tour page's text with a composable that renders its demo.
 */
package com.cylaza.desktop

import androidx.compose.runtime.Composable

internal class TourPage(val title: String, val detail: String, val demo: @Composable () -> Unit)
