/*
 * Runs the Vigia worker directly with TestListenableWorkerBuilder against ApiGitHub, an HTTP
 * server on loopback whose base address reaches the worker through the vigia.api property.
 * preparar grants notification permission and stores the repo before each test; cerrar stops the
 * server and clears the property. Issues and runs are added between worker runs, so each test
 * checks that a notification is posted once and then not repeated.
 */
package com.talritec.studio

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiGitHub
import stubs.ApiGitHub.Issue
import stubs.ApiGitHub.Run

@RunWith(RobolectricTestRunner::class)
class VigiaTest {
    private val api = ApiGitHub()
    private val avisos get() = app.getSystemService(NotificationManager::class.java)

    @Before fun preparar() {
        System.setProperty("vigia.api", api.base)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit writes synchronously, so the repo is stored before the worker reads the
        // preferences.
        app.getSharedPreferences(Vigia.PREFS, 0).edit().putString("repo", "dueno/repo").commit()
    }

    @After fun cerrar() { api.close(); System.clearProperty("vigia.api") }

    private fun correr() = runBlocking { TestListenableWorkerBuilder<Vigia>(app).build().doWork() }

    /** Corre la vigía y devuelve su único aviso, o null si no avisó. */
    private fun avisoTrasCorrer(): Notification? {
        // Clearing first leaves only this run's notification; singleOrNull also gives null when
        // more than one is posted.
        avisos.cancelAll()
        correr()
        return shadowOf(avisos).allNotifications.singleOrNull()
    }

    /**
     * Sends the notification's content intent as an activity launch and returns the page that it
     * loaded.
     */
    private fun tocar(aviso: Notification?) = cargada(lanzar(shadowOf(aviso!!.contentIntent).savedIntent).get())
    private fun titulo(aviso: Notification?) = aviso?.extras?.getString(Notification.EXTRA_TITLE)
    private fun dia(texto: String) = "- [ ] `2026-12-16/$texto|daily`"
    private fun hace(horas: Int) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(System.currentTimeMillis() - horas * 3600000L)

    @Test fun unaListaNuevaAvisaUnaVezSusLineasPendientes() {
        val cuerpo = listOf(dia("a"), dia("b"), "- [x] `2026-12-16/c|daily`", dia("d") + " 🗑️",
            "- [ ] `2026-12-16/e|diario`", "- [ ] otra cosa").joinToString("\n")
        api.issues["dueno/repo"] = mutableListOf(Issue(14, dia("vieja"), listOf("aprobacion")),
            Issue(15, cuerpo, listOf("aprobacion")), Issue(16, dia("x"), listOf("otra")),
            Issue(17, dia("y"), listOf("aprobacion"), "closed"))
        val aviso = avisoTrasCorrer()
        assertEquals("3 clips nuevos para aprobar", titulo(aviso))
        assertEquals("https://app.hub.example/#aprobar", tocar(aviso))
        // A second run over the same issues posts nothing, because lines already announced are
        // remembered.
        assertEquals(null, avisoTrasCorrer())
        // One new pending line is announced on its own, with the singular title.
        api.issues["dueno/repo"]!! += Issue(18, dia("z"), listOf("aprobacion"))
        assertEquals("1 clip nuevo para aprobar", titulo(avisoTrasCorrer()))
        // An issue holding only a checked line adds no notification.
        api.issues["dueno/repo"]!! += Issue(19, "- [x] `2026-12-16/z|daily`", listOf("aprobacion"))
        assertEquals(null, avisoTrasCorrer())
    }

    @Test fun sinRepoNoLlamaYSinApiPideReintento() {
        app.getSharedPreferences(Vigia.PREFS, 0).edit().remove("repo").commit()
        // Without a stored repo, the worker succeeds without making any request.
        assertEquals(Result.success(), correr())
        assertEquals(0, api.pedidos)
        app.getSharedPreferences(Vigia.PREFS, 0).edit().putString("repo", "dueno/repo").commit()
        // With the server closed the request fails, and the worker asks to be retried.
        api.close()
        assertEquals(Result.retry(), correr())
    }

    @Test fun unaFallaRecienteDeLaFabricaAvisaUnaVez() {
        // The server returns only the runs of the workflow file asked for. A failure one hour old
        // notifies and opens the factories section.
        val corridas = mutableListOf(Run(5, "fabrica.yml", "completed", "failure", hace(1)),
            Run(9, "otro.yml", "completed", "success", hace(0)))
        api.runs["dueno/repo"] = corridas
        val aviso = avisoTrasCorrer()
        assertEquals("La fábrica falló", titulo(aviso))
        assertEquals("https://app.hub.example/#fabricas", tocar(aviso))
        assertEquals(null, avisoTrasCorrer())
        // A cancelled run with a higher id notifies again, under the same failure title.
        corridas += Run(6, "fabrica.yml", "completed", "cancelled", hace(2))
        assertEquals("La fábrica falló", titulo(avisoTrasCorrer()))
        // None of these notifies: a run still in progress, a success, or a failure last updated 13
        // hours ago.
        for (sinAviso in listOf(Run(7, "fabrica.yml", "in_progress", null, hace(0)),
                Run(8, "fabrica.yml", "completed", "success", hace(0)),
                Run(10, "fabrica.yml", "completed", "failure", hace(13)))) {
            corridas += sinAviso
            assertEquals(null, avisoTrasCorrer())
        }
    }
}
