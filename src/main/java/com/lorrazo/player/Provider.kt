package com.lorrazo.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Painel do provedor: as listas cadastradas para o MAC deste aparelho. */
object Provider {
    /** Falha de rede ou HTTP lança exceção; nada cadastrado devolve lista vazia. */
    suspend fun fetchLists(): List<PlayList> = withContext(Dispatchers.IO) {
        val arr = JSONArray(Repo.get("${Store.panel}/api/lists?mac=${Repo.enc(Store.mac)}"))
        List(arr.length()) { PlayList.from(arr.getJSONObject(it)) }
    }
}
