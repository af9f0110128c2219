/*
 * Stand-in for the two GitHub REST API calls that Vigia makes (GitHub can't be reached here):
 *   GET /repos/{owner}/{name}/issues?labels=..&state=..&per_page=..
 *   GET /repos/{owner}/{name}/actions/workflows/{file}/runs?per_page=..
 * Served over HTTP on a loopback port with the JDK's com.sun.net.httpserver. It answers from the
 * issues and workflow runs that its caller gives it: label and state filters, newest first,
 * per_page, the runs of that workflow file only, 404 for a repo it doesn't hold.
 * Built with the test sources; Vigia is pointed at it by the system property vigia.api.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ApiGitHub : AutoCloseable {
    class Issue(val number: Int, val body: String, val labels: List<String>, val state: String = "open")
    class Run(val id: Long, val workflow: String, val status: String, val conclusion: String?, val updatedAt: String)

    /** Lo que guarda cada repo "owner/name". */
    val issues = mutableMapOf<String, MutableList<Issue>>()
    val runs = mutableMapOf<String, MutableList<Run>>()
    @Volatile var pedidos = 0

    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/repos/") { responder(it) }
        start()
    }
    val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${servidor.address.port}"

    private fun responder(x: HttpExchange) {
        pedidos++
        val ruta = x.requestURI.path.removePrefix("/repos/").split("/")
        val repo = ruta.take(2).joinToString("/")
        val q = x.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val porPagina = q["per_page"]?.toInt() ?: 30
        val respuesta = when {
            repo !in issues && repo !in runs -> null
            ruta.drop(2) == listOf("issues") -> JSONArray(issues[repo].orEmpty()
                .filter { i -> (q["state"] ?: "open").let { it == "all" || it == i.state } }
                .filter { i -> q["labels"]?.split(",")?.all { it in i.labels } ?: true }
                .sortedByDescending { it.number }.take(porPagina)
                .map { i -> JSONObject().put("number", i.number).put("body", i.body).put("state", i.state)
                    .put("labels", JSONArray(i.labels.map { JSONObject().put("name", it) })) })
            ruta.size == 6 && ruta[2] == "actions" && ruta[3] == "workflows" && ruta[5] == "runs" -> {
                val deEse = runs[repo].orEmpty().filter { it.workflow == ruta[4] }
                JSONObject().put("total_count", deEse.size).put("workflow_runs", JSONArray(deEse
                    .sortedByDescending { it.id }.take(porPagina)
                    .map { r -> JSONObject().put("id", r.id).put("path", ".github/workflows/${r.workflow}")
                        .put("status", r.status).put("conclusion", r.conclusion ?: JSONObject.NULL)
                        .put("updated_at", r.updatedAt) }))
            }
            else -> null
        }
        val cuerpo = (respuesta ?: JSONObject().put("message", "Not Found")).toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(if (respuesta == null) 404 else 200, cuerpo.size.toLong())
        x.responseBody.use { it.write(cuerpo) }
    }

    override fun close() = servidor.stop(0)
}
