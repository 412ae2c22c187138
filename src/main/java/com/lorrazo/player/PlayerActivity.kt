/*
 * Plays a stream URL from the launching intent, either in an in-app ExoPlayer screen or by handing
 * it to an external app chosen by Store.player. onCreate builds an overlay layout of player view,
 * info label, back button, quality badge and error text, then builds the player, wires its
 * listener and calls start. start loads each stream, used both at launch and by channel zapping.
 * The listener drives the HLS-to-TS fallback, the stall counter that can cap quality, and the
 * resolution badge. All delayed UI work and the periodic position saver run on one main-thread
 * handler, which onDestroy clears before the player is released.
 */
package com.lorrazo.player

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs

/**
 * The Media3 track selection, load control and renderer settings used in buildPlayer are marked
 * unstable, which is why the class opts in.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {
    private lateinit var view: PlayerView
    private lateinit var back: View
    private lateinit var error: TextView
    private lateinit var badge: TextView
    private lateinit var info: TextView
    /**
     * Kept so onStall can tighten the max video size after the player is built.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private var player: ExoPlayer? = null
    private var url = ""
    private var title = ""
    private var triedTs = false       // .m3u8 falho: tenta .ts
    private var wasReady = false      // já tocou: buffering depois disso conta como travada
    private var ask: AlertDialog? = null // pergunta de retomada: segura o play até a escolha
    /**
     * Counts buffering events after playback was ready, inside a window that starts at firstStall
     * and lasts 60 seconds.
     */
    private var stalls = 0
    private var firstStall = 0L
    /**
     * One-shot flag: once quality has been capped to 720p it is never reset for the life of the
     * activity.
     */
    private var autoCapped = false
    /**
     * Filled by buildPlayer and shown under the channel name by start, so buildPlayer must run
     * before the first start.
     */
    private var qualityNote = ""
    /**
     * Runs hideBadge, hideInfo and saver, so removing all its callbacks in onDestroy stops every
     * pending UI change and save.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideBadge = Runnable { badge.visibility = View.GONE }

    private var key: String? = null
    /**
     * Reposts itself every 10 seconds until the handler is cleared; it is only started when not
     * zapping.
     */
    private val saver = object : Runnable {
        override fun run() { savePos(); handler.postDelayed(this, 10000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // Missing extras become empty strings rather than null, so later string checks like
        // endsWith never see null.
        url = intent.getStringExtra("url") ?: ""
        title = intent.getStringExtra("title") ?: ""
        zap = intent.getIntExtra("zap", -1)
        key = intent.getStringExtra("key")

        // Player externo: delega e encerra
        if (Store.player != "interno") {
            // Any value other than "vlc" selects the second package.
            val pkg = if (Store.player == "vlc") "org.videolan.vlc" else "com.mxtech.videoplayer.ad"
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                    .setPackage(pkg).putExtra("title", title))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "Player externo não instalado. Usando o player Viplus.", Toast.LENGTH_LONG).show()
                // The setting is switched to the internal player and the activity recreated, so
                // onCreate runs again and takes the in-app path; return stops the rest of this
                // setup.
                Store.player = "interno"; recreate(); return
            }
            finish(); return
        }

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        view = PlayerView(this).apply {
            setShowSubtitleButton(true)
            setShowNextButton(false); setShowPreviousButton(false)
            controllerShowTimeoutMs = 4000
            // The back button follows the controller's visibility, and showing the controls also
            // re-shows the badge and the info label.
            setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
                back.visibility = v; if (v == View.VISIBLE) flashBadge()
                // The outer handler is named explicitly because inside PlayerView.apply a bare
                // handler would resolve to the view's own handler property; hiding info is posted
                // instead of done directly.
                if (v == View.VISIBLE) info.visibility = View.VISIBLE else this@PlayerActivity.handler.post(hideInfo)
            })
            keepScreenOn = true
            subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, Store.subSize * 0.75f)
        }
        // Children are added in order, so the info label, back button, badge and error text are
        // drawn above the video.
        root.addView(view, FrameLayout.LayoutParams(-1, -1))

        info = text("", 20f, bold = true).apply {
            background = rounded(0xCC0B0B0C.toInt(), 12)
            setPadding(dp(18), dp(10), dp(18), dp(10))
        }
        root.addView(info, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP)
            .apply { setMargins(dp(104), dp(24), 0, 0) })

        back = FrameLayout(this).apply {
            isFocusable = true; isClickable = true; background = focusBg(999, 0xCC0B0B0C.toInt())
            contentDescription = "Voltar"
            addView(icon(R.drawable.ic_back, C.TEXT, 28), FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
            setOnClickListener { finish() }
        }
        root.addView(back, FrameLayout.LayoutParams(dp(52), dp(52), Gravity.START or Gravity.TOP)
            .apply { setMargins(dp(40), dp(20), 0, 0) })

        badge = text("", 13f, C.TEXT, true).apply {
            background = rounded(0xCC0B0B0C.toInt(), 10)
            setPadding(dp(12), dp(6), dp(12), dp(6)); visibility = View.GONE
        }
        root.addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP)
            .apply { setMargins(0, dp(24), dp(40), 0) })

        error = text("", 17f, C.RED, false, Gravity.CENTER).apply {
            visibility = View.GONE
            background = rounded(0xE60B0B0C.toInt(), 14)
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }
        root.addView(error, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        setContentView(root)

        // Cross-protocol redirects are allowed so an http URL that redirects to https (or back)
        // still loads.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 10) ViplusPlayer/1.0").setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
        player = buildPlayer(http).also { p ->
            view.player = p
            p.addListener(object : Player.Listener {
                override fun onPlayerError(e: PlaybackException) {
                    // Fallback HLS → TS, uma vez por canal
                    if (!triedTs && url.endsWith(".m3u8")) {
                        // start resets wasReady and the stall count for the new URL, e.g.
                        // ".../live.m3u8" becomes ".../live.ts".
                        triedTs = true; start(url.removeSuffix(".m3u8") + ".ts", title)
                    } else {
                        error.text = "Não foi possível reproduzir agora.\nTente outro canal ou volte mais tarde."
                        error.visibility = View.VISIBLE
                    }
                }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) { error.visibility = View.GONE; wasReady = true }
                    // Buffering before the first READY is the initial load and is not counted as a
                    // stall.
                    if (state == Player.STATE_BUFFERING && wasReady) onStall() // buffering real
                }
                override fun onVideoSizeChanged(size: VideoSize) {
                    if (size.height <= 0) return
                    // Thresholds work on height only: 1080 gives "Full HD · 1080p", 720 gives "HD
                    // · 720p", 576 gives "SD · 576p".
                    val q = when { size.height >= 2000 -> "4K"; size.height >= 1000 -> "Full HD"; size.height >= 700 -> "HD"; else -> "SD" }
                    badge.text = "$q · ${size.height}p"; flashBadge()
                }
            })
        }

        start(url, title)

        // Retomada: perguntar (padrão) ou aplicar direto
        val saved = key?.let { Store.posOf(it) } ?: 0L
        // Mode 1 seeks silently, mode 0 asks, and any other value starts from wherever the player
        // begins.
        when (intent.getIntExtra("resumeMode", 0)) {
            1 -> if (saved > 0) player?.seekTo(saved)
            0 -> if (saved > 0 && zap < 0) {
                // Playback is held until a choice is made; dismissing the dialog by cancel plays
                // from the current position without seeking.
                player?.playWhenReady = false
                val d = AlertDialog.Builder(this).setTitle("Continuar assistindo?")
                    .setMessage("Você parou em ${fmt(saved)}.")
                    .setPositiveButton("Continuar de ${fmt(saved)}") { _, _ -> player?.seekTo(saved); player?.play() }
                    .setNegativeButton("Do início") { _, _ -> player?.seekTo(0); player?.play() }
                    .setOnCancelListener { player?.play() }.show()
                // Focus is put on the resume button so a remote's OK confirms it; ask is kept so
                // onStart does not start playback under the dialog.
                ask = d; d.getButton(DialogInterface.BUTTON_POSITIVE)?.requestFocus()
            }
        }
        if (zap < 0) handler.postDelayed(saver, 10000) // zapping não salva posição
    }

    private fun fmt(ms: Long): String {
        // Splits milliseconds into hours, minutes and seconds: 3,725,000 ms gives "1:02:05", and
        // 65,000 ms gives "1:05" because hours are dropped when zero.
        val s = ms / 1000; val h = s / 3600; val m = (s / 60) % 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    private fun savePos() {
        val p = player ?: return; val k = key ?: return
        // Nothing is saved while zapping or for live items.
        if (zap >= 0 || p.isCurrentMediaItemLive) return
        Store.savePos(k, p.currentPosition, p.duration)
    }

    // Celular: esquerda=brilho, direita=volume; TV: intocado (só botões)
    private var downX = 0f; private var downY = 0f; private var gesture = 0; private var startVal = 0f
    /**
     * Only touches that start a vertical swipe are consumed; taps and other gestures fall through
     * to the player view.
     */
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (Device.isTv(this)) return super.dispatchTouchEvent(e)
        val w = window.decorView.width.toFloat(); val h = window.decorView.height.toFloat()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; gesture = 0 }
            MotionEvent.ACTION_MOVE -> {
                val dy = downY - e.y
                // A swipe locks in only after at least 24dp of vertical travel with under 30dp of
                // sideways drift; the side of the screen where the finger went down picks
                // brightness (left) or volume (right).
                if (gesture == 0 && abs(dy) > dp(24) && abs(e.x - downX) < dp(30)) {
                    gesture = if (downX < w / 2) 1 else 2
                    // A negative window brightness means no override is set, so 0.5 is used as the
                    // starting point.
                    startVal = if (gesture == 1) (window.attributes.screenBrightness.let { if (it < 0) 0.5f else it })
                    else audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                }
                if (gesture != 0) {
                    // Moving up raises the value: on a 1080px-tall window, 432px of upward travel
                    // adds 432/864 = 0.5; the result is clamped to 0.02..1.
                    val v = (startVal + dy / (h * 0.8f)).coerceIn(0.02f, 1f)
                    // Volume is scaled to the stream's step count, e.g. 0.5 with a maximum of 15
                    // gives step 7.
                    if (gesture == 1) window.attributes = window.attributes.apply { screenBrightness = v }
                    else audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (v * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), 0)
                    showInfo((if (gesture == 1) "Brilho " else "Volume ") + (v * 100).toInt() + "%")
                    return true
                }
            }
            // The end of a swipe is consumed so it does not reach the player view as a tap.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (gesture != 0) { gesture = 0; return true }
        }
        return super.dispatchTouchEvent(e)
    }
    private val audioManager get() = getSystemService(AUDIO_SERVICE) as AudioManager

    private fun buildPlayer(http: DefaultHttpDataSource.Factory): ExoPlayer {
        val tv = Device.isTv(this); val mobileData = Device.metered(this)
        // ABR conservador: usa 60% da banda estimada
        val ts = AdaptiveTrackSelection.Factory(15000, 25000, 25000, 0.6f)
        val selector = DefaultTrackSelector(this, ts).also { trackSelector = it }
        val params = selector.buildUponParameters()
            .setViewportSizeToPhysicalDisplaySize(this, true)
        // Initial bandwidth estimate used before any real measurement; each quality setting
        // overrides it.
        var seed = 3_000_000L // bits/s estimativa inicial do ABR
        when (Store.quality) {
            "max" -> { params.clearViewportSizeConstraints().setForceHighestSupportedBitrate(true)
                qualityNote = "Qualidade máxima"; seed = 20_000_000L }
            "hd" -> { params.setMaxVideoSize(1280, 720); qualityNote = "Até 720p" }
            "eco" -> { params.setMaxVideoSize(854, 480); qualityNote = "Modo econômico"; seed = 1_000_000L }
            else -> if (!tv && mobileData) { params.setMaxVideoSize(854, 480)
                qualityNote = "Dados móveis: até 480p"; seed = 1_200_000L
            } else { if (tv) seed = 5_000_000L; qualityNote = "" }
        }
        selector.setParameters(params)
        val bandwidth = DefaultBandwidthMeter.Builder(this).setInitialBitrateEstimate(seed).build()
        // Keeps 30 to 90 seconds buffered, starts after 2.5 seconds, and needs 5 seconds after a
        // rebuffer before resuming.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 90_000, 2500, 5000)
            .setPrioritizeTimeOverSizeThresholds(true).build()
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialize.
        val renderers = DefaultRenderersFactory(this).setEnableDecoderFallback(true)
        val msf = DefaultMediaSourceFactory(http)
        return ExoPlayer.Builder(this, renderers)
            .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000)
            .setMediaSourceFactory(msf)
            .setTrackSelector(selector).setBandwidthMeter(bandwidth).setLoadControl(loadControl).build()
    }

    private fun start(u: String, t: String) {
        val p = player ?: return
        url = u; title = t; error.visibility = View.GONE
        val item = MediaItem.Builder().setUri(u)
            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(12000).build())
            .build() // 12s atrás do live
        wasReady = false; stalls = 0
        p.setMediaItem(item); p.prepare(); p.playWhenReady = true
        // When zapping, the channel number from the zap list is put before the name.
        val chName = (if (zap >= 0) "${Repo.zapList.getOrNull(zap)?.num?.toString() ?: ""}  " else "") + t
        showInfo(chName + if (qualityNote.isNotEmpty()) "\n$qualityNote" else "")
        // The badge stays hidden until the new stream reports its video size.
        badge.visibility = View.GONE
    }

    private fun flashBadge() {
        if (badge.text.isNullOrEmpty()) return
        badge.visibility = View.VISIBLE
        handler.removeCallbacks(hideBadge); handler.postDelayed(hideBadge, 5000)
    }

    private fun onStall() {
        val now = System.currentTimeMillis()
        // A stall more than 60 seconds after the window opened starts a new window, so the first
        // stall always does.
        if (now - firstStall > 60_000) { firstStall = now; stalls = 0 }
        stalls++
        if (stalls >= 2 && !autoCapped && Store.quality == "auto") {
            autoCapped = true
            trackSelector?.let { it.setParameters(it.buildUponParameters().setMaxVideoSize(1280, 720)) }
            showInfo("Conexão instável: ajustado para 720p")
        }
    }

    // Indicador do canal e do ajuste de tela (estilo TV, entra por cima do vídeo)
    private val hideInfo = Runnable { info.visibility = View.GONE }
    private var resizeIdx = 0
    private val resizeModes = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
    /**
     * Each call restarts the 4-second hide timer, so repeated updates keep the label visible.
     */
    private fun showInfo(t: String) {
        info.text = t; info.visibility = View.VISIBLE
        handler.removeCallbacks(hideInfo); handler.postDelayed(hideInfo, 4000)
    }

    /**
     * Index into Repo.zapList, or -1 when not zapping; set from the intent in onCreate.
     */
    private var zap = -1
    private fun zapTo(dir: Int) {
        val list = Repo.zapList
        if (zap < 0 || list.isEmpty()) return
        // Wraps in both directions: with 10 channels, going back from 0 gives (0 - 1 + 10) % 10 =
        // 9.
        zap = (zap + dir + list.size) % list.size; val ch = list[zap]
        triedTs = false; Store.pushRecent(ch.key); key = ch.key // zapping entra no recentes
        start(ch.url!!, ch.name)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val showing = view.isControllerFullyVisible
        when (keyCode) {
            // Up and down zap only while the controller is hidden, so they still move focus
            // through visible controls.
            KeyEvent.KEYCODE_DPAD_UP -> if (!showing && zap >= 0) { zapTo(-1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (!showing && zap >= 0) { zapTo(1); return true }
            // Channel keys are consumed even when not zapping, where zapTo does nothing.
            KeyEvent.KEYCODE_CHANNEL_UP -> { zapTo(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { zapTo(-1); return true }
            // Sem controles na tela, OK/Enter mostra o indicador com o nome do canal
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (!showing) {
                view.showController(); showInfo(title); return true
            }
            // Ajustar à tela / preencher / zoom: ciclo pelo controle ou atalho
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_RED -> {
                // Cycles fit, fill, zoom and back to fit; the label array must stay in the same
                // order as resizeModes.
                resizeIdx = (resizeIdx + 1) % resizeModes.size
                view.resizeMode = resizeModes[resizeIdx]
                showInfo(arrayOf("Ajustar à tela", "Preencher", "Zoom")[resizeIdx]); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The position is saved before pausing, so leaving the screen records where playback stopped.
     */
    override fun onStop() { super.onStop(); savePos(); player?.pause() }
    /**
     * Playback resumes on return unless the resume dialog is still waiting for a choice.
     */
    override fun onStart() { super.onStart(); if (ask?.isShowing != true) player?.play() }
    /**
     * Clearing the handler first stops the saver and pending hides from touching a released
     * player.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); player?.release(); player = null }
}
