/*
 * Holds compile-time constant addresses for the terms and support pages.
 */
package com.cylaza.desktop

object LegalLinks {
  const val TERMS = "https://legal.example/app/terms"
  const val SUPPORT = "https://legal.example/app/support"
}
