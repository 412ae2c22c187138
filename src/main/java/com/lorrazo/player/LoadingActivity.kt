/*
 * Builds a loading screen in code, then downloads the active account's list in one or more parts
 * through Repo, with one chip per part and a progress bar. run() handles the parts in order and
 * starts watch(). watch() is a coroutine that reads Repo's downloaded and total counters every 300
 * ms and updates the bar and the size text. If a part fails, the polling stops and a retry row
 * appears. On success the screen opens MainActivity and finishes, and Back does nothing until the
 * retry row is shown.
 */
package com.lorrazo.player

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingActivity : Base() {

    private lateinit var bar: ProgressBar
    private lateinit var step: TextView
    private lateinit var amount: TextView
    private lateinit var steps: LinearLayout
    private lateinit var retry: LinearLayout
    /**
     * Handle to the polling coroutine, kept so that each run and each exit path can cancel it.
     */
    private var watcher: Job? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setupRoot()

        val box = col().apply { gravity = Gravity.CENTER }
        box.addView(ImageView(this).apply { setImageResource(R.drawable.logo) },
            lp(dp(72), dp(72)))

        box.addView(text("Preparando sua lista", if (tv) 26f else 22f,
            bold = true, gravity = Gravity.CENTER), lp(-1, -2).apply { topMargin = dp(18) })

        step = text("", 15f, C.MUTED, gravity = Gravity.CENTER)
        box.addView(step, lp(-1, -2).apply { topMargin = dp(6) })

        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A scale of 1000 gives per-mille steps, and watch() maps the byte counts onto it.
            max = 1000
            isIndeterminate = true
            progressTintList = ColorStateList.valueOf(C.GOLD)
            indeterminateTintList = ColorStateList.valueOf(C.GOLD)
        }
        // Portrait uses the full width, while landscape uses 45% of the screen width, for example
        // 864 px on a 1920 px display.
        val width = if (portrait) ViewGroup.LayoutParams.MATCH_PARENT
            else (resources.displayMetrics.widthPixels * 0.45f).toInt()
        box.addView(bar, lp(width, dp(8)).apply { topMargin = dp(24) })

        amount = text("", 14f, C.TEXT, gravity = Gravity.CENTER)
        box.addView(amount, lp(-1, -2).apply { topMargin = dp(10) })

        steps = row().apply { gravity = Gravity.CENTER }
        box.addView(steps, lp(-1, -2).apply { topMargin = dp(18) })

        retry = row().apply { gravity = Gravity.CENTER; visibility = View.GONE }
        retry.addView(button("Voltar") { finish() }, lp(dp(180), -2))
        retry.addView(button("Tentar de novo", primary = true) { run() },
            lp(dp(180), -2).apply { leftMargin = dp(16) })
        box.addView(retry, lp(-1, -2).apply { topMargin = dp(20) })

        box.addView(text("Isso só acontece quando a lista é adicionada ou atualizada.",
            12f, C.MUTED, gravity = Gravity.CENTER),
            lp(-1, -2).apply { topMargin = dp(24) })

        root.addView(box, lp(-1, 0, 1f))
        run()
    }

    /**
     * State 2 shows a finished part as a green check, 1 shows the active part as a bold gold
     * bullet, and any other value shows a muted label; the large corner radius gives a pill shape.
     */
    private fun chip(label: String, state: Int): TextView = text(
        when (state) { 2 -> "✓  "; 1 -> "•  "; else -> "" } + label,
        14f,
        when (state) { 2 -> C.GREEN; 1 -> C.GOLD; else -> C.MUTED },
        bold = state == 1,
    ).apply {
        background = rounded(C.CARD, 999)
        setPadding(dp(14), dp(6), dp(14), dp(6))
    }

    private fun showSteps(chips: List<Pair<String, Kind>>, current: Int) {
        steps.removeAllViews()
        chips.forEachIndexed { i, (label, _) ->
            val state = when { i < current -> 2; i == current -> 1; else -> 0 }
            steps.addView(chip(label, state), lp(-2, -2).apply { if (i > 0) leftMargin = dp(10) })
        }
    }

    private fun watch() {
        // Cancelling the old poller first stops a retry from running two loops that write to the
        // same views.
        watcher?.cancel()
        watcher = lifecycleScope.launch {
            while (true) {
                val got = Repo.downloaded
                val total = Repo.total
                // A total of zero or less keeps the bar indeterminate and avoids dividing by zero.
                if (total > 0) {
                    bar.isIndeterminate = false
                    // Example: 5 MB of 20 MB gives 250 of 1000 and the text "5.0 de 20.0 MB ·
                    // 25%"; the cap keeps the bar full if got passes total.
                    bar.progress = ((got * 1000) / total).toInt().coerceAtMost(1000)
                } else {
                    bar.isIndeterminate = true
                }
                amount.text = when {
                    total > 0 -> "%.1f de %.1f MB · %d%%".format(
                        got / 1048576.0, total / 1048576.0, got * 100 / total)
                    got > 0 -> "%.1f MB baixados".format(got / 1048576.0)
                    else -> "Conectando ao servidor..."
                }
                // The loop never exits by itself; it ends when it is cancelled or when
                // lifecycleScope is cancelled.
                delay(300)
            }
        }
    }

    private fun run() {
        retry.visibility = View.GONE
        step.setTextColor(C.MUTED)

        // This run with a lambda is Kotlin's scope function, not this method; with no active
        // account the screen simply closes.
        val account = Store.active ?: run { finish(); return }
        // Xtream accounts download three kinds separately, and other types make a single download
        // under Kind.LIVE.
        val plan = if (account.type == ListType.XTREAM)
            listOf("Canais" to Kind.LIVE, "Filmes" to Kind.VOD, "Séries" to Kind.SERIES)
        else listOf("Canais, filmes e séries" to Kind.LIVE)

        lifecycleScope.launch {
            watch()
            // Each download suspends until it finishes, so a part starts only after the one before
            // it has succeeded.
            for ((i, part) in plan.withIndex()) {
                showSteps(plan, i)
                step.text = "Baixando ${part.first.lowercase()}..."
                try {
                    Repo.download(part.second)
                } catch (e: Throwable) {
                    // Stopping the poller keeps the failure state on screen, and return@launch
                    // skips the success path.
                    watcher?.cancel()
                    step.text = "Não foi possível baixar: ${e.message}"
                    step.setTextColor(C.RED)
                    retry.visibility = View.VISIBLE
                    // Index 1 is the "Tentar de novo" button, so focus moves to retry for remote
                    // or keyboard users.
                    retry.getChildAt(1).requestFocus()
                    return@launch
                }
            }

            watcher?.cancel()
            showSteps(plan, plan.size)
            step.text = "Pronto!"
            bar.isIndeterminate = false
            bar.progress = 1000
            // A short pause shows the finished state before the screen changes.
            delay(500)

            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes the
            // activities above it instead of stacking a new copy.
            startActivity(Intent(this@LoadingActivity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    override fun onBackPressed() {
        // Dentro da tela de recuperação o "voltar" sai.
        // Durante o download o app fica preso aqui.
        if (retry.visibility == View.VISIBLE) super.onBackPressed()
    }
}
