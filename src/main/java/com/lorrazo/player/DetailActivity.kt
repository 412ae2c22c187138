/*
 * Shows a detail screen for one catalog title, using the kind, id, name, url and logo passed in
 * the launching intent. onCreate builds the whole layout in code and shows the catalog artwork
 * right away. It then starts load, which fetches the details in a coroutine and fills in the info
 * pills, plot, cast and artwork. The action buttons depend on the trailer field, the saved
 * position and the favorites, so buildActions rebuilds them after load, on every onResume and
 * after each favorite toggle.
 */
package com.lorrazo.player

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import coil.load
import kotlinx.coroutines.launch

/** Ficha intermediária: Assistir / Continuar / Favoritar / Trailer,
 *  com sinopse e elenco quando há informação. */
class DetailActivity : Base() {

    private lateinit var kind: Kind
    private lateinit var id: String
    private lateinit var name: String
    private var logo: String? = null
    private var url: String? = null
    private lateinit var backdrop: ImageView
    private lateinit var poster: ImageView
    private lateinit var plot: TextView
    private lateinit var cast: TextView
    private lateinit var actions: LinearLayout
    private lateinit var meta: LinearLayout
    /**
     * Stays empty until the details load succeeds, so the Trailer button only appears after that.
     */
    private var trailer: String = ""

    /**
     * Shared key for saved positions, favorites and play: kind SERIES with id "42" gives
     * "SERIES:42".
     */
    private val key get() = "${kind.name}:$id"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the kind or id extra is missing, !! throws NullPointerException. A kind string that
        // matches no Kind constant makes valueOf throw IllegalArgumentException.
        kind = Kind.valueOf(intent.getStringExtra("kind")!!)
        id = intent.getStringExtra("id")!!
        name = intent.getStringExtra("name") ?: ""
        url = intent.getStringExtra("url")
        logo = intent.getStringExtra("logo")

        val pad = if (tv) 48 else 16
        val root = FrameLayout(this).apply { setBackgroundColor(C.BG) }
        // fundo: artwork esmaecida à direita + escurecimento
        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.35f }
        // The backdrop is added before the gradient view, so the gradient draws on top of it. The
        // gradient fades from the solid background color at the left edge toward the right.
        root.addView(backdrop, FrameLayout.LayoutParams(-1, -1))
        root.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(C.BG, 0xCC0B0B0C.toInt(), 0x330B0B0C))
        }, FrameLayout.LayoutParams(-1, -1))

        val content = col().apply { setPadding(dp(pad), dp(if (tv) 24 else 12), dp(pad), dp(16)) }
        content.addView(row().apply {
            // In portrait the label is empty, so the back button shows only its icon.
            addView(iconButton(if (portrait) "" else "Voltar", R.drawable.ic_back, 15f) { finish() })
        })

        // bloco central: poster + informações (lado a lado fora do modo retrato)
        val row = (if (portrait) col().apply { gravity = Gravity.CENTER_HORIZONTAL }
                   else row().apply { gravity = Gravity.TOP })
            .apply {
                poster = ImageView(this@DetailActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                    background = rounded(C.CARD2, 16)
                }
                // The poster keeps a 2:3 shape: a 190 dp width gives a height of 285 dp.
                val pw = dp(if (portrait) 150 else if (tv) 230 else 190)
                addView(poster, lp(pw, (pw * 1.5f).toInt()))
            }

        val info = col().apply {
            addView(text(name, if (tv) 30f else 24f, bold = true,
                gravity = if (portrait) Gravity.CENTER else Gravity.START))
            meta = row().apply {
                gravity = if (portrait) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
            }
            addView(meta, lp(-1, -2).apply { topMargin = dp(10) })
            plot = text("Carregando informações...", 15f, color = C.TEXT).apply {
                setLineSpacing(0f, 1.2f); maxLines = if (tv) 6 else 8
            }
            addView(plot, lp(-1, -2).apply { topMargin = dp(14) })
            cast = text("", 13f, color = C.MUTED).apply { maxLines = 2 }
            addView(cast, lp(-1, -2).apply { topMargin = dp(10) })

            actions = row().apply {
                gravity = if (portrait) Gravity.CENTER else Gravity.START
            }
            addView(actions, lp(-1, -2).apply { topMargin = dp(20) })
        }
        // Beside the poster, width 0 with weight 1 lets the info column take the remaining width.
        // In portrait it stacks below the poster at full width.
        row.addView(info, if (portrait) lp(-1, -2).apply { topMargin = dp(16) }
                          else lp(0, -2, 1f).apply { leftMargin = dp(32) })
        // Height 0 with weight 1 makes the scroll area fill the space under the back button row.
        content.addView(ScrollView(this).apply { addView(row) },
            lp(-1, 0, 1f).apply { topMargin = dp(12) })

        root.addView(content, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)

        // artes imediatas (capa do catálogo) enquanto os detalhes carregam
        poster.load(logo) { error(R.drawable.logo) }; backdrop.load(logo)
        // Runs only after meta, plot, cast, poster and backdrop are assigned, because load writes
        // to all of them.
        load()
    }

    /**
     * The first call comes right after onCreate, usually before the details arrive, so the Trailer
     * button is still missing at that point.
     */
    override fun onResume() { super.onResume(); buildActions() } // reflete progresso salvo

    /**
     * Only the rating pill uses gold, which flips the colors so dark text sits on a gold fill.
     */
    private fun pill(t: String, gold: Boolean) = text(t, 13f, bold = true,
        color = if (gold) C.BG else C.TEXT).apply {
        background = rounded(if (gold) C.GOLD else C.CARD2, 999)
        setPadding(dp(12), dp(5), dp(12), dp(5))
    }

    private fun load() = lifecycleScope.launch {
        runCatching { Repo.details(kind, id) }.onSuccess { d ->
            meta.removeAllViews()
            // Pill order is rating, year, duration, genre, and blank fields are skipped. A rating
            // of "0.0" is hidden too. Genre keeps its first two comma parts: "Drama, Crime,
            // Thriller" becomes "Drama · Crime". Each pill after the first gets an 8 dp left
            // margin.
            listOfNotNull(
                d.rating.takeIf { it.isNotBlank() && it != "0.0" }?.let { "★ $it" to true },
                d.year.takeIf { it.isNotBlank() }?.let { it to false },
                d.duration.takeIf { it.isNotBlank() }?.let { it to false },
                d.genre.takeIf { it.isNotBlank() }?.let { g ->
                    g.split(",").take(2).joinToString(" · ") { it.trim() } to false
                }
            ).forEachIndexed { i, (t, gold) -> meta.addView(pill(t, gold), lp(-2, -2).apply { if (i > 0) leftMargin = dp(8) }) }

            plot.text = d.plot.ifBlank { "Sinopse não disponível." }
            // Direction and cast each take their own line. If both are blank, the text ends up
            // empty.
            cast.text = listOfNotNull(
                d.director.takeIf { it.isNotBlank() }?.let { "Direção: $it" },
                d.cast.takeIf { it.isNotBlank() }?.let { "Elenco: $it" }
            ).joinToString("\n")

            // Without a poster in the details, the catalog logo stays in place. The backdrop falls
            // back to the poster.
            d.poster?.let { poster.load(it) { error(R.drawable.logo) } }
            (d.backdrop ?: d.poster)?.let { backdrop.load(it) }
            trailer = d.trailer
            buildActions()
        }.onFailure {
            // The info pills stay empty, but the buttons are still built, so the title can be
            // played anyway.
            plot.text = "Informações não disponíveis para este título."
            buildActions()
        }
    }

    private fun buildActions() {
        // Returns early if the layout has not been built yet.
        if (!::actions.isInitialized) return
        actions.removeAllViews()
        val btns = mutableListOf<View>()

        // A series opens its episode list and never offers resume, even when a url was passed.
        if (kind == Kind.SERIES) {
            btns += iconButton("Ver episódios", R.drawable.ic_series, primary = true) {
                startActivity(Intent(this, SeriesActivity::class.java)
                    .putExtra("id", id).putExtra("name", name))
            }
        } else url?.let { u ->
            val pos = Store.posOf(key)
            // A saved position greater than zero gives two buttons: resume from that point, or
            // restart from the beginning.
            if (pos > 0) {
                btns += iconButton("Continuar de ${fmt(pos)}", R.drawable.ic_live, primary = true) {
                    play(u, name, key = key, resume = true)
                }
                btns += iconButton("Do início", R.drawable.ic_refresh) { play(u, name, key = key, resume = false) }
            } else btns += iconButton("Assistir", R.drawable.ic_live, primary = true) {
                play(u, name, key = key)
            }
        }
        if (trailer.isNotBlank()) btns += iconButton("Trailer", R.drawable.ic_movie) {
            // The trailer value is used as a YouTube video id in the watch URL.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$trailer"))) }
            catch (_: ActivityNotFoundException) { toast("Nenhum app para abrir o trailer") }
        }
        val fav = key in Store.favorites
        btns += iconButton(if (fav) "Favorito" else "Favoritar", R.drawable.ic_star) {
            // Rebuilds the row so the label flips between Favorito and Favoritar.
            Store.toggleFav(key); buildActions()
        }
        btns.forEachIndexed { i, v -> actions.addView(v, lp(-2, -2).apply { if (i > 0) leftMargin = dp(12) }) }
        // foca o primeiro botão
        actions.getChildAt(0)?.post { actions.getChildAt(0)?.requestFocus() }
    }

    /**
     * 3,725,000 ms gives s = 3725, shown as "1:02:05". 125,000 ms gives "2:05". Under an hour, the
     * minutes are shown without padding.
     */
    private fun fmt(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }
}
