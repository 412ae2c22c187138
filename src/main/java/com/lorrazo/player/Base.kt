package com.lorrazo.player

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val VERSION: String = BuildConfig.VERSION_NAME

/** Cores do app (bg, card e gold iguais a res/values/colors.xml). */
object C {
    const val BG = 0xFF0B0B0C.toInt()
    const val CARD = 0xFF1A1A1E.toInt()
    const val CARD2 = 0xFF26262B.toInt()
    const val GOLD = 0xFFD4A537.toInt()
    const val TEXT = 0xFFF2F2F2.toInt()
    const val MUTED = 0xFF9A9AA0.toInt()
    const val GREEN = 0xFF3CC46A.toInt()
    const val RED = 0xFFE5484D.toInt()
}

fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)

fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

fun Context.text(t: String, size: Float, color: Int = C.TEXT, bold: Boolean = false, gravity: Int = Gravity.START) =
    TextView(this).apply {
        text = t; textSize = size; setTextColor(color); this.gravity = gravity
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

fun Context.col(padDp: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
}

fun Context.row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

fun Context.rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radiusDp).toFloat()
}

/** Fundo que muda com foco/toque: borda dourada (branca sobre dourado). */
fun Context.focusBg(radiusDp: Int, color: Int = C.CARD) = StateListDrawable().apply {
    val on = rounded(color, radiusDp).apply { setStroke(dp(3), if (color == C.GOLD) C.TEXT else C.GOLD) }
    addState(intArrayOf(android.R.attr.state_focused), on)
    addState(intArrayOf(android.R.attr.state_pressed), on)
    addState(intArrayOf(), rounded(color, radiusDp))
}

fun Context.icon(res: Int, tint: Int?, sizeDp: Int) = ImageView(this).apply {
    setImageResource(res); tint?.let { setColorFilter(it, PorterDuff.Mode.SRC_IN) }
    layoutParams = lp(dp(sizeDp), dp(sizeDp))
}

fun Context.button(label: String, primary: Boolean = false, onClick: () -> Unit) =
    text(label, 16f, if (primary) C.BG else C.TEXT, bold = true, gravity = Gravity.CENTER).apply {
        isFocusable = true; isClickable = true
        background = focusBg(12, if (primary) C.GOLD else C.CARD)
        setPadding(dp(20), dp(12), dp(20), dp(12))
        setOnClickListener { onClick() }
    }

/** Ícone + rótulo; o filho 1 é o TextView do rótulo. */
fun Context.iconButton(label: String, iconRes: Int, textSize: Float = 15f, primary: Boolean = false, onClick: () -> Unit) =
    row().apply {
        gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        background = focusBg(12, if (primary) C.GOLD else C.CARD)
        setPadding(dp(14), dp(10), dp(16), dp(10))
        addView(icon(iconRes, null, 22))
        addView(text(label, textSize, if (primary) C.BG else C.TEXT, bold = true).apply {
            visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
        }, lp(-2, -2).apply { leftMargin = dp(8) })
        setOnClickListener { onClick() }
    }

open class Base : AppCompatActivity() {
    lateinit var root: LinearLayout
    val tv get() = Device.isTv(this)
    val portrait get() = Device.isPortrait(this)

    fun setupRoot() {
        val pad = if (tv) 40 else 16
        root = col().apply { setBackgroundColor(C.BG); setPadding(dp(pad), dp(16), dp(pad), dp(12)) }
        setContentView(root)
    }

    fun header(title: String) = row().apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(iconButton("Voltar", R.drawable.ic_back) { finish() })
        addView(text(title, if (tv) 26f else 22f, bold = true), lp(0, -2, 1f).apply { leftMargin = dp(16) })
    }

    /** Rodapé: MAC, validade da lista e relógio (24 h ou 12 h conforme Store.hour24). */
    fun footer() = row().apply {
        gravity = Gravity.CENTER_VERTICAL
        val info = text("", 12f, C.MUTED)
        val clock = text("", 14f, C.TEXT, bold = true)
        addView(info, lp(0, -2, 1f)); addView(clock)
        val tick = object : Runnable {
            override fun run() {
                info.text = "MAC ${Store.mac}" + (Store.expiry?.let { "  ·  Vence em $it" } ?: "")
                clock.text = SimpleDateFormat(if (Store.hour24) "HH:mm" else "hh:mm a", Locale("pt", "BR")).format(Date())
                clock.postDelayed(this, 1000)
            }
        }
        tick.run()
    }

    fun focusZoom(v: View, scale: Float) = v.setOnFocusChangeListener { _, f ->
        v.animate().scaleX(if (f) scale else 1f).scaleY(if (f) scale else 1f).setDuration(120).start()
    }

    /** Abre o player; resume nulo pergunta, true continua, false começa do início. */
    fun play(url: String, title: String, key: String? = null, resume: Boolean? = null, zap: Int = -1) =
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("url", url).putExtra("title", title)
            .putExtra("key", key).putExtra("zap", zap)
            .putExtra("resumeMode", when (resume) { null -> 0; true -> 1; false -> 2 }))

    fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
}
