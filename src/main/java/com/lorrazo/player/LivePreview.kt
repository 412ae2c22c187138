/*
 * Embeds a live channel preview: a rounded black frame holding a controller-less PlayerView, a
 * hint text and a buffering spinner, above the channel name, logo, a short EPG and a button row.
 * play() records the channel in current, builds the single ExoPlayer on first use, starts the
 * stream and launches a coroutine that fills the EPG lines. The player listener toggles hint,
 * spinner and video as playback state changes, and retries an unreachable .m3u8 stream once as
 * .ts. The frame has zero height until sizeTo is called, and release drops the player so a later
 * play builds a fresh one.
 */
package com.lorrazo.player

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Preview de TV ao vivo embutido: video 16:9 sobre um card escuro arredondado,
 * titulo com logo, EPG curto e botoes "Tela cheia" / "Favoritar". Tocar no video
 * ou em "Tela cheia" chama onFullscreen com o canal atual.
 */
class LivePreview(
    private val host: Base,
    private val onFullscreen: (Item) -> Unit,
    private val onFav: (Item) -> Unit,
) {
    /**
     * Outer column that callers place in their layout; every other view here is nested inside it.
     */
    val view = host.col()
    private val frame = FrameLayout(host).apply {
        background = host.rounded(0xFF000000.toInt(), 16); clipToOutline = true
    }
    /**
     * Kept INVISIBLE until the player reports STATE_READY, so the hint or spinner is what shows
     * while a stream loads.
     */
    private val pv = PlayerView(host).apply {
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShutterBackgroundColor(0xFF000000.toInt())
        visibility = View.INVISIBLE
    }
    private val hint = host.text("Escolha um canal para assistir aqui", 15f, C.MUTED, gravity = Gravity.CENTER)
    private val loading = ProgressBar(host).apply {
        indeterminateTintList = ColorStateList.valueOf(C.GOLD); visibility = View.GONE
    }
    /**
     * Null until the first play and again after release; ensurePlayer creates it on demand.
     */
    private var player: ExoPlayer? = null
    var current: Item? = null
        private set

    private val logo = ImageView(host).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val name = host.text("", 18f, bold = true).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    private val now = host.text("", 14f, C.TEXT).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val nowBar = ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal)
        .apply { max = 100; progressTintList = ColorStateList.valueOf(C.GOLD); visibility = View.GONE }
    private val next = host.text("", 13f, C.MUTED).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    /**
     * Assigned in init because its click handler calls refreshFav; its parent is the whole button
     * row, which setInfoVisible toggles.
     */
    private val favBtn: LinearLayout
    private var epgJob: Job? = null

    init {
        frame.addView(pv, FrameLayout.LayoutParams(-1, -1))
        frame.addView(hint, FrameLayout.LayoutParams(-1, -1))
        frame.addView(loading, FrameLayout.LayoutParams(host.dp(44), host.dp(44), Gravity.CENTER))
        // tocar no proprio video = promover ao fullscreen
        frame.setOnClickListener { current?.let(onFullscreen) }
        // altura definida depois por sizeTo
        view.addView(frame, lp(-1, 0).apply { height = 0 })
        val meta = host.row().apply { gravity = Gravity.CENTER_VERTICAL }
        meta.addView(logo, lp(host.dp(48), host.dp(36)))
        meta.addView(name, lp(0, -2, 1f).apply { leftMargin = host.dp(12) })
        view.addView(meta, lp(-1, -2).apply { topMargin = host.dp(12) })
        view.addView(now, lp(-1, -2).apply { topMargin = host.dp(8) })
        view.addView(nowBar, lp(-1, host.dp(4)).apply { topMargin = host.dp(6) })
        view.addView(next, lp(-1, -2).apply { topMargin = host.dp(6) })
        val bar = host.row()
        bar.addView(
            host.iconButton("Tela cheia", R.drawable.ic_live, 14f, primary = true) { current?.let(onFullscreen) },
            lp(0, -2, 1f)
        )
        favBtn = host.iconButton("Favoritar", R.drawable.ic_star, 14f) {
            current?.let { onFav(it); refreshFav() }
        }
        bar.addView(favBtn, lp(0, -2, 1f).apply { leftMargin = host.dp(10) })
        view.addView(bar, lp(-1, -2).apply { topMargin = host.dp(14) })
        // Info rows start hidden; nowBar is not in setInfoVisible's list and is shown only when
        // EPG data arrives.
        setInfoVisible(false)
    }

    /** A altura do video vira 16:9 da largura informada. */
    fun sizeTo(widthPx: Int) {
        (frame.layoutParams as LinearLayout.LayoutParams).height = widthPx * 9 / 16
        // Changing the existing layout params in place does not trigger a relayout by itself.
        // Example: width 1080 gives 1080 * 9 / 16 = 607 with integer division.
        frame.requestLayout()
    }

    private fun setInfoVisible(v: Boolean) {
        val state = if (v) View.VISIBLE else View.GONE
        // Hiding favBtn.parent hides the entire button row, including "Tela cheia", not just the
        // favorite button.
        listOf(name, logo, now, next, favBtn.parent as View).forEach { it.visibility = state }
    }

    private fun refreshFav() {
        // The label update assumes the icon button's text is child 1; if that child is not a
        // TextView the safe cast yields null and nothing changes.
        val fav = Store.favorites.contains(current?.key)
        (favBtn.getChildAt(1) as? TextView)?.text = if (fav) "Favorito" else "Favoritar"
    }

    private fun ensurePlayer(): ExoPlayer {
        // Reuses the existing player so repeated play calls only swap the media item.
        player?.let { return it }
        // Cross-protocol redirects let http and https streams redirect to each other; connect and
        // read time out after 15 s and 20 s.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 10) ViplusPlayer/1.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
        val p = ExoPlayer.Builder(host)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build()
        pv.player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // The spinner is visible only in STATE_BUFFERING; the hint is cleared and the
                // video revealed only at STATE_READY.
                loading.visibility = if (s == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (s == Player.STATE_READY) { hint.visibility = View.GONE; pv.visibility = View.VISIBLE }
            }
            override fun onPlayerError(e: PlaybackException) {
                // .m3u8 inacessivel -> tenta o .ts equivalente
                val url = current?.url ?: return
                // The .ts retry happens only while the loaded URI still ends in .m3u8, so a
                // failing .ts falls through to the error message instead of looping. Example:
                // .../canal.m3u8 is retried as .../canal.ts.
                if (url.endsWith(".m3u8")) {
                    val cur = p.currentMediaItem?.localConfiguration?.uri?.toString()
                    if (cur?.endsWith(".m3u8") == true) {
                        p.setMediaItem(MediaItem.fromUri(url.removeSuffix(".m3u8") + ".ts")); p.prepare(); return
                    }
                }
                // Any other error, or a failed retry, hides video and spinner and shows the
                // unavailable message in the hint.
                loading.visibility = View.GONE; pv.visibility = View.INVISIBLE
                hint.text = "Canal indisponível no momento"; hint.visibility = View.VISIBLE
            }
        })
        player = p
        return p
    }

    fun play(item: Item) {
        current = item
        val p = ensurePlayer()
        // The video stays invisible until the listener sees READY, which avoids showing the
        // previous channel's last frame.
        hint.visibility = View.GONE; pv.visibility = View.INVISIBLE
        loading.visibility = View.VISIBLE
        // A null url throws here, before any info view is updated.
        p.setMediaItem(MediaItem.fromUri(item.url!!))
        p.prepare(); p.playWhenReady = true
        setInfoVisible(true)
        name.text = "${item.num}  ${item.name}"
        // The error drawable is shown if the logo fails to load.
        val req = ImageRequest.Builder(logo.context).data(item.logo).target(logo).apply { error(R.drawable.logo) }.build()
        Coil.imageLoader(logo.context).enqueue(req)
        refreshFav()
        // EPG curto: so o programa atual + proximo
        now.text = ""; next.text = ""; nowBar.visibility = View.GONE
        // Cancelling the previous job stops its results from landing on the new channel.
        epgJob?.cancel()
        epgJob = host.lifecycleScope.launch {
            // Any failure from Repo.shortEpg becomes an empty list and shows the "no schedule"
            // text.
            val list = runCatching { Repo.shortEpg(item.id) }.getOrElse { emptyList() }
            if (current != item) return@launch // canal trocado enquanto o EPG carregava
            if (list.isEmpty()) { now.text = "Sem programação disponível"; return@launch }
            val df = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
            val first = list[0]
            now.text = "Agora  ${df.format(first.start)}–${df.format(first.end)}  ·  ${first.title}"
            // Clamping span to at least 1 ms avoids division by zero. Example: 20:00–21:00 at
            // 20:15 gives 15 min * 100 / 60 min = 25; a time before the start goes negative and
            // coerceIn clamps it to 0.
            val span = maxOf(first.end.time - first.start.time, 1L)
            nowBar.progress = (((System.currentTimeMillis() - first.start.time) * 100) / span).toInt().coerceIn(0, 100)
            nowBar.visibility = View.VISIBLE
            // The next line is filled only when a second entry exists; otherwise it stays empty.
            list.getOrNull(1)?.let { n -> next.text = "A seguir  ${df.format(n.start)}  ·  ${n.title}" }
        }
    }

    fun pause() { player?.pause() }
    /**
     * Resumes only after a channel was chosen; after release the player is null, so nothing
     * happens until play runs again.
     */
    fun resume() { if (current != null) player?.play() }
    fun release() {
        // Detaching the PlayerView from the player and nulling player lets the next play build a
        // new player through ensurePlayer.
        epgJob?.cancel(); player?.release(); player = null; pv.player = null
    }
}
