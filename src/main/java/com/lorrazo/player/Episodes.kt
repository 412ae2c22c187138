/*
 * Lists a series' episodes. For M3U lists it loads the series kind only when m3uEps is empty, then
 * reads that map. For other lists it fetches get_series_info, turns each season's episode array
 * into Episode objects with built stream URLs, and sorts them.
 */
package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Episódios de uma série (Xtream tem temporadas; M3U já trouxe na byId). */
suspend fun Repo.episodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
    val list = Store.active ?: throw Exception("Nenhuma lista configurada")
    if (list.type == ListType.M3U) {
        if (m3uEps.isEmpty()) load(Kind.SERIES)
        return@withContext m3uEps[seriesId] ?: emptyList()
    }
    val root = JSONObject(get(api(list, "get_series_info") + "&series_id=" + seriesId))
    // episodes may be an object keyed by season or a plain array, and both forms are handled
    // below.
    val eps = root.opt("episodes")
    val base = base(list)
    val out = mutableListOf<Episode>()
    fun addSeason(season: String, arr: org.json.JSONArray) {
        for (j in 0 until arr.length()) {
            val ep = arr.getJSONObject(j)
            val id = ep.optString("id")
            // A missing or blank extension falls back to mp4.
            val ext = ep.optString("container_extension", "mp4").ifBlank { "mp4" }
            val info = ep.optJSONObject("info")
            out += Episode(
                id = id,
                title = ep.optString("title"),
                season = season,
                num = ep.optInt("episode_num", j + 1),
                url = "$base/series/${list.user}/${list.pass}/$id.$ext",
                image = info?.optString("movie_image")?.takeIf { it.isNotBlank() },
                plot = info?.optString("plot") ?: "",
                duration = info?.optString("duration") ?: "",
            )
        }
    }
    // A bare array is treated as season 1; any other value yields no episodes.
    when (eps) {
        is JSONObject -> { val keys = eps.keys(); while (keys.hasNext()) { val k = keys.next(); addSeason(k, eps.getJSONArray(k)) } }
        is org.json.JSONArray -> addSeason("1", eps)
    }
    // Seasons sort numerically, so 10 comes after 2, and non-numeric seasons sort as 0.
    out.sortedWith(compareBy({ it.season.toIntOrNull() ?: 0 }, { it.num }))
}
