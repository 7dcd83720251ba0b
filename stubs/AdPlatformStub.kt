// Stand-in for the ad platform's HTTP API (an HTTPS MockWebServer on localhost), used by the tests and the example.
package com.ai.osmos.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocketFactory

/**
 * Serves canned ads from `/ads.json` and creatives from `/creatives/` on the class path.
 * Every request is recorded as a [Hit]. The caller installs [sslSocketFactory] itself;
 * the stub never touches global TLS settings.
 */
class AdPlatformStub {
    data class Hit(val method: String, val path: String, val query: Map<String, List<String>>, val body: String)

    private val certificate = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val recorded = CopyOnWriteArrayList<Hit>()
    private val rawData: String = resource("/ads.json")?.toString(Charsets.UTF_8) ?: error("ads.json is not on the class path")

    /** Trusts only this stub's certificate; hostname checks stay on. */
    val sslSocketFactory: SSLSocketFactory =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()

    /** "localhost:PORT", without scheme. */
    val host: String get() = "localhost:${server.port}"

    val allHits: List<Hit> get() = recorded.toList()

    /** When true, /aclick and /events answer 500 (they are still recorded). */
    @Volatile var failEvents: Boolean = false

    fun start() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("localhost"), 0)
    }

    fun shutdown() = server.close()

    fun url(path: String): String = "https://localhost:${server.port}$path"

    fun hits(path: String): List<Hit> = recorded.filter { it.path == path }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.url
        val query = url.queryParameterNames.associateWith { name -> url.queryParameterValues(name).map { it ?: "" } }
        val hit = Hit(request.method, url.encodedPath, query, request.body?.utf8() ?: "")
        recorded += hit
        return try {
            route(hit)
        } catch (e: Exception) {
            failure(500, "stub failure: ${e.message}")
        }
    }

    private fun route(hit: Hit): MockResponse {
        val q = hit.query
        val get = hit.method == "GET"
        return when {
            hit.path == "/v2/bsda" && get -> {
                if (first(q, "client_id").isBlank()) return failure(400, "client_id is required")
                val units = q["au"].orEmpty().flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }
                val source = data().getJSONObject("ad_units")
                val ads = JSONObject()
                for (au in units) source.optJSONArray(au)?.let { ads.put(au, take(it, count(first(q, "product_count")))) }
                adsResponse(ads)
            }
            hit.path == "/v2/bsda/pt" && get -> {
                if (first(q, "client_id").isBlank()) return failure(400, "client_id is required")
                val pageType = first(q, "page_type")
                val ads = JSONObject()
                data().getJSONObject("page_types").optJSONArray(pageType)
                    ?.let { ads.put(pageType, take(it, count(first(q, "product_count")))) }
                adsResponse(ads)
            }
            hit.path == "/sda/v1" && hit.method == "POST" -> products(hit.body)
            (hit.path == "/aclick" || hit.path == "/events") && (get || hit.method == "POST") ->
                if (failEvents) json(500, """{"status":"error"}""") else json(200, """{"status":"ok"}""")
            hit.path.startsWith("/creatives/") && get -> creative(hit.path.removePrefix("/creatives/"))
            else -> failure(404, "not found")
        }
    }

    private fun products(body: String): MockResponse {
        val req = try {
            JSONObject(body)
        } catch (e: Exception) {
            return failure(400, "body must be a JSON object")
        }
        if (req.optString("client_id").isBlank()) return failure(400, "client_id is required")
        val filters = req.optJSONObject("filters") ?: JSONObject()
        val list = data().optJSONArray("products") ?: JSONArray()
        val all = (0 until list.length()).map { list.getJSONObject(it) }
        val skus = strings(req, "sku_ids") ?: strings(filters, "sku_ids")
        val keywords = strings(filters, "keywords")?.filter { it.isNotBlank() }
        val categories = strings(filters, "categories")
        val picked = when {
            skus != null -> all.filter { it.optString("sku_id") in skus }
            !keywords.isNullOrEmpty() -> all.filter { p -> keywords.any { p.optString("name").contains(it, ignoreCase = true) } }
            categories != null -> all.filter { it.optString("category") in categories }
            else -> all
        }
        val out = JSONArray()
        picked.take(count(req.optString("product_count"))).forEach { out.put(it) }
        val pageName = req.optString("page_name").ifEmpty { req.optString("page_type") }
        return adsResponse(JSONObject().put(pageName, out))
    }

    private fun creative(name: String): MockResponse {
        val bytes = if (Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+").matches(name)) resource("/creatives/$name") else null
        if (bytes == null) return failure(404, "no such creative")
        val type = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "wav" -> "audio/wav"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
        return MockResponse.Builder().code(200).setHeader("Content-Type", type).body(Buffer().write(bytes)).build()
    }

    /** The data file with every "{base}" replaced by this server's https base URL. */
    private fun data() = JSONObject(rawData.replace("{base}", url("")))

    private fun resource(path: String): ByteArray? = AdPlatformStub::class.java.getResource(path)?.readBytes()

    private fun first(q: Map<String, List<String>>, key: String) = q[key]?.firstOrNull()?.trim() ?: ""

    /** product_count: default 1 when missing, invalid or below 1. */
    private fun count(value: String) = (value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt())?.takeIf { it > 0 } ?: 1

    /** A JSON array of strings, or a single comma-separated string; null when the key is absent. */
    private fun strings(o: JSONObject, key: String): List<String>? {
        o.optJSONArray(key)?.let { a -> return (0 until a.length()).map { a.optString(it) } }
        return o.optString(key).takeIf { it.isNotEmpty() }?.split(",")?.map { it.trim() }
    }

    private fun take(source: JSONArray, n: Int): JSONArray {
        val out = JSONArray()
        for (i in 0 until minOf(n, source.length())) out.put(source.getJSONObject(i))
        return out
    }

    private fun adsResponse(ads: JSONObject) =
        json(200, JSONObject().put("data", JSONObject().put("ads", ads)).toString())

    private fun failure(code: Int, message: String) =
        json(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    private fun json(code: Int, text: String) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(text).build()
}
