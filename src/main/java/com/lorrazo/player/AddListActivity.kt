package com.lorrazo.player

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Cadastro manual de uma lista: Xtream (servidor, usuário, senha) ou M3U (URL). */
class AddListActivity : Base() {
    private var type = ListType.XTREAM
    private lateinit var status: TextView

    private fun field(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint; setTextColor(C.TEXT); setHintTextColor(C.MUTED); isSingleLine = true
        background = focusBg(12, C.CARD2); setPadding(dp(14), dp(12), dp(14), dp(12))
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setupRoot()
        root.addView(header("Adicionar lista"))
        val form = col()
        val name = field("Nome da lista")
        val server = field("Servidor (http://host:porta)")
        val user = field("Usuário")
        val pass = field("Senha", password = true)
        val url = field("URL da lista M3U")
        val tabs = row()
        fun show() {
            listOf(server, user, pass).forEach { it.visibility = if (type == ListType.XTREAM) View.VISIBLE else View.GONE }
            url.visibility = if (type == ListType.M3U) View.VISIBLE else View.GONE
            tabs.removeAllViews()
            listOf("Xtream" to ListType.XTREAM, "M3U" to ListType.M3U).forEachIndexed { i, (label, t) ->
                tabs.addView(button(label, primary = t == type) { type = t; show() },
                    lp(0, -2, 1f).apply { if (i > 0) leftMargin = dp(12) })
            }
        }
        show()
        form.addView(name, lp(-1, -2))
        form.addView(tabs, lp(-1, -2).apply { topMargin = dp(14) })
        listOf(server, user, pass, url).forEach { form.addView(it, lp(-1, -2).apply { topMargin = dp(12) }) }
        status = text("", 14f, C.MUTED)
        form.addView(status, lp(-1, -2).apply { topMargin = dp(12) })
        form.addView(button("Salvar", primary = true) {
            val pl = PlayList("m${System.currentTimeMillis()}", name.text.toString().trim(), type,
                server = server.text.toString().trim(), user = user.text.toString().trim(),
                pass = pass.text.toString().trim(), url = url.text.toString().trim())
            save(pl)
        }, lp(-1, -2).apply { topMargin = dp(16) })
        root.addView(ScrollView(this).apply { addView(form) }, lp(-1, 0, 1f).apply { topMargin = dp(16) })
    }

    private fun save(pl: PlayList) {
        val needed = if (pl.type == ListType.XTREAM) listOf(pl.name, pl.server, pl.user, pl.pass) else listOf(pl.name, pl.url)
        if (needed.any { it.isEmpty() }) { say("Preencha todos os campos.", C.RED); return }
        lifecycleScope.launch {
            if (pl.type == ListType.XTREAM) {
                say("Testando a conta...", C.MUTED)
                Store.expiry = runCatching { Repo.checkXtream(pl) }
                    .getOrElse { say("Não foi possível adicionar: ${it.message}", C.RED); return@launch }
            } else Store.expiry = null
            Store.lists = Store.lists + pl
            Store.activeId = pl.id
            Repo.reset()
            startActivity(Intent(this@AddListActivity, LoadingActivity::class.java))
            finish()
        }
    }

    private fun say(t: String, color: Int) { status.text = t; status.setTextColor(color) }
}
