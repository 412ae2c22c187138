/*
 * Holds one list registered by the provider and converts it to and from a JSONObject with the same
 * seven keys, so the output of toJson can be read back by from.
 */
package com.lorrazo.player

import org.json.JSONException
import org.json.JSONObject

/** Lista cadastrada pelo provedor. */
data class PlayList(
    val id: String,
    val name: String,
    val type: String,
    val server: String = "",
    val user: String = "",
    val pass: String = "",
    val url: String = ""
) {
    fun toJson() = JSONObject()
        .put("id", id).put("name", name).put("type", type)
        .put("server", server).put("user", user).put("pass", pass).put("url", url)

    companion object {
        // id, name and type are required, and a missing one throws; the other four fields fall
        // back to an empty string.
        @Throws(JSONException::class)
        fun from(o: JSONObject) = PlayList(
            o.getString("id"), o.getString("name"), o.getString("type"),
            server = o.optString("server"), user = o.optString("user"),
            pass = o.optString("pass"), url = o.optString("url")
        )
    }
}
