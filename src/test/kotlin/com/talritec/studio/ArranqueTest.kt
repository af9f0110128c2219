/*
 * Checks, under Robolectric, that MainActivity starts from the launcher with its WebView set up,
 * and that every generated R id maps back to its own resource. The first test reads the WebView
 * through its shadow: the loaded URL, the background colour, the settings, the registered bridge,
 * and the padding after insets are dispatched.
 */
package com.talritec.studio

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Test fun elLanzadorAbreElHubAPantallaCompleta() {
        val web = web(lanzar(lanzador()).get())
        assertEquals("https://app.hub.example/#hoy", shadowOf(web).lastLoadedUrl)
        assertEquals(0xFF0F3D3E.toInt(), shadowOf(web).backgroundColor)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertTrue(userAgentString.endsWith(" KreskoStudioApp/1"))
        }
        assertTrue(shadowOf(web).getJavascriptInterface("KreskoStudioApp") is MainActivity.Puente)
        val barras = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        ViewCompat.dispatchApplyWindowInsets(web, barras)
        // Insets.of takes left, top, right and bottom, so each system-bar inset must come back as
        // the padding on the same side.
        assertEquals(listOf(1, 2, 3, 4), listOf(web.paddingLeft, web.paddingTop, web.paddingRight, web.paddingBottom))
    }

    @Test fun cadaIdDeRNombraSuRecurso() {
        val recursos = app.resources
        for (tipo in R::class.java.declaredClasses) for (campo in tipo.declaredFields) {
            // R fields are static, so getInt takes null as its receiver; a mismatch means the id
            // names some other resource.
            val id = campo.getInt(null)
            assertEquals("${tipo.simpleName}/${campo.name}",
                "${recursos.getResourceTypeName(id)}/${recursos.getResourceEntryName(id)}")
        }
    }
}
