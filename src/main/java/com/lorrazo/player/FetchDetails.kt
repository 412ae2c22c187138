/*
 * Builds a Details record for a VOD or series item from the Xtream info endpoint and rejects any
 * other list type. It tries alternative field names in order for each value.
 */
package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Ficha técnica (servidor) + trailer do YouTube. */
suspend fun Repo.details(kind: Kind, id: String): Details = withContext(Dispatchers.IO) {
    val list = Store.active ?: throw Exception("Nenhuma lista configurada")
    if (list.type != ListType.XTREAM) throw Exception("sem ficha")
    val action = if (kind == Kind.VOD) "get_vod_info" else "get_series_info"
    val field = if (kind == Kind.VOD) "vod_id" else "series_id"
    val root = JSONObject(get(api(list, action) + "&" + field + "=" + id))
    // An absent info or movie_data becomes an empty object, so later lookups return blanks instead
    // of failing.
    val info = root.optJSONObject("info") ?: JSONObject()
    val md = root.optJSONObject("movie_data") ?: JSONObject()
    // backdrop pode ser string OU array dependendo do servidor
    val bd = info.opt("backdrop_path")
    // Only the first backdrop is used when the server sends an array.
    val fan = when {
        bd is org.json.JSONArray && bd.length() > 0 -> bd.optString(0)
        bd is String -> bd
        else -> ""
    }
    // Returns the first listed key whose value is non-blank and not the literal text null, else an
    // empty string.
    fun g(vararg k: String) = k.map { info.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" } ?: ""
    // Year keeps the first four characters of the date, and rating is reformatted to one decimal,
    // e.g. 7.25 gives 7.3.
    Details(
        name = g("name", "o_name").ifBlank { md.optString("name") },
        poster = g("movie_image", "cover", "cover_big").takeIf { it.isNotBlank() },
        backdrop = fan.takeIf { it.isNotBlank() },
        plot = g("plot", "description"),
        genre = g("genre"),
        year = g("releasedate", "releaseDate", "release_date").take(4),
        duration = g("duration"),
        rating = g("rating").toFloatOrNull()?.let { "%.1f".format(it) } ?: "",
        cast = g("cast", "actors"),
        director = g("director"),
        trailer = g("youtube_trailer"),
    )
}
