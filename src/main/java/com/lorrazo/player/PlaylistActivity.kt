/*
 * Shows one of two screens each time the activity resumes: an activation screen with the device
 * MAC when Store has no lists, or a grid of the stored lists otherwise. On the activation screen,
 * a main-thread Handler reruns check every 20 seconds until onPause removes it or a fetch returns
 * lists. A non-empty fetch, or choosing a different list, writes the choice into Store, calls
 * Repo.reset and opens LoadingActivity. Long-pressing the MAC box or the footer opens
 * AddListActivity.
 */
package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Estado de ativação. Sem lista local, o app mostra o MAC e consulta o servidor
 * periodicamente. Quando o provedor cadastra a lista, a consulta retorna e o app segue pro Loading.
 */
class PlaylistActivity : Base() {

    /**
     * Only the activation screen assigns this. Check writes through it with a safe call, so status
     * updates are dropped while it is null.
     */
    var status: TextView? = null
    val handler = Handler(Looper.getMainLooper())
    /**
     * Each run checks quietly and then queues itself again 20 seconds later, so the chain
     * continues until removeCallbacks is called.
     */
    val poll = object : Runnable {
        override fun run() {
            check(silent = true)
            handler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
    }

    override fun onResume() {
        super.onResume()
        // The screen is chosen on every resume, not once in onCreate, so it always reflects what
        // Store holds when the activity comes back to the front.
        if (Store.lists.isEmpty()) buildActivation() else buildLists()
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is not in front; buildActivation starts it again on the
        // next resume.
        handler.removeCallbacks(poll)
    }

    // Bloco do MAC. Toque longo abre a tela de adicionar lista.
    private fun macBox(): LinearLayout = col(16).apply {
        gravity = Gravity.CENTER
        background = rounded(C.CARD, 20)
        addView(text("CÓDIGO DO APARELHO (MAC)", 13f, C.MUTED, bold = true, gravity = Gravity.CENTER).apply {
            letterSpacing = 0.1f
        })
        addView(text(Store.mac, if (tv) 34f else 26f, C.GOLD, bold = true, gravity = Gravity.CENTER).apply {
            letterSpacing = 0.05f
        }, lp(-1, -2).apply { topMargin = dp(8) })
        isLongClickable = true
        // Returning true consumes the long press, so no ordinary click follows it.
        setOnLongClickListener { startActivity(Intent(context, AddListActivity::class.java)); true }
    }

    private fun buildActivation() {
        setupRoot()
        val col = col().apply { gravity = Gravity.CENTER }
        col.addView(ImageView(this).apply { setImageResource(R.drawable.logo) }, lp(dp(64), dp(64)))
        col.addView(text("Ative seu aparelho", if (tv) 28f else 22f, bold = true, gravity = Gravity.CENTER),
            lp(-1, -2).apply { topMargin = dp(14) })
        col.addView(text("Envie o código abaixo para o seu provedor.\nAssim que ele liberar seu acesso, o conteúdo aparece aqui automaticamente.", 15f, C.MUTED, gravity = Gravity.CENTER).apply {
            setLineSpacing(0f, 1.2f)
        }, lp(-1, -2).apply { topMargin = dp(8) })

        // The box fills the width in portrait; otherwise it takes half the screen width, so a 1920
        // px wide display gives a 960 px box.
        col.addView(macBox(), lp(if (portrait) -1 else (resources.displayMetrics.widthPixels * 0.50f).toInt(), -2).apply { topMargin = dp(22) })

        status = text("Aguardando liberação do provedor...", 14f, C.GOLD, gravity = Gravity.CENTER)
        col.addView(status, lp(-1, -2).apply { topMargin = dp(16) })

        val btn = button("Verificar agora", primary = true) { check(silent = false) }
        col.addView(btn, lp(if (portrait) -1 else dp(240), -2).apply { topMargin = dp(16) })

        val scroll = ScrollView(this).apply { isFillViewport = true; addView(col) }
        root.addView(scroll, lp(-1, 0, weight = 1f))
        // Posted so the focus request runs after the button is attached and laid out, giving it
        // the initial focus.
        btn.post { btn.requestFocus() }

        // Clearing first keeps a repeated resume from stacking a second polling chain. The first
        // automatic check runs after 20 seconds, not immediately.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, 20_000)
    }

    /**
     * Runs in lifecycleScope, so the fetch is tied to this activity. A silent call skips the
     * "checking" text and hides connection errors, but the "not yet released" text appears either
     * way.
     */
    fun check(silent: Boolean): Job = lifecycleScope.launch {
        if (!silent) status?.text = "Verificando..."
        runCatching { Provider.fetchLists() }
            .onSuccess { lists ->
                if (lists.isEmpty()) {
                    status?.text = "Ainda não liberado. Confirme com seu provedor se o código foi cadastrado."
                } else {
                    Store.lists = lists
                    // The first returned list becomes the active one, and expiry is cleared before
                    // loading it.
                    Store.activeId = lists.first().id
                    Store.expiry = null
                    Repo.reset()
                    // Polling stops before leaving, so no further checks are queued for the
                    // finishing activity.
                    handler.removeCallbacks(poll)
                    startActivity(Intent(this@PlaylistActivity, LoadingActivity::class.java))
                    finish()
                }
            }
            .onFailure { if (!silent) status?.text = "Sem conexão com o servidor. Verifique a internet e tente de novo." }
    }

    private fun buildLists() {
        setupRoot()
        root.addView(header("Minhas listas"))
        val grid = RecyclerView(this).apply {
            // One column in portrait, three otherwise.
            layoutManager = GridLayoutManager(context, if (portrait) 1 else 3)
            adapter = ListAdapter(
                items = Store.lists,
                create = { _ ->
                    col(16).apply {
                        isFocusable = true; isClickable = true
                        background = focusBg(18)
                        gravity = Gravity.CENTER
                        focusZoom(this, 1.04f)
                        layoutParams = RecyclerView.LayoutParams(-1, dp(130)).apply { setMargins(dp(10), dp(10), dp(10), dp(10)) }
                        // The fixed ids 1 and 2 are how bind finds the name and status views in
                        // each recycled cell.
                        addView(text("", 19f, bold = true, gravity = Gravity.CENTER).apply { id = 1 })
                        addView(text("", 13f, C.MUTED, gravity = Gravity.CENTER).apply { id = 2 })
                    }
                },
                bind = { v, pl, _ ->
                    v.findViewById<TextView>(1).text = pl.name
                    val on = pl.id == Store.active?.id
                    v.findViewById<TextView>(2).apply { text = if (on) "● Em uso" else "Toque para usar"; setTextColor(if (on) C.GREEN else C.MUTED) }
                },
                click = { pl, _ ->
                    if (pl.id != Store.active?.id) {
                        // Switching lists clears expiry and resets Repo before reloading. Tapping
                        // the list already in use only closes this screen.
                        Store.activeId = pl.id; Store.expiry = null; Repo.reset()
                        startActivity(Intent(this@PlaylistActivity, LoadingActivity::class.java))
                    }
                    finish()
                }
            )
        }
        root.addView(grid, lp(-1, 0, weight = 1f).apply { topMargin = dp(16) })
        root.addView(text("Suas listas são enviadas pelo seu provedor.  ·  MAC ${Store.mac}", 13f, C.MUTED, gravity = Gravity.CENTER).apply {
            isLongClickable = true
            setOnLongClickListener { startActivity(Intent(context, AddListActivity::class.java)); true }
        })
        // Focus goes to the first cell once it is laid out; the safe call covers a grid with no
        // children.
        grid.post { grid.getChildAt(0)?.requestFocus() }
    }

    override fun onBackPressed() {
        // With no lists, back closes every activity in the task rather than just this one.
        if (Store.lists.isEmpty()) finishAffinity() else super.onBackPressed()
    }
}
