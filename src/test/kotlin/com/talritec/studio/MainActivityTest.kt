/*
 * Drives MainActivity under Robolectric with the helpers in Ayudas: it starts the activity from
 * the launcher, a link or a shortcut, then feeds the WebViewClient requests and errors, sends back
 * presses and recreates the activity. Results are read from the WebView and activity shadows. Each
 * test starts its own activity, so the tests share nothing except the start-page address in the
 * field below.
 */
package com.talritec.studio

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page expected when the app falls back to its start section, whether from the launcher, a
     * foreign link or a retry.
     */
    private val hoy = "https://app.hub.example/#hoy"

    @Test fun losEnlacesAbrenSuDireccionAlEmpezarYConLaAppAbierta() {
        // The custom-scheme link carries the fragment in the kresko_hash parameter. The expected
        // address uses https, keeps the other parameters in order, including the repeated one, and
        // turns kresko_hash into the fragment.
        val control = lanzar(enlace("kreskoapp://app.hub.example/clips?dia=hoy&a=1&a=2&kresko_hash=lista"))
        assertEquals("https://app.hub.example/clips?dia=hoy&a=1&a=2#lista", cargada(control.get()))
        // Each newIntent reaches the running activity. A custom-scheme link without kresko_hash
        // gets no fragment, an https link on the hub host loads unchanged, and a foreign host
        // falls back to the start page.
        for ((dado, esperado) in listOf(
            "kreskoapp://app.hub.example/clips?kresko_hash=lista" to "https://app.hub.example/clips#lista",
            "kreskoapp://app.hub.example/clips" to "https://app.hub.example/clips",
            "https://app.hub.example/p?x=1#y" to "https://app.hub.example/p?x=1#y",
            "https://otro.example/p" to hoy)) {
            control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(dado)))
            // The given link doubles as the assertion message, so a failure names the case that
            // broke.
            assertEquals(dado, esperado, cargada(control.get()))
        }
        control.newIntent(enlace("https://app.hub.example/p"))
        // An intent without data must leave the page alone, so the check below still sees the page
        // from the link before it.
        control.newIntent(Intent())
        assertEquals("https://app.hub.example/p", cargada(control.get()))
    }

    @Test fun cadaAtajoAbreSuSeccion() {
        val android = "http://schemas.android.com/apk/res/android"
        // Parses the shortcuts XML and rebuilds, from each intent tag's android-namespace
        // attributes, the explicit intent that the launcher would send.
        val xml = app.resources.getXml(R.xml.atajos)
        val abiertas = mutableListOf<String?>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG || xml.name != "intent") continue
            val intento = Intent(xml.getAttributeValue(android, "action"), Uri.parse(xml.getAttributeValue(android, "data")))
                .setClassName(xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"))
            abiertas += cargada(lanzar(intento).get())
        }
        // Results follow the order of the intent tags in the file, so reordering the shortcuts
        // breaks this list.
        assertEquals(listOf("aprobar", "publicaciones", "resultados").map { "https://app.hub.example/#$it" }, abiertas)
    }

    @Test fun conectarVaAUnaPestanaSeguraOSeQuedaSinNavegador() {
        val actividad = lanzar(lanzador()).get()
        val cliente = shadowOf(web(actividad)).webViewClient
        // A connect address on the account host is taken from the WebView (true) and opened as a
        // Custom Tab with a session, the toolbar colour and sharing off. The query gains
        // android=studio.
        assertTrue(cliente.shouldOverrideUrlLoading(web(actividad), pedido("https://cuenta.hub.example/conectar?v=1")))
        val pestana = shadowOf(actividad).nextStartedActivity
        assertEquals("https://cuenta.hub.example/conectar?v=1&android=studio", pestana.dataString)
        assertTrue(pestana.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(0xFF0F3D3E.toInt(), pestana.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, pestana.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))
        // When the query already names android, that value is kept and nothing is appended.
        cliente.shouldOverrideUrlLoading(web(actividad), pedido("https://cuenta.hub.example/conectar?android=otro"))
        assertEquals("https://cuenta.hub.example/conectar?android=otro", shadowOf(actividad).nextStartedActivity.dataString)

        // With activity checking on, a start that nothing resolves fails, as on a phone without a
        // browser. The connect page then loads in the WebView itself.
        shadowOf(app).checkActivities(true)
        assertTrue(cliente.shouldOverrideUrlLoading(web(actividad), pedido("https://cuenta.hub.example/conectar")))
        assertEquals("https://cuenta.hub.example/conectar", cargada(actividad))
    }

    @Test fun losEnlacesDeLaPaginaQuedanSalenOSeDescartan() {
        val actividad = lanzar(lanzador()).get()
        val cliente = shadowOf(web(actividad)).webViewClient
        // Hub and account pages stay in the WebView (false). Plain http, other hosts and other
        // schemes go out as ACTION_VIEW with the same address.
        for (dentro in listOf("https://app.hub.example/x", "https://cuenta.hub.example/perfil"))
            assertFalse(dentro, cliente.shouldOverrideUrlLoading(web(actividad), pedido(dentro)))
        for (fuera in listOf("https://otro.example/", "http://app.hub.example/", "mailto:a@b.example")) {
            assertTrue(cliente.shouldOverrideUrlLoading(web(actividad), pedido(fuera)))
            val afuera = shadowOf(actividad).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to fuera, afuera.action to afuera.dataString)
        }
        // An intent: address is swallowed and starts no activity.
        assertTrue(cliente.shouldOverrideUrlLoading(web(actividad), pedido("intent://x#Intent;end")))
        assertNull(shadowOf(actividad).nextStartedActivity)
        // With nothing able to open it, an outside link ends in the toast checked below.
        shadowOf(app).checkActivities(true)
        cliente.shouldOverrideUrlLoading(web(actividad), pedido("https://otro.example/"))
        assertEquals("No hay una app para abrir ese enlace", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sinConexionMuestraLaPaginaYReintentarVuelveAHoy() {
        val actividad = lanzar(enlace("https://app.hub.example/clips")).get()
        val cliente = shadowOf(web(actividad)).webViewClient
        // Host lookup failure, the kind of error a lost connection produces.
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        }
        // A subresource error, not on the main frame, must not replace the page.
        cliente.onReceivedError(web(actividad), pedido("https://app.hub.example/a.png", principal = false), error)
        assertNull(shadowOf(web(actividad)).lastLoadDataWithBaseURL)
        cliente.onReceivedError(web(actividad), pedido("https://app.hub.example/clips"), error)
        // A main-frame error loads the offline page through loadDataWithBaseURL; its button calls
        // the bridge's retry.
        val pagina = shadowOf(web(actividad)).lastLoadDataWithBaseURL.data
        assertTrue(pagina.contains("Sin conexión") && pagina.contains("onclick=\"KreskoStudioApp.reintentar()\""))
        // The offline page is reported as started before the bridge is called, as when its button
        // is pressed. The retry loads the start page, not the link that failed.
        cliente.onPageStarted(web(actividad), "about:blank", null)
        (shadowOf(web(actividad)).getJavascriptInterface("KreskoStudioApp") as MainActivity.Puente).reintentar()
        assertEquals(hoy, cargada(actividad))
    }

    @Suppress("DEPRECATION")
    @Test fun atrasVuelveEnLaHistoriaOMandaLaAppAlFondo() {
        // With history, back calls goBack once and keeps the task in front. Without it, goBack is
        // not called again and the task moves to the back while the activity stays unfinished.
        val actividad = lanzar(lanzador()).get()
        shadowOf(web(actividad)).setCanGoBack(true)
        actividad.onBackPressed()
        assertEquals(1, shadowOf(web(actividad)).goBackInvocations)
        assertFalse(shadowOf(actividad).isTaskMovedToBack)
        shadowOf(web(actividad)).setCanGoBack(false)
        actividad.onBackPressed()
        assertEquals(1, shadowOf(web(actividad)).goBackInvocations)
        assertTrue(shadowOf(actividad).isTaskMovedToBack && !actividad.isFinishing)
    }

    @Test fun alRecrearseRestauraLaPaginaEnVezDeVolverAlInicio() {
        val control = lanzar(lanzador())
        control.newIntent(enlace("https://app.hub.example/clips"))
        shadowOf(web(control.get())).pushEntryToHistory(cargada(control.get()))   // la WebView la cargó
        // recreate rebuilds the activity from saved state, and the page pushed above must come
        // back instead of the start page.
        control.recreate()
        assertEquals("https://app.hub.example/clips", cargada(control.get()))
    }
}
