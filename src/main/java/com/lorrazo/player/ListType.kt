package com.lorrazo.player

/** Valores de PlayList.type. */
object ListType {
    const val M3U = "m3u"
    const val XTREAM = "xtream"
}
