/*
 * Returns a kind's categories from cats when cached, else fetches them from the server, maps each
 * row to a Category with a missing id or name becoming an empty string, and stores the result in
 * cats.
 */
package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Categorias leves (carrega e cacheia só ao abrir a tela). */
suspend fun Repo.categories(kind: Kind): List<Category> = withContext(Dispatchers.IO) {
    val list = ensureList()
    cats[kind]?.let { return@withContext it }
    val action = when (kind) {
        Kind.LIVE -> "get_live_categories"
        Kind.VOD -> "get_vod_categories"
        Kind.SERIES -> "get_series_categories"
    }
    val parsed = jsonRows(api(list, action), setOf("category_id", "category_name")).map {
        Category(it["category_id"].orEmpty(), it["category_name"].orEmpty())
    }
    cats[kind] = parsed
    parsed
}
