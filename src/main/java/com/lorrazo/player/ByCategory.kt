/*
 * Returns one category's items: if items already holds the kind, it filters them by catId;
 * otherwise it reuses or fills the perCat cache with rows fetched from the server for that
 * category.
 */
package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Itens de VOD/série/live de uma categoria só (M3U: rápido; Xtream: lazy, com cache). */
suspend fun Repo.byCategory(kind: Kind, catId: String): List<Item> = withContext(Dispatchers.IO) {
    val list = ensureList()
    items[kind]?.let { all ->
        return@withContext all.filter { it.catId == catId }
    }
    // The key is the kind name plus the id, e.g. VOD:12.
    perCat["${kind.name}:$catId"]?.let { return@withContext it }
    val action = when (kind) {
        Kind.LIVE -> "get_live_streams"
        Kind.VOD -> "get_vod_streams"
        Kind.SERIES -> "get_series"
    }
    val rows = jsonRows(api(list, action) + "&category_id=" + enc(catId), ITEM_KEYS)
    val mapped = toItems(list, kind, rows)
    perCat["${kind.name}:$catId"] = mapped
    mapped
}
