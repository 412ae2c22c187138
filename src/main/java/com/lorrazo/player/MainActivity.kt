package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Início: abas Canais / Filmes / Séries, categorias, itens, prévia ao vivo, busca e ordenação. */
class MainActivity : Base() {
    private var kind = Kind.LIVE
    private var cat: Category? = null
    private var raw = listOf<Item>()
    private var shown = listOf<Item>()
    private lateinit var tabs: LinearLayout
    private lateinit var sortBtn: TextView
    private lateinit var search: EditText
    private lateinit var status: TextView
    private lateinit var content: LinearLayout
    private lateinit var catAdapter: ListAdapter<Category>
    private lateinit var itemAdapter: ListAdapter<Item>
    private lateinit var preview: LivePreview
    private var catJob: Job? = null
    private var itemJob: Job? = null
    private val sorts = listOf("default" to "padrão", "name" to "A–Z", "added" to "mais recentes", "rating" to "melhor avaliados")

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Sem lista: ativação. Lista ainda não baixada: download. Só depois o início.
        val next = if (Store.lists.isEmpty()) PlaylistActivity::class.java
            else if (!Repo.cachedAll()) LoadingActivity::class.java else null
        if (next != null) { startActivity(Intent(this, next)); finish(); return }
        setupRoot()

        val top = row().apply { gravity = Gravity.CENTER_VERTICAL }
        tabs = row()
        top.addView(tabs)
        search = EditText(this).apply {
            hint = "Buscar por nome"; setTextColor(C.TEXT); setHintTextColor(C.MUTED); isSingleLine = true
            background = focusBg(12, C.CARD2); setPadding(dp(14), dp(10), dp(14), dp(10)); visibility = View.GONE
            doAfterTextChanged { refresh() }
        }
        top.addView(iconButton("Buscar", R.drawable.ic_search) {
            search.visibility = if (search.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (search.visibility == View.VISIBLE) search.requestFocus() else search.setText("")
        }, lp(-2, -2).apply { leftMargin = dp(16) })
        top.addView(iconButton("Listas", R.drawable.ic_list) { startActivity(Intent(this, PlaylistActivity::class.java)) },
            lp(-2, -2).apply { leftMargin = dp(8) })
        top.addView(iconButton("Configurações", R.drawable.ic_settings) { startActivity(Intent(this, SettingsActivity::class.java)) },
            lp(-2, -2).apply { leftMargin = dp(8) })
        sortBtn = button("") {
            Store.sort = sorts[(sorts.indexOfFirst { it.first == Store.sort } + 1) % sorts.size].first
            sortLabel(); shown = sorted(raw); itemAdapter.update(shown)
        }
        sortLabel()
        top.addView(sortBtn, lp(-2, -2).apply { leftMargin = dp(8) })
        root.addView(HorizontalScrollView(this).apply { addView(top) })
        root.addView(search, lp(-1, -2).apply { topMargin = dp(10) })
        status = text("", 13f, C.MUTED)
        root.addView(status, lp(-1, -2).apply { topMargin = dp(8) })

        val body = if (portrait) col() else row()
        val cats = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MainActivity,
                if (portrait) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, false)
        }
        catAdapter = ListAdapter(emptyList(),
            create = { text("", 15f, bold = true).apply {
                isFocusable = true; isClickable = true; maxLines = 2
                setPadding(dp(14), dp(10), dp(14), dp(10))
                layoutParams = RecyclerView.LayoutParams(if (portrait) -2 else -1, -2).apply { setMargins(0, dp(3), dp(8), dp(3)) }
            } },
            bind = { v, c, _ ->
                val sel = c == cat
                (v as TextView).text = c.name
                v.setTextColor(if (sel) C.BG else C.TEXT)
                v.background = if (sel) focusBg(12, C.GOLD) else focusBg(12)
            },
            click = { c, _ -> showCategory(c) })
        cats.adapter = catAdapter
        body.addView(cats, if (portrait) lp(-1, -2) else lp(dp(if (tv) 260 else 210), -1))
        content = if (portrait) col() else row()
        body.addView(content, if (portrait) lp(-1, 0, 1f).apply { topMargin = dp(8) } else lp(0, -1, 1f).apply { leftMargin = dp(12) })
        root.addView(body, lp(-1, 0, 1f).apply { topMargin = dp(8) })
        root.addView(footer(), lp(-1, -2).apply { topMargin = dp(8) })

        preview = LivePreview(this, ::fullscreen) { Store.toggleFav(it.key) }
        // Lista Xtream sem validade conhecida: consulta em segundo plano (o rodapé mostra).
        Store.active?.takeIf { it.type == ListType.XTREAM && Store.expiry == null }?.let { pl ->
            lifecycleScope.launch { runCatching { Repo.checkXtream(pl) }.onSuccess { Store.expiry = it } }
        }
        showKind(Kind.LIVE)
    }

    private fun sortLabel() { sortBtn.text = "Ordenar: " + (sorts.find { it.first == Store.sort } ?: sorts[0]).second }

    private fun sorted(l: List<Item>) = when (Store.sort) {
        "name" -> l.sortedBy { it.name.lowercase() }
        "added" -> l.sortedByDescending { it.added }
        "rating" -> l.sortedByDescending { it.rating }
        else -> l
    }

    private fun showKind(k: Kind) {
        kind = k; cat = null
        tabs.removeAllViews()
        listOf(Triple("Canais", R.drawable.ic_live, Kind.LIVE), Triple("Filmes", R.drawable.ic_movie, Kind.VOD),
            Triple("Séries", R.drawable.ic_series, Kind.SERIES)).forEachIndexed { i, (label, res, t) ->
            tabs.addView(iconButton(label, res, primary = t == k) { showKind(t) }, lp(-2, -2).apply { if (i > 0) leftMargin = dp(8) })
        }
        val list = RecyclerView(this).apply {
            layoutManager = if (k == Kind.LIVE) LinearLayoutManager(context)
                else GridLayoutManager(context, if (portrait) 3 else if (tv) 6 else 5)
        }
        itemAdapter = ListAdapter(emptyList(), create = { if (k == Kind.LIVE) channelRow() else posterTile() },
            bind = { v, it, _ ->
                v.findViewById<ImageView>(1).load(it.logo) { placeholder(R.drawable.logo); error(R.drawable.logo) }
                v.findViewById<TextView>(2).text = if (k == Kind.LIVE) "${it.num}  ${it.name}" else it.name
            },
            click = { it, _ -> open(it) })
        list.adapter = itemAdapter
        content.removeAllViews()
        if (k == Kind.LIVE) {
            if (portrait) content.addView(preview.view, lp(-1, -2).apply { bottomMargin = dp(8) })
            content.addView(list, if (portrait) lp(-1, 0, 1f) else lp(0, -1, 1f))
            if (!portrait) content.addView(preview.view, lp(0, -2, 1.3f).apply { leftMargin = dp(16) })
            preview.view.post { preview.sizeTo(preview.view.width) }
        } else { preview.pause(); content.addView(list, lp(-1, -1)) }
        catJob?.cancel(); itemJob?.cancel()
        catJob = lifecycleScope.launch {
            status.text = "Carregando..."
            val server = runCatching { Repo.categories(k) }.getOrElse { emptyList() }
            val special = listOf(Category(FAV, "Favoritos"), Category(RECENT, "Vistos recentemente")) +
                (if (k == Kind.VOD) listOf(Category(RESUME, "Continuar assistindo")) else emptyList())
            catAdapter.update(special + server)
            cat = server.firstOrNull() ?: special[0]; refresh()
        }
    }

    private fun channelRow() = row().apply {
        isFocusable = true; isClickable = true; background = focusBg(12); gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(8), dp(12), dp(8))
        layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(0, dp(3), 0, dp(3)) }
        addView(ImageView(context).apply { id = 1; scaleType = ImageView.ScaleType.FIT_CENTER }, lp(dp(44), dp(32)))
        addView(text("", 15f).apply { id = 2; maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            lp(0, -2, 1f).apply { leftMargin = dp(12) })
    }

    private fun posterTile() = col(6).apply {
        isFocusable = true; isClickable = true; background = focusBg(12)
        focusZoom(this, 1.05f)
        layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
        addView(ImageView(context).apply {
            id = 1; scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true; background = rounded(C.CARD2, 10)
        }, lp(-1, dp(if (tv) 210 else 170)))
        addView(text("", 13f, gravity = Gravity.CENTER).apply { id = 2; maxLines = 2 }, lp(-1, -2).apply { topMargin = dp(6) })
    }

    private suspend fun all(): List<Item> { Repo.load(kind); return Repo.items[kind] ?: emptyList() }
    /** Os itens da aba com estas chaves, na ordem das chaves. */
    private suspend fun byKeys(keys: List<String>) = all().associateBy { it.key }.let { m -> keys.mapNotNull { m[it] } }

    private fun showCategory(c: Category) {
        cat = c; catAdapter.notifyDataSetChanged()
        show(c.name, "Nada em ${c.name}") {
            when (c.id) {
                FAV -> all().filter { it.key in Store.favorites }
                RECENT -> byKeys(Store.recent)
                RESUME -> byKeys(Store.resumeKeys())
                else -> Repo.byCategory(kind, c.id)
            }
        }
    }

    /** Com texto na busca filtra os itens da aba pelo nome; sem texto volta à categoria. */
    private fun refresh() {
        val q = search.text.toString().trim()
        if (q.isEmpty()) cat?.let { showCategory(it) }
        else show("Busca “$q”", "Nada encontrado para “$q”") { all().filter { it.name.contains(q, ignoreCase = true) } }
    }

    private fun show(label: String, empty: String, get: suspend () -> List<Item>) {
        itemJob?.cancel()
        itemJob = lifecycleScope.launch {
            status.text = "Carregando..."
            runCatching { get() }.onSuccess { l ->
                raw = l; shown = sorted(l); itemAdapter.update(shown)
                status.text = if (l.isEmpty()) empty else "$label · ${l.size}"
            }.onFailure { if (isActive) status.text = "Não foi possível carregar: ${it.message}" }
        }
    }

    private fun open(it: Item) {
        if (kind == Kind.LIVE) {
            // O canal que já toca na prévia vai para a tela cheia.
            if (preview.current?.key == it.key) fullscreen(it) else { preview.play(it); Store.pushRecent(it.key) }
        } else {
            Store.pushRecent(it.key)
            startActivity(Intent(this, DetailActivity::class.java).putExtra("kind", it.kind.name).putExtra("id", it.id)
                .putExtra("name", it.name).putExtra("url", it.url).putExtra("logo", it.logo))
        }
    }

    private fun fullscreen(it: Item) {
        val i = shown.indexOf(it)
        Repo.zapList = if (i >= 0) shown else listOf(it)
        play(it.url!!, it.name, key = it.key, zap = maxOf(i, 0))
    }

    override fun onResume() {
        super.onResume()
        // Volta do player ou da ficha: favoritos, recentes e progresso podem ter mudado.
        if (::preview.isInitialized) { if (kind == Kind.LIVE) preview.resume(); if (cat != null) refresh() }
    }

    // LoadingActivity volta para esta instância (CLEAR_TOP) depois de trocar ou atualizar a lista.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); if (::preview.isInitialized) showKind(kind) }

    override fun onPause() { super.onPause(); if (::preview.isInitialized) preview.pause() }
    override fun onDestroy() { super.onDestroy(); if (::preview.isInitialized) preview.release() }

    companion object { const val FAV = "*fav"; const val RECENT = "*recent"; const val RESUME = "*resume" }
}
