/*
 * Keeps the player's playlists, preferences, resume positions, recent items and favorites in one
 * private SharedPreferences file, with structured values stored as JSON strings. init must run
 * before any other member is used, because the prefs handle, cacheDir and mac are lateinit and
 * throw until set. Each getter re-reads and re-parses the stored value, and each setter writes the
 * whole value back with apply. The read-change-write helpers therefore always start from the
 * latest stored copy.
 */
package com.lorrazo.player

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private lateinit var p: SharedPreferences
    lateinit var cacheDir: File
        private set

    fun init(ctx: Context) {
        p = ctx.getSharedPreferences("ljtv", Context.MODE_PRIVATE)
        // Points cacheDir at a catalog folder inside app-private storage and creates it when
        // absent.
        cacheDir = File(ctx.filesDir, "catalog").apply { mkdirs() }
        // MAC persistente: deriva do ANDROID_ID + instante da geração. Gerado uma vez e guardado.
        var m = p.getString("mac", null)
        // The id is generated only when none is stored, so later launches reuse the same value.
        if (m == null) {
            // A missing ANDROID_ID becomes an empty string, so the seed still carries the time
            // part.
            val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val seed = "$aid${System.nanoTime()}"
            val md = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            // Formats the first six digest bytes as two-digit uppercase hex joined by colons,
            // giving a 17-character id shaped like AB:01:CD:23:EF:45.
            m = (0 until 6).joinToString(":") { "%02X".format(md[it]) }
            p.edit().putString("mac", m).apply()
        }
        mac = m
    }

    lateinit var mac: String
        private set

    // ---------- Listas ----------
    var lists: List<PlayList>
        get() {
            // A missing key parses as an empty array, giving an empty list. Changing the returned
            // list does not persist it; assign lists to save.
            val arr = JSONArray(p.getString("lists", "[]"))
            return MutableList(arr.length()) { PlayList.from(arr.getJSONObject(it)) }
        }
        set(v) {
            val arr = JSONArray(); v.forEach { arr.put(it.toJson()) }
            p.edit().putString("lists", arr.toString()).apply()
        }
    var activeId: String?
        get() = p.getString("active", null)
        set(v) = p.edit().putString("active", v).apply()
    /**
     * Falls back to the first list when activeId is null or matches no list, and is null only when
     * there are no lists.
     */
    val active: PlayList? get() = lists.find { it.id == activeId } ?: lists.firstOrNull()

    // ---------- Preferências ----------
    var liveFormat: String
        get() = p.getString("liveFormat", "m3u8")!!
        set(v) = p.edit().putString("liveFormat", v).apply()
    var player: String
        get() = p.getString("player", "interno")!!
        set(v) = p.edit().putString("player", v).apply()
    var subSize: Int
        get() = p.getInt("subSize", 24)
        set(v) = p.edit().putInt("subSize", v).apply()
    var hour24: Boolean
        get() = p.getBoolean("hour24", true)
        set(v) = p.edit().putBoolean("hour24", v).apply()
    var expiry: String?
        get() = p.getString("expiry", null)
        set(v) = p.edit().putString("expiry", v).apply()
    /** modo de dispositivo, "auto" por defeito */
    var deviceMode: String
        get() = p.getString("device", "auto")!!
        set(v) = p.edit().putString("device", v).apply()
    /** painel do provedor (listas por MAC e versão do app); o padrão é o painel nesta máquina */
    var panel: String
        get() = p.getString("panel", "http://127.0.0.1:8090")!!
        set(v) = p.edit().putString("panel", v).apply()
    /** qualidade preferida, "auto" por defeito */
    var quality: String
        get() = p.getString("quality", "auto")!!
        set(v) = p.edit().putString("quality", v).apply()

    // ---------- Resume: posição EXATA por item ----------
    private fun posJson(): JSONObject = JSONObject(p.getString("pos", "{}"))
    fun savePos(key: String, pos: Long, dur: Long) {
        val j = posJson()
        // só guarda se ≥1min visto e ≤ 95%. Fora disso, é concluído → apaga.
        if (dur <= 0 || pos < 60_000 || pos > dur * 0.95) {
            j.remove(key)
        } else {
            j.put(key, JSONObject().put("p", pos).put("d", dur).put("t", System.currentTimeMillis()))
        }
        p.edit().putString("pos", j.toString()).apply()
    }
    /**
     * Returns 0 when the key has no saved entry.
     */
    fun posOf(key: String): Long = posJson().optJSONObject(key)?.optLong("p") ?: 0L
    fun progressOf(key: String): Float {
        val o = posJson().optJSONObject(key) ?: return 0f
        // coerceAtLeast(1) prevents division by zero. For example, p 1,800,000 over d 3,600,000
        // gives 0.5.
        return o.optLong("p") / o.optLong("d").coerceAtLeast(1).toFloat()
    }
    /** chaves com posição guardada, mais recentes primeiro */
    fun resumeKeys(): List<String> {
        val j = posJson(); val keys = j.keys().asSequence().toList()
        // Sorts on t, the time of the last save, so the most recently saved key comes first.
        return keys.sortedByDescending { j.getJSONObject(it).optLong("t") }
    }

    // ---------- Vistos recentemente ----------
    var recent: List<String>
        get() {
            val a = JSONArray(p.getString("recent", "[]"))
            return MutableList(a.length()) { a.getString(it) }
        }
        set(v) { p.edit().putString("recent", JSONArray(v.take(30)).toString()).apply() }
    fun pushRecent(key: String) {
        // Moves the key to the front and drops its earlier copy, so the oldest entry falls off
        // once the list passes 30.
        recent = listOf(key) + recent.filter { it != key }
    }

    // ---------- Ordenação ----------
    var sort: String
        get() = p.getString("sort", "default")!!
        set(v) = p.edit().putString("sort", v).apply()

    // ---------- Favoritos ----------
    var favorites: Set<String>
        get() = p.getStringSet("fav", emptySet())!!.toSet()
        set(v) = p.edit().putStringSet("fav", v).apply()
    fun toggleFav(key: String): Boolean {
        val s = favorites.toMutableSet()
        // add returns false when the key is already present, and the key is then removed. The
        // result is true only when the key is now a favorite.
        val added = s.add(key)
        if (!added) s.remove(key)
        favorites = s
        return added
    }
}
