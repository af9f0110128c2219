package com.talritec.studio

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

/** Lo que el lanzador de Android da para abrir la app. */
fun lanzador(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** Un enlace que el sistema entrega a la app (filtros VIEW del manifiesto). */
fun enlace(direccion: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(direccion)).setPackage(app.packageName)

/** Arranca la actividad que el gestor de paquetes resuelve para el intent, como lo hace Android. */
fun lanzar(intento: Intent): ActivityController<MainActivity> {
    val info = app.packageManager.resolveActivity(intento, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val clase = Class.forName(info.name) as Class<MainActivity>
    return Robolectric.buildActivity(clase, Intent(intento).setClassName(info.packageName, info.name)).setup()
}

fun web(actividad: MainActivity): WebView =
    actividad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** La última dirección que cargó la WebView de la actividad. */
fun cargada(actividad: MainActivity): String? = shadowOf(web(actividad)).lastLoadedUrl

/** Un pedido de la página como el que la WebView entrega a su WebViewClient. */
fun pedido(direccion: String, principal: Boolean = true) = object : android.webkit.WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(direccion)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
