/*
 * Loads channel, movie and series catalogs for the active playlist from either a player_api.php
 * endpoint or an M3U file, and serves them by kind and category. The public suspend functions run
 * on the IO dispatcher and call ensureList first, which clears every in-memory map when the active
 * list changes. Xtream data is read with a streaming JSON reader (jsonRows). M3U data is parsed
 * line by line (streamLambda) and then regrouped into series and episodes. Both paths download
 * through stream, which updates the shared downloaded/total counters. Whole-kind results can be
 * saved to and restored from a per-list, per-kind JSON file.
 */
package com.lorrazo.player

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Repositório IPTV: parser JSON streaming (não carrega arrays gigantes na memória) e cache em
 * disco por lista+tipo.
 */
object Repo {

    /**
     * start and end come from Unix-second timestamps multiplied by 1000 in shortEpg.
     */
    data class Epg(val title: String, val start: Date, val end: Date)

    // cache na memória
    val cats: MutableMap<Kind, List<Category>> = ConcurrentHashMap()
    /**
     * A kind has an entry here only when its whole list is loaded, so hasFull, and the filters in
     * byCategory, rely on its presence.
     */
    val items: MutableMap<Kind, List<Item>> = ConcurrentHashMap()   // quando este tipo está completo
    /**
     * Keys look like "VOD:12" (kind name, a colon, then the category id). Entries hold Xtream
     * lists fetched for one category when the full kind is not loaded.
     */
    internal val perCat: MutableMap<String, List<Item>> = ConcurrentHashMap() // "tipo:catId" carregados sob demanda
    /**
     * Keyed by the series id that loadM3u builds. Each value holds that series' episodes in season
     * order, then episode order.
     */
    internal val m3uEps: MutableMap<String, List<Episode>> = ConcurrentHashMap()
    var zapList = listOf<Item>()

    // progresso de download (bytes lidos / total)
    @Volatile var downloaded = 0L
    /**
     * Holds the response's contentLength, which is -1 when the server sends no length. Both
     * counters are volatile so another thread can read progress while stream runs.
     */
    @Volatile var total = -1L

    /**
     * Catalog downloads can be large and slow, so the read timeout (90 s) is much longer than the
     * connect timeout (20 s).
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Holds the id of the playlist whose data currently fills the maps. Null forces the next
     * ensureList to clear them.
     */
    private var loadedFor: String? = null

    /**
     * Throws when no list is active. Switching to another list id empties all four maps so one
     * list's categories never show under another.
     */
    internal fun ensureList(): PlayList {
        val p = Store.active ?: throw Exception("Nenhuma lista configurada")
        if (loadedFor != p.id) {
            loadedFor = p.id
            cats.clear(); items.clear(); perCat.clear(); m3uEps.clear()
        }
        return p
    }

    /**
     * Deletes every file in the cache directory, not only the active list's.
     */
    fun reset() {
        loadedFor = null
        cats.clear(); items.clear(); perCat.clear(); m3uEps.clear()
        Store.cacheDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * True only once a kind's full item list is in memory. Lists fetched per category do not
     * count.
     */
    fun hasFull(kind: Kind) = items[kind] != null
    /**
     * Checks only that the disk file exists for the active list. It does not check that the file
     * parses.
     */
    fun cached(kind: Kind): Boolean {
        val p = Store.active ?: return false
        return cacheFile(p, kind).exists()
    }
    /**
     * Every Kind must have a cache file. With no active list the result is false.
     */
    fun cachedAll(): Boolean {
        val p = Store.active ?: return false
        return Kind.values().all { cacheFile(p, it).exists() }
    }

    // ---------- cache em disco ----------
    private fun cacheFile(p: PlayList, k: Kind) = File(Store.cacheDir, "${p.id}_${k.name}_v3.json")

    /**
     * readCache reads each row by position, so the field order written here must stay identical to
     * the one it parses. Null logo and url are written as empty strings and turned back into null
     * on read.
     */
    internal fun writeCache(p: PlayList, k: Kind) {
        val f = cacheFile(p, k)
        // Data is written to a side file and renamed at the end, so the final name appears only
        // after the writer has closed.
        val tmp = File(f.path + ".tmp")
        JsonWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8))).use { w ->
            w.beginObject()
            // Each category is a two-element array [id, name].
            w.name("cats").beginArray()
            cats[k]?.forEach { c -> w.beginArray().value(c.id).value(c.name).endArray() }
            w.endArray()
            w.name("items").beginArray()
            items[k]?.forEach {
                w.beginArray().value(it.id).value(it.name).value(it.logo ?: "").value(it.catId)
                    .value(it.url ?: "").value(it.num).value(it.added).value(it.rating.toDouble())
                w.endArray()
            }
            w.endArray()
            // M3U episodes are stored only in the SERIES file, under a separate key handled by
            // readCache's third branch. Each row is [seriesId, episodeId, title, season, num, url,
            // image].
            if (k == Kind.SERIES && m3uEps.isNotEmpty()) {
                w.name("").beginArray()
                for ((sid, eps) in m3uEps) for (e in eps) {
                    w.beginArray().value(sid).value(e.id).value(e.title).value(e.season)
                        .value(e.num).value(e.url).value(e.image ?: "").endArray()
                }
                w.endArray()
            }
            w.endObject()
        }
        // The returned boolean of renameTo is not checked.
        tmp.renameTo(f)
    }

    /**
     * Returns false when the file is missing or any read fails. The caller then falls back to the
     * network or to an M3U parse.
     */
    private fun readCache(p: PlayList, k: Kind): Boolean {
        val f = cacheFile(p, k)
        if (!f.exists()) return false
        return try {
            JsonReader(BufferedReader(InputStreamReader(FileInputStream(f), Charsets.UTF_8))).use { r ->
                val catL = ArrayList<Category>()
                val itL = ArrayList<Item>()
                r.beginObject()
                // Unknown keys are skipped, so extra sections in the file do not break the read.
                while (r.hasNext()) when (r.nextName()) {
                    "cats" -> { r.beginArray(); while (r.hasNext()) { r.beginArray()
                        catL.add(Category(r.nextString(), r.nextString())); r.endArray() }; r.endArray() }
                    "items" -> { r.beginArray(); while (r.hasNext()) { r.beginArray()
                        itL.add(Item(r.nextString(), r.nextString(), r.nextString().ifEmpty { null },
                            r.nextString(), k, r.nextString().ifEmpty { null },
                            r.nextInt(), r.nextLong(), r.nextDouble().toFloat())); r.endArray() }; r.endArray() }
                    "" -> { // episódios M3U
                        // Rows are written flat, one per episode. They are grouped back by series
                        // id here before merging into m3uEps.
                        val byS = HashMap<String, MutableList<Episode>>()
                        r.beginArray(); while (r.hasNext()) { r.beginArray()
                            val sid = r.nextString(); val eid = r.nextString(); val title = r.nextString()
                            val season = r.nextString(); val num = r.nextInt(); val url = r.nextString(); val img = r.nextString()
                            r.endArray()
                            byS.getOrPut(sid) { ArrayList() }.add(Episode(eid, title, season, num, url, img.ifEmpty { null }))
                        }; r.endArray(); m3uEps.putAll(byS)
                    }
                    else -> r.skipValue()
                }
                r.endObject()
                // The maps are filled only after the closing brace has been read. A truncated file
                // throws before this point and leaves cats and items unchanged.
                cats[k] = catL; items[k] = itL; true
            }
        } catch (_: Throwable) { false }
    }

    // ---------- HTTP ----------
    @Throws(IOException::class)
    internal fun get(url: String): String {
        // Sends a fixed browser-like User-Agent. stream sends the same header.
        val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Linux; Android 10) ViplusPlayer/1.0").build()
        // use closes the response even when the status check throws.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Servidor respondeu ${resp.code}")
            // A response without a body yields an empty string.
            return resp.body?.string() ?: ""
        }
    }

    /**
     * block runs while the response is still open. It must consume the stream before returning,
     * because the response is closed right after.
     */
    internal fun <T> stream(url: String, block: (InputStream) -> T): T {
        val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Linux; Android 10) ViplusPlayer/1.0").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Servidor respondeu ${resp.code}")
            // total is replaced for each request, but downloaded is never reset here.
            val body = resp.body!!
            total = body.contentLength()
            // conta os bytes lidos para o progresso
            val counting = object : FilterInputStream(body.byteStream()) {
                // The single-byte read counts one byte unless end of stream (-1) is returned.
                override fun read(): Int {
                    val b = super.read()
                    if (b >= 0) downloaded++
                    return b
                }

                // Only positive counts are added, so the -1 returned at end of stream never lowers
                // the total.
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    val n = super.read(b, off, len)
                    if (n > 0) downloaded += n
                    return n
                }
            }
            // The caller gets the counting wrapper, not the raw body stream.
            return block(counting)
        }
    }

    /** Parser JSON streaming genérico: lê campos string/número/bool achatados, sem pilha recursiva grande. */
    internal fun jsonRows(url: String, keys: Set<String>): List<Map<String, String>> = stream(url) { ins ->
        val r = JsonReader(InputStreamReader(ins, Charsets.UTF_8))
        // For example, [{"stream_id":12,"name":"A","x":[1]}] with keys {stream_id, name} yields
        // one map, {"stream_id":"12","name":"A"}. Numbers are kept as their text.
        val out = ArrayList<Map<String, String>>()
        // A root that is not an array, such as an error object, gives an empty list instead of
        // throwing.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return@stream out }
        r.beginArray()
        while (r.hasNext()) {
            // Array elements that are not objects are skipped, so only object rows become maps.
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
            val m = HashMap<String, String>(8)
            r.beginObject()
            while (r.hasNext()) {
                val n = r.nextName()
                // Unwanted keys are skipped without building their values, which keeps memory flat
                // for long rows.
                if (!keys.contains(n)) { r.skipValue(); continue }
                // Wanted keys whose value is an object or array are skipped. The key is then
                // absent from the map.
                when (r.peek()) {
                    JsonToken.STRING, JsonToken.NUMBER -> m[n] = r.nextString()
                    JsonToken.BOOLEAN -> m[n] = r.nextBoolean().toString()
                    // A JSON null leaves the key absent, so callers see it as missing (their `?:`
                    // defaults apply).
                    JsonToken.NULL -> r.nextNull()
                    else -> r.skipValue()
                }
            }
            r.endObject()
            out.add(m)
        }
        r.endArray()
        out
    }

    // ---------- API Xtream ----------
    internal fun base(p: PlayList) = p.server.trimEnd(*charArrayOf())
    internal fun api(p: PlayList, action: String = ""): String =
        "${base(p)}/player_api.php?username=${enc(p.user)}&password=${enc(p.pass)}" +
            (if (action.isEmpty()) "" else "&action=$action")

    /**
     * URLEncoder uses form encoding, so a space becomes "+".
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Does nothing when the kind's categories are already in memory.
     */
    suspend fun load(kind: Kind) = withContext(Dispatchers.IO) {
        val p = ensureList()
        // An M3U parse fills every kind at once. Xtream tries the disk file first and fetches only
        // the requested kind when that fails.
        if (p.type == ListType.M3U) { if (cats[kind] == null) loadM3u(p) }
        else if (cats[kind] == null && !readCache(p, kind)) loadXtream(p, kind)
    }

    /** Primeira fase: só categorias (~leve). Segunda fase: itens completos. */
    internal fun loadXtream(p: PlayList, kind: Kind) {
        // Each kind maps to its own pair of actions: one for the category list and one for the
        // item list.
        val catA = when (kind) { Kind.LIVE -> "get_live_categories"; Kind.VOD -> "get_vod_categories"; Kind.SERIES -> "get_series_categories" }
        val itemA = when (kind) { Kind.LIVE -> "get_live_streams"; Kind.VOD -> "get_vod_streams"; Kind.SERIES -> "get_series" }
        // Categories are stored before the item request starts, so cats[kind] is set even if the
        // second download fails.
        val cs = jsonRows(api(p, catA), setOf("category_id", "category_name"))
            .map { Category(it["category_id"] ?: "", it["category_name"] ?: "") }
        cats[kind] = cs
        // The full item list for the kind comes in one response, parsed with the shared key set.
        val rows = jsonRows(api(p, itemA), ITEM_KEYS)
        items[kind] = toItems(p, kind, rows)
    }

    /**
     * These are all the fields toItems reads across the three kinds. jsonRows drops every other
     * field.
     */
    internal val ITEM_KEYS = setOf(
        "stream_id", "series_id", "name", "stream_icon", "cover", "category_id",
        "num", "container_extension", "added", "last_modified", "rating", "")

    internal fun toItems(p: PlayList, kind: Kind, rows: List<Map<String, String>>): List<Item> {
        val host = base(p); val u = p.user; val pw = p.pass
        return rows.mapIndexed { idx, m ->
            when (kind) {
                // Live items take their number from "num" and fall back to their 1-based row
                // position when it is missing or not an integer.
                Kind.LIVE -> Item(m["stream_id"] ?: "", m["name"] ?: "", m["stream_icon"]?.ifBlank { null},
                    m["category_id"] ?: "", kind,
                    "$host/live/$u/$pw/${m["stream_id"] ?: ""}.${Store.liveFormat}", (m["num"]?.toIntOrNull() ?: (idx + 1)))
                Kind.VOD -> Item(m["stream_id"] ?: "", m["name"] ?: "", m["stream_icon"]?.ifBlank { null},
                    m["category_id"] ?: "", kind,
                    "$host/movie/$u/$pw/${m["stream_id"] ?: ""}.${(m["container_extension"] ?: "").ifBlank { "" }}",
                    idx + 1, (m["added"] ?: "").toLongOrNull() ?: 0L, (m["rating"] ?: "").toFloatOrNull() ?: 0f)
                // Series carry no URL. Their id comes from series_id, and the added value comes
                // from last_modified.
                Kind.SERIES -> Item(m["series_id"] ?: "", m["name"] ?: "", m["cover"]?.ifBlank { null},
                    m["category_id"] ?: "", kind, null, idx + 1, (m["last_modified"] ?: "").toLongOrNull() ?: 0L, (m["rating"] ?: "").toFloatOrNull() ?: 0f)
            }
        }
    }

    // ---------- M3U (stream) ----------
    private val epRegex = Regex("^(.*?)[\\s._-]*\\b[Ss](\\d{1,3})[\\s._-]*[Ee](\\d{1,4})[\\s._:-]*(.*)$")

    /**
     * The local items map shadows the object's items field. this.items is used at the end to
     * publish the results.
     */
    internal fun loadM3u(p: PlayList) {
        // Both maps start with a list for every Kind, which the later `!!` lookups depend on.
        val items = mapOf(Kind.LIVE to ArrayList<Item>(), Kind.VOD to ArrayList(), Kind.SERIES to ArrayList())
        val catSet = mutableMapOf<Kind, MutableList<Category>>(Kind.LIVE to ArrayList(), Kind.VOD to ArrayList(), Kind.SERIES to ArrayList())
        // Matches key="value" pairs such as tvg-logo="x.png" inside #EXTINF lines.
        val attrRe = Regex("([\\w-]+)=\"([^\"]*)\"")
        // The name, logo, group and counter refs and both collections have the same shapes as
        // streamLambda's parameters. The group starts as "Sem categoria".
        stream(p.url, RepoStreamLambda(attrRe, Ref.ObjectRef(), Ref.ObjectRef(),
            Ref.ObjectRef<String>().apply { element = "Sem categoria" }, Ref.IntRef(), items, catSet))
        // temporadas/episódios dos itens de série, agrupados numa linha por série (categoria+nome)
        data class ParsedEp(val kid: Item, val season: String, val ep: Int, val title: String)
        // For example, "Show S01E02 Pilot" in category 5 gives season "1", episode 2, title
        // "Pilot" and grouping key "5\nShow". A name with no match becomes season "1", episode 1
        // under its full name.
        val byShow = items[Kind.SERIES]!!.map { kid ->
            val m = epRegex.find(kid.name)
            val base = m?.groupValues?.get(1) ?: kid.name
            // An empty captured prefix falls back to the whole item name, so the show name is
            // never blank.
            val clean = base.trim().trimEnd(*charArrayOf()).trim().ifBlank { kid.name }
            // Season numbers are normalized through toIntOrNull, so "01" and "1" land in the same
            // season.
            ParsedEp(kid, m?.groupValues?.get(2)?.toIntOrNull()?.toString() ?: "1",
                m?.groupValues?.get(3)?.toIntOrNull() ?: 1, m?.groupValues?.get(4)?.trim()?.trimStart(*charArrayOf())?.trim() ?: "") to "${kid.catId}\n${clean}"
        }.groupBy({ it.second }, { it.first })
        val seriesItems = ArrayList<Item>()
        val epMap = HashMap<String, List<Episode>>()
        // Each group becomes one series Item. It takes the logo and number of its first parsed
        // episode.
        for ((key, list) in byShow) {
            val (catId, show) = key.split("\n", limit = 2)
            // The series id is the hex hash of the category-plus-name key, so the same show in two
            // categories gets two series.
            val sid = Integer.toHexString(key.hashCode())
            val first = list.first().kid
            seriesItems.add(Item(sid, show, first.logo, catId, Kind.SERIES, null, first.num))
            // Episodes keep the original item's id, url and logo. A blank title becomes "Episódio
            // N".
            epMap[sid] = list.map { t -> Episode(t.kid.id, t.title.ifBlank { "Episódio ${t.ep}" }, t.season, t.ep, t.kid.url!!, t.kid.logo) }
                .sortedWith(compareBy({ it.season.toIntOrNull() ?: 0 }, { it.num }))
        }
        // The raw per-episode SERIES entries are replaced by the grouped series items.
        items[Kind.SERIES]!!.let { it.clear(); it.addAll(seriesItems) }
        // m3uEps is cleared first, so series from an earlier parse do not remain.
        m3uEps.clear(); m3uEps.putAll(epMap)
        // Every kind is published. distinct() drops the repeated categories that each line added.
        for (k in Kind.values()) {
            cats[k] = catSet[k]!!.distinct()
            // This assignment writes the object field, which marks every kind as fully loaded.
            this.items[k] = items[k]!!
        }
    }

    // ---------- consultas sob demanda ----------
    suspend fun shortEpg(streamId: String): List<Epg> = withContext(Dispatchers.IO) {
        // Only Xtream lists have this endpoint. Other list types get an empty list.
        val p = ensureList(); if (p.type != ListType.XTREAM) return@withContext emptyList()
        try {
            // Any network, HTTP-status or JSON error is caught below and returns an empty list.
            val json = JSONObject(get("${api(p)}&action=get_short_epg&stream_id=$streamId"))
            val arr = json.optJSONArray("epg_listings") ?: return@withContext emptyList()
            val out = ArrayList<Epg>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val t = o.optString("title") // um título mal codificado fica como veio, sem esvaziar a lista
                // The API timestamps are in seconds. A missing timestamp reads as 0, which becomes
                // the epoch.
                out.add(Epg(runCatching { java.net.URLDecoder.decode(t, "UTF-8") }.getOrDefault(t),
                    Date(o.optLong("start_timestamp") * 1000), Date(o.optLong("stop_timestamp") * 1000)))
            }
            out
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * Xtream lists with no memory or disk data get an empty list here. load is what fetches them
     * from the network.
     */
    suspend fun categories(kind: Kind): List<Category> = withContext(Dispatchers.IO) {
        val p = ensureList()
        // Memory wins. The disk file and the M3U parse run only on a miss.
        cats[kind]?.let { return@withContext it }
        // readCache runs first for both list types. Only M3U falls back to a full parse when it
        // fails.
        if (!readCache(p, kind) && p.type == ListType.M3U) loadM3u(p)
        cats[kind] ?: emptyList()
    }

    /**
     * Tries sources from cheapest to most expensive: the full in-memory list, then the
     * per-category memo, then the disk file or an M3U parse, and finally a per-category Xtream
     * request.
     */
    suspend fun byCategory(kind: Kind, catId: String): List<Item> = withContext(Dispatchers.IO) {
        val p = ensureList()
        // When the whole kind is loaded, the category is filtered from it and no request is made.
        items[kind]?.let { return@withContext it.filter { it.catId == catId } }
        val key = "${kind.name}:$catId"
        perCat[key]?.let { return@withContext it }
        // A successful disk read or M3U parse fills items[kind], so the next check answers from
        // memory.
        if (!readCache(p, kind) && p.type == ListType.M3U) loadM3u(p)
        items[kind]?.let { return@withContext it.filter { it.catId == catId } }
        // The per-category request needs no full download. Its result goes only into perCat, never
        // into items.
        if (p.type == ListType.XTREAM) {
            val action = when (kind) { Kind.LIVE -> "get_live_streams"; Kind.VOD -> "get_vod_streams"; Kind.SERIES -> "get_series" }
            // category_id is added as one more query parameter on the same streams action used for
            // full loads.
            val list = toItems(p, kind, jsonRows(api(p, action) + "&category_id=$catId", ITEM_KEYS))
            perCat[key] = list
            return@withContext list
        }
        emptyList()
    }
}

/** Leitor das linhas M3U: #EXTINF guarda nome, logo e grupo; a linha seguinte (a URL) vira um Item. */
internal fun streamLambda(
    attrRe: Regex, name: Ref.ObjectRef<String?>, logo: Ref.ObjectRef<String?>, group: Ref.ObjectRef<String>, n: Ref.IntRef,
    items: Map<Kind, MutableList<Item>>, catSet: MutableMap<Kind, MutableList<Category>>, ins: InputStream,
): Any = BufferedReader(InputStreamReader(ins, Charsets.UTF_8), 8192).useLines { seq ->
    seq.forEach { raw ->
        val line = raw.trim()
        // #EXTINF matching ignores case. The logo, group and name it sets stay in the refs until
        // the next #EXTINF, so they apply to the URL line that follows.
        if (line.startsWith("#EXTINF", true)) {
            // Attribute names are lowercased, so TVG-LOGO and tvg-logo are read the same way.
            val attrs = attrRe.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            logo.element = attrs["tvg-logo"]?.takeIf { it.isNotBlank() }
            // A missing or blank group-title falls back to "Sem categoria".
            group.element = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "Sem categoria"
            // The display name is the text after the last comma. A name that itself contains a
            // comma keeps only its last part.
            name.element = line.substringAfterLast(',').trim()
        } else if (line.isNotEmpty() && !line.startsWith("#")) {
            // The kind is inferred from the URL path alone: /movie/ means VOD, /series/ means
            // SERIES, and anything else is LIVE.
            val kind = when {
                line.contains("/movie/") -> Kind.VOD
                line.contains("/series/") -> Kind.SERIES
                else -> Kind.LIVE
            }
            // The counter runs across all kinds. It gives each item its number and the fallback
            // name "Item N".
            n.element++
            val g = group.element
            // Both the category id and its name are the group title. Repeats are added on every
            // line and removed by loadM3u.
            catSet[kind]!!.add(Category(g, g))
            // The item id is the hex hash of the URL line, so identical URLs share an id.
            items[kind]!!.add(Item(Integer.toHexString(line.hashCode()), name.element.orEmpty().ifBlank { "Item ${n.element}" },
                logo.element, g, kind, line, n.element))
        }
    }
}
