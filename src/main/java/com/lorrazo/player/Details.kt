package com.lorrazo.player

/** Ficha técnica de um título; só poster e backdrop podem faltar (null). */
data class Details(
    val name: String, val poster: String?, val backdrop: String?, val plot: String, val genre: String,
    val year: String, val duration: String, val rating: String, val cast: String, val director: String,
    val trailer: String,
)
