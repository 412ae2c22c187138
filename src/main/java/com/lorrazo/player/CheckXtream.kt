/*
 * Validates an Xtream account from user_info, throwing on a missing block, failed auth or a
 * non-Active status, and returns the expiry as a date string.
 */
package com.lorrazo.player

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Testa uma lista Xtream: autentica e devolve a data de validade (ou null). */
suspend fun Repo.checkXtream(pl: PlayList): String? = withContext(Dispatchers.IO) {
    val root = JSONObject(get(api(pl)))
    val ui = root.optJSONObject("user_info") ?: throw Exception("Resposta inválida do servidor")
    // A missing auth value defaults to 1, so only an explicit 0 fails.
    if (ui.optInt("auth", 1) == 0) throw Exception("Usuário ou senha incorretos")
    val status = ui.optString("status")
    if (status.isNotEmpty() && !status.equals("Active", true)) throw Exception("Conta $status")
    val exp = ui.optString("exp_date").toLongOrNull()
    // exp_date is in seconds and is scaled to milliseconds for Date; a missing or non-numeric
    // value gives null.
    if (exp != null) SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(exp * 1000)) else null
}
