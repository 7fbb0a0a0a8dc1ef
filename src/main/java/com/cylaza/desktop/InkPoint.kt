/*
 * One sampled pen position: its coordinates and a Long timestamp.
 */
package com.cylaza.desktop

data class InkPoint(val x: Float, val y: Float, val time: Long)
