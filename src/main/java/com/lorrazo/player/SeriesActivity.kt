/*
 * Shows one series' episodes grouped by season, with a season list and an episode list that are
 * stacked in portrait and placed side by side otherwise. Both lists start empty. A coroutine then
 * loads the episodes through Repo.episodes, keeps them in all, selects the first season and fills
 * both adapters, and the status line reports counts, an empty series or the failure message. The
 * season field is state shared by the two lists: season rows highlight the row equal to it, and a
 * season click rewrites it and refilters all for the episode list. Episode rows read saved
 * progress from Store under "EP:" plus the episode id, the same key passed to play.
 */
package com.lorrazo.player

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.launch

class SeriesActivity : Base() {
    private lateinit var seasonAdapter: ListAdapter<String>
    private lateinit var epAdapter: ListAdapter<Episode>
    private lateinit var status: TextView
    /**
     * Every loaded episode of the series, so a season click filters this list in memory instead of
     * fetching again.
     */
    private var all: List<Episode> = emptyList()
    /**
     * Stays empty until a non-empty load succeeds, so no season row is highlighted before then.
     */
    private var season: String = ""

    // Ao abrir o player e voltar, o progresso salvo aparece na hora
    override fun onResume() {
        super.onResume()
        // Rebinding every row makes each visible episode read Store.progressOf again.
        if (::epAdapter.isInitialized) epAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRoot()
        val name = intent.getStringExtra("name") ?: ""
        root.addView(header(name))

        status = text("Carregando episódios...", 15f, C.MUTED, gravity = Gravity.CENTER)
        root.addView(status, lp(-1, -2).apply { topMargin = dp(8) })

        val body = if (portrait) col() else row().apply { gravity = Gravity.TOP }

        val seasonList = RecyclerView(this).apply {
            // A horizontal strip of season chips above the episodes in portrait, and a vertical
            // column beside them otherwise.
            layoutManager = LinearLayoutManager(this@SeriesActivity, if (portrait) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, false)
        }
        // On a click, the whole season list is refreshed so that the old and new selected rows
        // both rebind their colours, and then the episodes are replaced by the subset whose season
        // matches.
        seasonAdapter = ListAdapter(
            emptyList(),
            create = { text("", 16f, bold = true).apply {
                isFocusable = true; isClickable = true
                background = focusBg(12)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                // In portrait, rows wrap their content so they line up in a strip. In landscape
                // they fill the 220dp column width.
                layoutParams = RecyclerView.LayoutParams(if (portrait) -2 else -1, -2).apply {
                    if (portrait) setMargins(0, 0, dp(8), 0) else setMargins(0, dp(4), 0, dp(4))
                }
            } },
            bind = { v, s, _ ->
                val sel = s == season
                (v as TextView).text = "Temporada $s"
                v.setTextColor(if (sel) C.BG else C.TEXT)
                v.background = if (sel) focusBg(12, C.GOLD) else focusBg(12)
            },
            click = { s, _ ->
                season = s
                seasonAdapter.notifyDataSetChanged()
                epAdapter.update(all.filter { it.season == season })
            }
        )
        seasonList.adapter = seasonAdapter
        body.addView(seasonList, if (portrait) lp(-1, -2) else lp(dp(220), -1))

        val epList = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@SeriesActivity)
        }
        epAdapter = ListAdapter(
            emptyList(),
            create = {
                row().apply {
                    isFocusable = true; isClickable = true
                    background = focusBg(14)
                    setPadding(dp(10), dp(10), dp(14), dp(10))
                    focusZoom(this, 1.02f)
                    gravity = Gravity.TOP
                    layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(0, dp(5), 0, dp(5)) }
                    addView(ImageView(this@SeriesActivity).apply {
                        // Ids 1 to 4 set in this row are what bind looks up with findViewById, so
                        // they must stay distinct within a row.
                        id = 1; scaleType = ImageView.ScaleType.CENTER_CROP
                        clipToOutline = true; background = rounded(C.CARD2, 10)
                    }, lp(if (portrait) dp(120) else dp(176), if (portrait) dp(68) else dp(99)))
                    addView(col().apply {
                        addView(text("", 16f, bold = true).apply { id = 2; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                        addView(text("", 13f, C.MUTED).apply {
                            id = 3; maxLines = 3; setLineSpacing(0f, 1.1f)
                        }, lp(-1, -2).apply { topMargin = dp(4) })
                        // The maximum of 100 pairs with bind, which multiplies the stored fraction
                        // by 100 and truncates it: 0.457 becomes 45. Any fraction below 0.01
                        // becomes 0, which hides the bar.
                        val bar = ProgressBar(this@SeriesActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                            id = 4; max = 100; progressTintList = ColorStateList.valueOf(C.GOLD)
                        }
                        addView(bar, lp(-1, dp(4)).apply { topMargin = dp(6) })
                    }, lp(0, -2, 1f).apply { leftMargin = dp(14) })
                }
            },
            bind = { v, e, _ ->
                val img = v.findViewById<ImageView>(1)
                val request = ImageRequest.Builder(img.context).data(e.image).target(img).apply {
                    // The logo is shown while the image loads and again if the load fails.
                    error(R.drawable.logo)
                    placeholder(R.drawable.logo)
                }.build()
                Coil.imageLoader(img.context).enqueue(request)
                v.findViewById<TextView>(2).text =
                    "${e.num}. ${e.title}" + if (e.duration.isNotBlank()) "  ·  ${e.duration}" else ""
                v.findViewById<TextView>(3).text = e.plot
                val p = (Store.progressOf("EP:${e.id}") * 100).toInt()
                val bar = v.findViewById<ProgressBar>(4)
                bar.progress = p; bar.visibility = if (p > 0) View.VISIBLE else View.GONE
            },
            click = { e, _ -> play(e.url, "$name · T${e.season} E${e.num}", key = "EP:${e.id}") }
        )
        epList.adapter = epAdapter
        // The episode list takes all the remaining height in portrait, or all the remaining width
        // beside the season column.
        body.addView(epList, if (portrait) lp(-1, 0, 1f).apply { topMargin = dp(10) }
                             else lp(0, -1, 1f).apply { leftMargin = dp(16) })

        root.addView(body, lp(-1, 0, 1f).apply { topMargin = dp(8) })

        lifecycleScope.launch {
            // A missing id extra makes the non-null assertion throw. runCatching turns that into
            // the failure branch, like any error from Repo.
            runCatching { Repo.episodes(intent.getStringExtra("id")!!) }
                .onSuccess { list ->
                    all = list
                    // With no episodes, both adapters stay empty and season stays blank.
                    if (list.isEmpty()) {
                        status.text = "Esta série ainda não tem episódios na lista"
                    } else {
                        // distinct keeps the order of first appearance, so the selected season is
                        // that of the first listed episode. Seasons "2","2","1" give ["2","1"],
                        // and "2" is selected.
                        val seasons = list.map { it.season }.distinct()
                        season = seasons.first()
                        seasonAdapter.update(seasons)
                        epAdapter.update(list.filter { it.season == season })
                        // For example, 12 episodes across two seasons gives "12 episódios · 2
                        // temporada(s)".
                        status.text = "${list.size} episódios · ${seasons.size} temporada(s)"
                    }
                }
                .onFailure { status.text = "Não foi possível carregar: ${it.message}"; status.setTextColor(C.RED) }
        }
    }
}
