/*
 * Builds a settings screen as a grid of tiles, each pairing a label, a current-value text computed
 * on demand and a tap action. Most actions open a single-choice dialog through choose, which
 * writes the picked value into Store and rebinds every tile. Some actions also call Repo.reset and
 * start LoadingActivity, or relaunch MainActivity. The adapter is assigned in onCreate, and
 * choose, the favorites dialog and onResume all rely on it to refresh the tiles.
 */
package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsActivity : Base() {

    /**
     * value is a function, so each bind reads the current Store state instead of a snapshot taken
     * when the list was built.
     */
    private data class Opt(val label: String, val value: () -> String, val action: () -> Unit)

    private lateinit var adapter: ListAdapter<Opt>

    /**
     * current is the preselected row; when a caller's indexOf finds no match it is -1 and no row
     * starts checked. After pick runs, the dialog closes and the whole grid rebinds so every tile
     * shows the new value.
     */
    private fun choose(title: String, labels: Array<String>, current: Int, pick: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels, current) { d, i ->
                pick(i); d.dismiss(); adapter.notifyDataSetChanged()
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRoot()
        root.addView(header("Configurações"))

        val playerLabels = arrayOf("Viplus (padrão)", "VLC", "MX Player")
        val playerValues = arrayOf("interno", "vlc", "mx")
        // Gives 16, 18 and so on up to 40, which is 13 sizes; a stored size outside this list,
        // such as 17, opens the dialog with nothing selected.
        val subSizes = (16..40 step 2).toList()

        val opts = listOf(
            Opt("Minhas listas", { "${Store.lists.size} lista(s) do provedor" }) {
                startActivity(Intent(this, PlaylistActivity::class.java))
            },
            Opt("Atualizar lista agora", { "Baixa a lista de novo" }) {
                // Repo.reset runs before LoadingActivity starts, so loading begins from a reset
                // repository.
                Repo.reset()
                startActivity(Intent(this, LoadingActivity::class.java))
            },
            Opt("Formato do ao vivo", { if (Store.liveFormat == "m3u8") "HLS (m3u8)" else "MPEG-TS (ts)" }) {
                choose("Formato do ao vivo", arrayOf("HLS (m3u8)", "MPEG-TS (ts)"),
                    if (Store.liveFormat == "m3u8") 0 else 1) {
                    // Row 0 maps to m3u8 and any other row to ts, matching the preselection order
                    // above.
                    Store.liveFormat = if (it == 0) "m3u8" else "ts"
                    Repo.reset()
                    startActivity(Intent(this, LoadingActivity::class.java))
                }
            },
            Opt("Player", { playerLabels[playerValues.indexOf(Store.player).coerceAtLeast(0)] }) {
                choose("Player", playerLabels, playerValues.indexOf(Store.player)) {
                    Store.player = playerValues[it]
                }
            },
            Opt("Qualidade", {
                // Same value-to-label mapping as the dialog below; an unknown quality also falls
                // back to the first label.
                arrayOf("auto","hd","max","eco").let { arr ->
                    arrayOf("Automática (recomendado)","Até 720p (mais estável)","Máxima","Econômica (480p)")[arr.indexOf(Store.quality).coerceAtLeast(0)]
                }
            }) {
                val vals = arrayOf("auto","hd","max","eco")
                val labels = arrayOf("Automática (recomendado)","Até 720p (mais estável)","Máxima","Econômica (480p)")
                choose("Qualidade", labels, vals.indexOf(Store.quality)) { Store.quality = vals[it] }
            },
            Opt("Tipo de aparelho", {
                // In any mode other than tv or mobile, the tile shows what Device.detectedTv
                // decides for this context.
                when (Store.deviceMode) {
                    "tv" -> "TV"
                    "mobile" -> "Celular/Tablet"
                    else -> "Automático (" + (if (Device.detectedTv(this)) "TV" else "Celular") + ")"
                }
            }) {
                choose("Tipo de aparelho", arrayOf("Automático (detecta sozinho)", "TV", "Celular/Tablet"),
                    arrayOf("auto", "tv", "mobile").indexOf(Store.deviceMode)) {
                    Store.deviceMode = arrayOf("auto", "tv", "mobile")[it]
                    // a interface muda de acordo: recria o app com a nova escolha
                    startActivity(Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    // Ends this activity after MainActivity is launched, so this screen is not
                    // left behind with the old layout.
                    finish()
                }
            },
            Opt("Tamanho da legenda", { "${Store.subSize} px" }) {
                choose("Tamanho da legenda", subSizes.map { "$it px" }.toTypedArray(), subSizes.indexOf(Store.subSize)) {
                    Store.subSize = subSizes[it]
                }
            },
            Opt("Formato da hora", { if (Store.hour24) "24 horas" else "12 horas" }) {
                choose("Formato da hora", arrayOf("24 horas", "12 horas"), if (Store.hour24) 0 else 1) {
                    // Picking row 0 stores true, meaning 24-hour time.
                    Store.hour24 = it == 0
                }
            },
            Opt("Limpar favoritos", { "${Store.favorites.size} favorito(s)" }) {
                AlertDialog.Builder(this).setTitle("Limpar todos os favoritos?")
                    .setPositiveButton("Limpar") { _, _ -> Store.favorites = emptySet(); adapter.notifyDataSetChanged() }
                    .setNegativeButton("Cancelar", null).show()
            },
            Opt("Atualizar aplicativo", { "Instalada: $VERSION" }) {
                Updater.check(this, lifecycleScope, false)
            },
            Opt("Sobre", { "Viplus $VERSION" }) {
                AlertDialog.Builder(this).setTitle("Viplus $VERSION")
                    .setMessage("MAC do aparelho:\n${Store.mac}\n\nSuporte com quem te forneceu o acesso.")
                    .setPositiveButton("Fechar", null).show()
            },
        )

        val rv = RecyclerView(this).apply {
            // Column count is 2 in portrait, otherwise 4 when tv is true and 3 elsewhere.
            layoutManager = GridLayoutManager(context, if (portrait) 2 else if (tv) 4 else 3)
        }
        adapter = ListAdapter(opts,
            { _ ->
                col(12).apply {
                    isFocusable = true; isClickable = true
                    background = focusBg(16)
                    gravity = Gravity.CENTER
                    focusZoom(this, 1.04f)
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(96)
                    ).apply { setMargins(dp(8), dp(8), dp(8), dp(8)) }
                    // Ids 1 and 2 are what the binder looks up with findViewById, so a change to
                    // either must also be made there.
                    addView(text("", 16f, bold = true, gravity = Gravity.CENTER).apply { id = 1 })
                    addView(text("", 13f, color = C.MUTED, gravity = Gravity.CENTER).apply { id = 2 })
                }
            },
            { v, o, _ ->
                v.findViewById<TextView>(1).text = o.label
                // Calls value() on every bind, so notifyDataSetChanged is enough to refresh the
                // text.
                v.findViewById<TextView>(2).text = o.value()
            },
            { opt, _ -> opt.action() },
        )
        rv.adapter = adapter
        root.addView(rv, lp(-1, 0, 1f).apply { topMargin = dp(24) })
        root.addView(footer())
        // post waits until after layout so the first tile exists to take focus; the safe call
        // skips this when the grid has no child.
        rv.post { rv.getChildAt(0)?.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Rebinding on return picks up changes made in other screens, such as a new list count
        // after PlaylistActivity.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }
}
