package com.talritec.studio

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Cáscara mínima: una WebView a pantalla completa que carga el hub sobre HTTPS.
 * Solo dos excepciones a "una vista":
 *  - entrar/conectarse a la cuenta sale a una pestaña segura (Chrome Custom Tabs) y vuelve
 *    a la app por su enlace profundo.
 *  - descargar un clip se entrega al gestor de descargas de Android.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView

    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        web = WebView(this)
        // toInt is needed because 0xFF0F3D3E is out of Int range as a literal. The top byte FF
        // makes the color opaque.
        web.setBackgroundColor(0xFF0F3D3E.toInt())   // esmeralda de marca: no parpadea en blanco entre vistas
        setContentView(web)

        // Edge-to-edge: la vista ocupa todo el alto y se rellena por dentro de las barras del
        // sistema, el recorte de pantalla y el teclado.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // These insets arrive as padding only because decor fitting is turned off above. Otherwise
        // the system would keep the content out of the bars itself.
        ViewCompat.setOnApplyWindowInsetsListener(web) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Returning CONSUMED stops these insets from being passed further down, so the padding
            // is applied in one place only.
            WindowInsetsCompat.CONSUMED
        }
        // Piso de la app: el mismo esmeralda de marca, para no parpadear en blanco.
        window.decorView.setBackgroundColor(0xFF0F3D3E.toInt())

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true                 // almacenamiento local del hub
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
            // Appending keeps the default agent, so the web side sees the usual WebView string
            // plus the app marker.
            userAgentString = userAgentString + " KreskoStudioApp/1" // marca de la app en el agente
        }
        // Puente con el hub: descarga de clips, actualización del APK y vigía de versiones.
        web.addJavascriptInterface(Puente(), "KreskoStudioApp")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(vista: WebView, pedido: WebResourceRequest): Boolean {
                val destino = pedido.url
                return when {
                    // This test must stay ahead of esDeDentro. The account host also counts as
                    // inside, so otherwise /conectar would load in the WebView.
                    esEntrar(destino) -> { abrirPestana(destino); true }   // conectar cuenta → pestaña
                    esDeDentro(destino) -> false                           // el hub → navega acá
                    else -> { abrirFuera(destino); true }                  // cualquier otra web → afuera
                }
            }

            override fun onPageStarted(vista: WebView, url: String?, favicon: Bitmap?) {
                // Página ACTUAL (no una acumulada): qué dominio puede usar el puente.
                hostActual = url?.let { Uri.parse(it) }?.takeIf { it.scheme == "https" }?.host
            }

            override fun onReceivedError(vista: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Only a failed main document swaps in the offline page. Failed images or scripts
                // leave the current page as it is.
                if (req.isForMainFrame) vista.loadDataWithBaseURL(null, SIN_CONEXION, "text/html", "utf-8", null)
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // moveTaskToBack keeps the activity and its page alive instead of finishing it at
                // the first page.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })

        // Con estado guardado se restaura la WebView; si no, se abre la dirección que trae el
        // intent (vuelta de la cuenta o enlace al hub) o, por defecto, el inicio (#hoy).
        if (guardado != null) {
            // Restored state replaces the initial load, so the intent's address is not loaded
            // again when the activity is recreated.
            web.restoreState(guardado)
        } else {
            web.loadUrl(direccionDe(intent))
        }
    }

    // Si la app ya estaba abierta, un enlace nuevo carga su dirección.
    override fun onNewIntent(intento: Intent) {
        super.onNewIntent(intento)
        // An intent without data keeps the current page.
        intento.data?.let { web.loadUrl(direccionDe(intento)) }   // vuelta de la cuenta o enlace profundo
    }

    override fun onSaveInstanceState(estado: Bundle) {
        super.onSaveInstanceState(estado)
        web.saveState(estado)
    }

    // Dónde aterriza el enlace. PRIORIDAD 1: vuelta de la cuenta (kreskoapp://…) — se recompone
    // la URL web y su fragment lleva lo que venía en kresko_hash.
    // PRIORIDAD 2: enlace https al hub → se abre tal cual. Si no, al inicio (#hoy).
    private fun direccionDe(intento: Intent?): String {
        val u = intento?.data
        return when {
            u?.scheme == "kreskoapp" && u.host == "app.hub.example" -> vueltaDeLaCuenta(u)
            // Only the hub host is opened as given. Any other https link falls through to the
            // start page.
            u?.scheme == "https" && u.host == "app.hub.example" -> u.toString()
            else -> "https://app.hub.example/#hoy"
        }
    }

    // Recompone la URL https del hub: <path>?<params del enlace (sin kresko_hash)>#<kresko_hash>.
    private fun vueltaDeLaCuenta(u: Uri): String {
        val hash = u.getQueryParameter("kresko_hash")
        val b = Uri.Builder().scheme("https").authority("app.hub.example")
            .path(u.path ?: "/")
        for (clave in u.queryParameterNames) {
            if (clave == "kresko_hash") continue
            u.getQueryParameters(clave).forEach { b.appendQueryParameter(clave, it) }
        }
        val base = b.build().toString()
        return if (!hash.isNullOrEmpty()) "$base#$hash" else base
    }

    // Solo la entrada a la cuenta se abre fuera (pestaña segura).
    private fun esEntrar(u: Uri): Boolean =
        u.scheme == "https" && u.host == "cuenta.hub.example" && u.path == "/conectar"

    // Pestaña segura (Chrome Custom Tabs). Se le agrega `android=studio` si no lo trae.
    private fun abrirPestana(destino: Uri) {
        // The parameter is added only when absent, so an existing android value is kept as it is.
        val conRetorno = if (destino.getQueryParameter("android") != null) destino
            else destino.buildUpon().appendQueryParameter("android", "studio").build()
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(0xFF0F3D3E.toInt())
                        .build()
                )
                .setShareState(androidx.browser.customtabs.CustomTabsIntent.SHARE_STATE_OFF)  // sin botón de compartir
                .build()
                .launchUrl(this, conRetorno)
        } catch (e: ActivityNotFoundException) {
            // This fallback loads the original link, without the added android parameter.
            web.loadUrl(destino.toString())   // sin navegador compatible: el login corre en el WebView
        }
    }

    // Dentro del propio WebView: el hub y el dominio de cuenta.
    private fun esDeDentro(u: Uri): Boolean =
        u.scheme == "https" &&
            (u.host == "app.hub.example" ||
             u.host == "cuenta.hub.example")

    // Cualquier otra web (o correo) abre FUERA; otros esquemas se ignoran.
    private fun abrirFuera(u: Uri) {
        // Plain http leaves the app here, since esDeDentro accepts only https. Every other scheme
        // is dropped silently.
        if (u.scheme !in setOf("https", "http", "mailto")) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No hay una app para abrir ese enlace", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val SIN_CONEXION = """<!doctype html><meta name=viewport content="width=device-width,initial-scale=1">
<body style="margin:0;font-family:system-ui;background:#0F3D3E;color:#fff;display:grid;place-items:center;height:100vh;text-align:center">
<div style="padding:24px"><div style="font-size:20px;font-weight:600;margin-bottom:8px">Sin conexión</div>
<div style="opacity:.75;margin-bottom:22px">Nova Clips necesita internet para leer tu fábrica.</div>
<button onclick="KreskoStudioApp.reintentar()" style="font:inherit;font-weight:600;padding:12px 26px;border-radius:12px;border:0;background:#35C07A;color:#06130C">Reintentar</button></div>"""
    }

    // Host HTTPS de la página que se está cargando; solo el hub habilita el puente.
    @Volatile private var hostActual: String? = null

    /**
     * Puente nombrado que la web invoca (window.KreskoStudioApp.*). Casi todo responde solo al
     * hub real (hostActual): descargar un clip, actualizar la app y vigilar versiones.
     */
    inner class Puente {

        /**
         * Descarga un clip de la fábrica con el gestor de descargas de Android, con nombre
         * propio en la carpeta de descargas. Si el gestor falla, la URL se abre afuera.
         */
        @JavascriptInterface fun descargar(url: String, nombre: String) {
            // Bridge calls arrive on a background thread, so hostActual holds whatever
            // onPageStarted last wrote on the main thread. Any page not loaded over HTTPS from the
            // hub leaves it unequal, and the call does nothing.
            if (hostActual != "app.hub.example") return
            val destino = Uri.parse(url)
            val ruta = destino.path.orEmpty()
            val deFabrica = destino.scheme == "https" && (
                destino.host == "clips-demo.example" ||
                (destino.host == "raw.githubusercontent.com" && ruta.startsWith("/clips-demo/")))
            if (!deFabrica) return
            // Nombre propio: lo que se ve en avisos, descargas y álbum.
            val limpio = nombre.removeSuffix(".mp4").replace(Regex("[^\\w-]+"), "-").trim('-').take(110)
            val archivo = (limpio.ifBlank { "clip" }) + ".mp4"
            try {
                val gestor = getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                val pedido = android.app.DownloadManager.Request(destino)
                    .setTitle(archivo)
                    .setDescription("Nova Clips")
                    .setMimeType("video/mp4")
                    .setNotificationVisibility(
                        android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, archivo)
                gestor.enqueue(pedido)
                // The toast is posted to the main thread, because bridge calls run off it.
                runOnUiThread { Toast.makeText(this@MainActivity, "Descargando $archivo", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                // Any exception from the download manager falls back to opening the same URL
                // outside the app.
                runOnUiThread { abrirFuera(destino) }
            }
        }

        /** Abre afuera la descarga del APK de la app. */
        @JavascriptInterface fun actualizar() {
            if (hostActual != "app.hub.example") return
            runOnUiThread { abrirFuera(Uri.parse("https://app.hub.example/descargas/app.apk")) }
        }

        /**
         * El hub entrega el repo para que la vigía de actualizaciones lo siga.
         * En Android 13+, la primera vez con un repo no vacío, pide el permiso de avisar.
         */
        @JavascriptInterface fun vigilar(repo: String) {
            if (hostActual != "app.hub.example") return
            Vigia.configurar(applicationContext, repo)
            if (repo.isNotBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val prefs = getSharedPreferences("vigia", Context.MODE_PRIVATE)
                if (!prefs.getBoolean("permiso_pedido", false)) {
                    // The flag is written before the request, so the prompt appears at most once
                    // while these preferences last, even if it is declined or dismissed.
                    prefs.edit().putBoolean("permiso_pedido", true).apply()
                    runOnUiThread {
                        ActivityCompat.requestPermissions(
                            this@MainActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
                    }
                }
            }
        }

        /** ¿La vigía sigue encendida? */
        @JavascriptInterface fun vigilando(): Boolean = Vigia.activo(applicationContext)

        /** Botón «Reintentar» de la pantalla sin conexión. */
        @JavascriptInterface fun reintentar() {
            // This method has no host check. The offline page is loaded with a null base URL, so
            // hostActual is null there, and a guarded method could never run from its button.
            runOnUiThread { web.loadUrl("https://app.hub.example/#hoy") }
        }

        /** Versión de la app (versionCode) para el hub. */
        @JavascriptInterface fun version(): Int = BuildConfig.VERSION_CODE
    }
}
