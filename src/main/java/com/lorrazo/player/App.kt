package com.lorrazo.player

import android.app.Application

/** Inicializa o Store antes de qualquer tela ler preferências. */
class App : Application() {
    override fun onCreate() { super.onCreate(); Store.init(this) }
}
