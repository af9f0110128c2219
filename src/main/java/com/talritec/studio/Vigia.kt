/*
 * Runs as a periodic WorkManager job that polls the GitHub REST API for a stored repository and
 * posts local notifications. configurar saves the repository under "repo" in the "vigia"
 * preferences and schedules or cancels the job. doWork reads that same key on each run. Each run
 * first checks the latest fabrica.yml workflow run for a recent failure, then counts unchecked
 * daily lines in the highest-numbered open issue labelled aprobacion. The preferences also keep
 * "avisada" and "falloAvisado", the last issue number and run id already announced, so each event
 * produces at most one notification.
 */
package com.talritec.studio

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * El vigía: cada hora revisa si la fábrica falló y si dejó una lista de aprobación.
 * Sólo avisa cuando llega una lista NUEVA (el número de la última issue de aprobación es mayor
 * al ya avisado).
 */
class Vigia(contexto: Context, params: WorkerParameters) : CoroutineWorker(contexto, params) {

    /**
     * Returns the body only for HTTP 200. Any other status, timeout or exception collapses to
     * null, so callers cannot tell a network failure from a missing resource.
     */
    private fun leer(url: String): String? = try {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 15000; con.readTimeout = 20000
        con.setRequestProperty("Accept", "application/vnd.github+json")
        con.setRequestProperty("User-Agent", "EstudioApp-Android")
        try {
            if (con.responseCode != HttpURLConnection.HTTP_OK) null else con.inputStream.bufferedReader().use { it.readText() }
        } finally { con.errorStream?.close(); con.disconnect() }
    } catch (_: Exception) { null }

    /**
     * An unreachable issue list asks for a retry. A missing account, malformed JSON or an empty
     * list ends the run as success, so WorkManager simply waits for the next period.
     */
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val repo = prefs.getString("repo", "") ?: ""
        // REPO accepts owner/name with 1–39 and 1–100 characters from letters, digits, underscore,
        // dot and hyphen. The empty default fails it.
        if (!REPO.matches(repo)) return Result.success()   // no hay cuenta conectada: nada que vigilar
        // The failure check never affects the returned Result. It may only post its own
        // notification.
        mirarFallo(repo, prefs)

        val txt = leer("$API/repos/$repo/issues?labels=aprobacion&state=open&per_page=3")
            ?: return Result.retry()
        val lista = try { JSONArray(txt) } catch (_: Exception) { return Result.success() }
        if (lista.length() == 0) return Result.success()

        // La de número más alto es la lista MÁS nueva; se cuentan las líneas diarias pendientes de su cuerpo
        var ultimo = -1; var cuerpo = ""
        // Example: issues numbered 12, 15 and 9 leave ultimo = 15 and cuerpo holding issue 15's
        // body. optInt reads a missing number as 0.
        for (i in 0 until lista.length()) {
            val issue = lista.getJSONObject(i)
            if (issue.optInt("number") > ultimo) { ultimo = issue.optInt("number"); cuerpo = issue.optString("body") }
        }
        // LINEA_PENDIENTE matches lines starting "- [ ] " with a backticked date/text ending in
        // |daily or |diario and no trash emoji later on the line. Checked boxes do not count.
        val pendientes = LINEA_PENDIENTE.findAll(cuerpo).count()
        // Example: with 14 stored, issue 15 and 3 pending lines announce once with n = 3. The next
        // run sees 15 ≤ 15 and stays silent.
        if (ultimo > prefs.getInt("avisada", -1) && pendientes > 0) {
            // The number is stored before avisar checks permission, so a list shown to nobody
            // still counts as announced.
            prefs.edit().putInt("avisada", ultimo).apply()
            avisar(applicationContext, pendientes)
        }
        return Result.success()
    }

    /** Pregunta el ÚLTIMO run del fabrica.yml; si falló y no lo avisamos, lo notifica una sola vez. */
    private fun mirarFallo(repo: String, prefs: SharedPreferences) {
        // A null response quietly skips the failure check.
        val txt = leer("$API/repos/$repo/actions/workflows/fabrica.yml/runs?per_page=1") ?: return
        val run = try {
            // optJSONObject(0) yields null on an empty array, which reaches the same early return
            // as a parse error.
            JSONObject(txt).getJSONArray("workflow_runs").optJSONObject(0)
        } catch (_: Exception) { null } ?: return
        val id = run.optLong("id", -1)
        val termino = run.optString("status") == "completed"
        // Both failure and cancelled conclusions count as a failed run.
        val fallo = run.optString("conclusion") == "failure" || run.optString("conclusion") == "cancelled"
        if (id <= 0 || !termino || !fallo) return
        // Only a run with a higher id than the last announced one can notify.
        if (id <= prefs.getLong("falloAvisado", -1)) return
        // Sólo si quedó fresco en las últimas 12h
        val actualizo = try {
            // Only timestamps with a literal Z and no fractional seconds parse. Anything else ends
            // the check.
            val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            f.timeZone = java.util.TimeZone.getTimeZone("UTC")
            f.parse(run.optString("updated_at"))?.time
        } catch (_: Exception) { null } ?: return
        // 12 hours is 43,200,000 ms. An older failure is ignored and not recorded.
        if (System.currentTimeMillis() - actualizo > 12 * 3600000L) return
        // Recording before posting means a failure whose notice cannot be shown is not tried
        // again.
        prefs.edit().putLong("falloAvisado", id).apply()
        avisarFallo(applicationContext)
    }

    companion object {
        /**
         * One unique work name is shared by scheduling and cancelling, so at most one periodic job
         * exists.
         */
        private const val TRABAJO = "vigia-listas"
        private const val CANAL = "listas"
        const val PREFS = "vigia"
        // Base de la API de GitHub; la propiedad vigia.api la apunta a otro servidor (stubs/).
        private val API: String get() = System.getProperty("vigia.api", "https://api.github.com")
        private val REPO = Regex("^[A-Za-z0-9_.-]{1,39}/[A-Za-z0-9_.-]{1,100}$")
        // Una línea de tarea diaria sin marcar (y sin 🗑️)
        private val LINEA_PENDIENTE =
            Regex("""(?m)^- \[ \] `\d{4}-\d\d-\d\d/[^`|]+\|(daily|diario)`(?!.*🗑️)""")

        /**
         * Invalid input, including an empty string, counts as disconnecting: the key is removed
         * and the job cancelled.
         */
        fun configurar(contexto: Context, repo: String) {
            val prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val gestor = WorkManager.getInstance(contexto)
            if (!REPO.matches(repo)) {           // cuenta desconectada: deja de vigilar
                prefs.edit().remove("repo").apply()
                gestor.cancelUniqueWork(TRABAJO)
                return
            }
            prefs.edit().putString("repo", repo).apply()
            // The job has a one-hour period with a 15-minute flex window and runs only with a
            // network connection.
            val req = PeriodicWorkRequestBuilder<Vigia>(1, TimeUnit.HOURS, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE changes an existing job of this name instead of enqueueing a second one.
            gestor.enqueueUniquePeriodicWork(TRABAJO, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        /**
         * This uses the same validation as doWork, so a stored but malformed value reads as
         * inactive.
         */
        fun activo(contexto: Context): Boolean =
            REPO.matches(contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("repo", "") ?: "")

        /** ¿Hay permiso+canal de notificaciones? Crea el canal si hace falta. */
        private fun puedeAvisar(contexto: Context): Boolean {
            // Below API 33 no runtime permission is checked, so only the channel step applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    contexto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            val mgr = contexto.getSystemService(NotificationManager::class.java)
            // The channel is created once; later calls find it and reuse it.
            if (mgr.getNotificationChannel(CANAL) == null) {
                val ch = NotificationChannel(CANAL, "Clips para aprobar", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "Un aviso cuando la fábrica deja una lista nueva o falla"
                mgr.createNotificationChannel(ch)
            }
            return true
        }

        private fun avisarFallo(contexto: Context) {
            if (!puedeAvisar(contexto)) return
            val i = Intent(contexto, MainActivity::class.java)
            i.data = android.net.Uri.parse("https://app.hub.example/#fabricas")
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Request code 8 and notification id 2 keep this notice and its PendingIntent apart
            // from the list notice, which uses 7 and 1.
            val pi = PendingIntent.getActivity(contexto, 8, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val noti = NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setContentTitle("La fábrica falló")
                .setContentText("Toca para ver qué pasó y reintentar.")
                .setContentIntent(pi).setAutoCancel(true).build()
            // A SecurityException raised while posting is swallowed, so the worker does not fail
            // on it.
            try { NotificationManagerCompat.from(contexto).notify(2, noti) } catch (_: SecurityException) {}
        }

        /**
         * Repeats the permission and channel steps of puedeAvisar inline before building the list
         * notice.
         */
        private fun avisar(contexto: Context, n: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    contexto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            val mgr = contexto.getSystemService(NotificationManager::class.java)
            if (mgr.getNotificationChannel(CANAL) == null) {
                val ch = NotificationChannel(CANAL, "Clips para aprobar", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "Un aviso cuando la fábrica deja una lista nueva"
                mgr.createNotificationChannel(ch)
            }
            val i = Intent(contexto, MainActivity::class.java)
            i.data = android.net.Uri.parse("https://app.hub.example/#aprobar")
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pi = PendingIntent.getActivity(contexto, 7, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The title uses the singular only for n == 1. For example, n = 3 gives "3 clips
            // nuevos para aprobar".
            val noti = NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setContentTitle(if (n == 1) "1 clip nuevo para aprobar" else "$n clips nuevos para aprobar")
                .setContentText("La fábrica dejó la lista de hoy. Toca para verla.")
                .setContentIntent(pi).setAutoCancel(true).build()
            // The fixed id 1 makes a newer list notice replace an older one still showing.
            try { NotificationManagerCompat.from(contexto).notify(1, noti) } catch (_: SecurityException) {}
        }
    }
}
