package com.lorrazo.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager

object Device {
    // ¿Se parece a una TV? El TV real casi siempre tiene leanback o NO tiene pantalla táctil.
    fun detectedTv(ctx: Context): Boolean {
        val um = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val pm = ctx.packageManager
        // Any one signal is enough: a device without a touchscreen counts as a TV even when its UI
        // mode is normal.
        return um.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
    /** Respeta la elección del usuario (auto/tv/mobile); "auto" usa la detección. */
    fun isTv(ctx: Context): Boolean = when (Store.deviceMode) {
        "tv" -> true
        "mobile" -> false
        else -> detectedTv(ctx)   // auto (detectedTv revisa uiMode, leanback y pantalla táctil)
    }
    /** Vertical = altura mayor que ancho. */
    fun isPortrait(ctx: Context): Boolean {
        val d = ctx.resources.displayMetrics
        // A square screen counts as landscape.
        return d.heightPixels > d.widthPixels
    }
    fun widthDp(ctx: Context): Int {
        val d = ctx.resources.displayMetrics
        // Converts px to dp and truncates, e.g. 1080 px at density 2.625 gives 411 dp.
        return (d.widthPixels / d.density).toInt()
    }
    fun heightDp(ctx: Context): Int {
        val d = ctx.resources.displayMetrics
        return (d.heightPixels / d.density).toInt()
    }
    /** Conexión medida (p. ej. datos móviles). */
    fun metered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }
    fun label(ctx: Context): String = if (isTv(ctx)) "TV" else "Celular/Tablet"
}
