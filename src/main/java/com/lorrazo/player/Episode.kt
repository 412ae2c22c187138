/*
 * Immutable episode record; image defaults to null, plot and duration to empty strings.
 */
package com.lorrazo.player

data class Episode(val id: String, val title: String, val season: String, val num: Int, val url: String, val image: String? = null, val plot: String = "", val duration: String = "")
