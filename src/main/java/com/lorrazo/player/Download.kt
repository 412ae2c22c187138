package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Força a baixar tudo da lista ativa (M3U: todos os tipos; Xtream: o tipo atual). */
suspend fun Repo.download(kind: Kind): Unit = withContext(Dispatchers.IO) {
    val list = ensureList()
    // Progress counters are reset before loading; total starts at -1.
    downloaded = 0L; total = -1L
    if (list.type == ListType.XTREAM) {
        items.remove(kind); cats.remove(kind)   // força re-download do tipo atual
        loadXtream(list, kind); writeCache(list, kind)
    } else {
        // One M3U load fills every kind, so the cache is written for all of them.
        loadM3u(list)
        for (t in Kind.values()) writeCache(list, t)
    }
}
