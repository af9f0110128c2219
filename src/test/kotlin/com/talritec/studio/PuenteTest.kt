/*
 * Calls MainActivity's JavaScript bridge directly, as the page would, and checks what each call
 * starts: downloads in DownloadManager, outside activities and periodic work in WorkManager.
 * puenteEn starts a fresh activity and reports a page as started before it fetches the bridge. The
 * tests show the bridge acting only when that page is on the hub over https. Results are read back
 * through Robolectric shadows.
 */
package com.talritec.studio

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import androidx.startup.InitializationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PuenteTest {
    private val hub = "https://app.hub.example/#hoy"

    /** El puente registrado en la WebView, con la página que la WebView reporta al empezar a cargarla. */
    private fun puenteEn(pagina: String): Pair<MainActivity, MainActivity.Puente> {
        val actividad = lanzar(lanzador()).get()
        // Every test relies on this reported page; from a foreign or plain-http page, the bridge
        // calls below do nothing.
        shadowOf(web(actividad)).webViewClient.onPageStarted(web(actividad), pagina, null)
        return actividad to shadowOf(web(actividad)).getJavascriptInterface("KreskoStudioApp") as MainActivity.Puente
    }

    @Test fun descargarEncolaSoloClipsDeLaFabricaConNombreLimpio() {
        val (actividad, puente) = puenteEn(hub)
        val gestor = shadowOf(actividad.getSystemService(DownloadManager::class.java))
        // The name is cleaned: spaces become hyphens and the colon and exclamation mark are
        // dropped, giving Mi-clip-final.mp4. That name is also the title, the file in Download and
        // the toast text.
        puente.descargar("https://clips-demo.example/c/1.mp4", "Mi clip: final!.mp4")
        val pedido = shadowOf(gestor.getRequest(0))
        assertEquals(listOf("Mi-clip-final.mp4", "Nova Clips", "video/mp4"),
            listOf(pedido.title, pedido.description, pedido.mimeType).map { it.toString() })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, pedido.notificationVisibility)
        assertTrue(pedido.destination.toString().endsWith("/Download/Mi-clip-final.mp4"))
        assertEquals("Descargando Mi-clip-final.mp4", ShadowToast.getTextOfLatestToast())
        // A name with nothing usable left falls back to clip.mp4. The raw GitHub host is accepted
        // for this owner, and another owner is refused below.
        puente.descargar("https://raw.githubusercontent.com/clips-demo/f/main/a.mp4", " ¿? ")
        assertEquals("clip.mp4", shadowOf(gestor.getRequest(1)).title)
        puente.descargar("https://clips-demo.example/c/2.mp4", "x".repeat(200))
        // A 200-character name is cut to 110 characters before the extension is added.
        assertEquals("x".repeat(110) + ".mp4", shadowOf(gestor.getRequest(2)).title)
        // Plain http, another host, another owner on the raw host and a valid link asked from a
        // foreign page are all refused. Only the first three requests exist and no activity
        // starts.
        for (ajena in listOf("http://clips-demo.example/c.mp4", "https://otro.example/c.mp4",
                "https://raw.githubusercontent.com/otro/c.mp4")) puente.descargar(ajena, "c")
        puenteEn("https://otro.example/").second.descargar("https://clips-demo.example/c/1.mp4", "c")
        assertEquals(3, gestor.requestCount)
        assertNull(shadowOf(actividad).nextStartedActivity)
    }

    @Test fun sinGestorDeDescargasElClipSeAbreAfuera() {
        val (actividad, puente) = puenteEn(hub)
        // Without the download service, the clip address is handed to an outside activity instead.
        Shadow.extract<ShadowContextImpl>(actividad.baseContext).removeSystemService(Context.DOWNLOAD_SERVICE)
        puente.descargar("https://clips-demo.example/c/1.mp4", "c")
        assertEquals("https://clips-demo.example/c/1.mp4", shadowOf(actividad).nextStartedActivity.dataString)
    }

    @Test fun actualizarAbreLaDescargaDelApkSoloDesdeElHub() {
        val (actividad, puente) = puenteEn(hub)
        puente.actualizar()
        assertEquals("https://app.hub.example/descargas/app.apk", shadowOf(actividad).nextStartedActivity.dataString)
        // The same call from a plain-http page on the hub starts nothing.
        val (ajena, suPuente) = puenteEn("http://app.hub.example/")
        suPuente.actualizar()
        assertNull(shadowOf(ajena).nextStartedActivity)
    }

    @Test fun vigilarProgramaLaVigiaUnaVezYSinRepoLaCancela() {
        // Lo que Android hace al arrancar el proceso: crear el proveedor de androidx.startup del manifiesto.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talritec.studio.androidx-startup")
        // All vigilar calls share this unique work name, so the list holds at most one job.
        val trabajos = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("vigia-listas").get() }
        puenteEn("https://otro.example/").second.vigilar("dueno/repo")
        assertTrue(trabajos().isEmpty())
        val (actividad, puente) = puenteEn(hub)
        assertFalse(puente.vigilando())
        puente.vigilar("dueno/repo")
        // A second repo while watching still leaves one job. It repeats every hour with a
        // fifteen-minute flex and needs a connected network.
        puente.vigilar("dueno/repo-2")
        assertTrue(puente.vigilando())
        val trabajo = trabajos().single()
        assertEquals(WorkInfo.State.ENQUEUED, trabajo.state)
        assertEquals(TimeUnit.HOURS.toMillis(1), trabajo.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.MINUTES.toMillis(15), trabajo.periodicityInfo!!.flexIntervalMillis)
        assertEquals(NetworkType.CONNECTED, trabajo.constraints.requiredNetworkType)
        // Scheduling also asks for notification permission. Once the watch exists, another
        // activity scheduling again asks nothing.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(actividad).lastRequestedPermission.requestedPermissions.single())
        val (otra, otroPuente) = puenteEn(hub)
        otroPuente.vigilar("dueno/repo")
        assertNull(shadowOf(otra).lastRequestedPermission)
        // A value that is not owner/name cancels the job, and vigilando turns false.
        puente.vigilar("no es un repo")
        assertFalse(puente.vigilando())
        assertEquals(WorkInfo.State.CANCELLED, trabajos().single().state)
    }

    @Test fun versionEsElCodigoDeLaApp() {
        // version gives the package versionCode as an Int, checked against the package info below.
        assertEquals(127, puenteEn(hub).second.version())
        assertEquals(127L, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
    }
}
