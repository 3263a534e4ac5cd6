// Stand-in for the media portal at https://media-portal.example, which can't be had here: the JDK's HttpsServer on
// 127.0.0.1:443 (the hosts file beside this maps the portal's names there) doing the portal's contract from a data folder:
// users.json (users, passwords and assigned media), files/, thumbnails/<file>.png, downloads/, requests/. The folder is read
// again on each request; password changes and account requests are written back. It can't transcode: action=transcode
// serves the same bytes as action=stream.
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Portal {
    @Volatile var data = File(".")
    private val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val server by lazy {
        val password = System.getProperty("portal.password").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("portal.keystore")).use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    /** Serves the given data folder from now on; the server starts on the first call. */
    fun start(folder: File) { data = folder; server }

    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun answer(exchange: HttpExchange) = try {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val body = exchange.requestBody.readBytes()
        when {
            path == "/api/ketiplay-lite/auth" && exchange.requestMethod == "POST" -> send(exchange, auth(JSONObject(String(body)), bearer))
            path == "/api/ketiplay-lite/auth" -> send(exchange, JSONObject().put("user", account(user(bearer))))
            path == "/api/ketiplay-lite/media" -> media(exchange, user(bearer), query["action"], query["file"])
            path == "/api/ketiplay-lite/requests" && exchange.requestMethod == "POST" ->
                send(exchange, request(body, exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")))
            path.startsWith("/downloads/") -> file(exchange, File(data, "downloads/" + File(path).name))
            else -> throw Refusal(404, "Not found")
        }
    } catch (refusal: Refusal) {
        send(exchange, JSONObject().put("error", refusal.message), refusal.code)
    }

    private fun send(exchange: HttpExchange, json: JSONObject, code: Int = 200) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun file(exchange: HttpExchange, file: File) {
        if (!file.isFile) throw Refusal(404, "Not found")
        exchange.responseHeaders.set("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun users() = JSONArray(File(data, "users.json").readText())
    private fun each(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    private fun user(bearer: String?) = each(users()).firstOrNull { it.getString("login") == tokens[bearer] }
        ?: throw Refusal(401, "Authentication required")
    private fun account(user: JSONObject) = JSONObject().put("login", user.getString("login")).put("mustChangePassword", user.optBoolean("mustChangePassword"))
    private fun session(user: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.getString("login")
        return JSONObject().put("token", token).put("user", account(user))
    }

    private fun auth(json: JSONObject, bearer: String?): JSONObject = when (json.optString("action")) {
        "login" -> each(users()).firstOrNull {
            json.optString("identifier") in listOf(it.getString("login"), it.optString("email")) && it.getString("password") == json.optString("password")
        }?.let(::session) ?: throw Refusal(401, "Invalid credentials")
        "password" -> {
            val users = users()
            val login = user(bearer).getString("login")
            val changed = each(users).first { it.getString("login") == login }
            val newPassword = json.optString("newPassword")
            if (changed.getString("password") != json.optString("currentPassword")) throw Refusal(403, "Current password is wrong")
            if (newPassword.length !in 12..128) throw Refusal(400, "The new password must have 12 to 128 characters")
            changed.put("password", newPassword).put("mustChangePassword", false)
            File(data, "users.json").writeText(users.toString(2))
            tokens.remove(bearer)
            session(changed)
        }
        "logout" -> { user(bearer); tokens.remove(bearer); JSONObject() }
        else -> throw Refusal(400, "Unknown action")
    }

    private fun media(exchange: HttpExchange, user: JSONObject, action: String?, file: String?) {
        val now = System.currentTimeMillis()
        val assigned = each(user.optJSONArray("media") ?: JSONArray()).filter { it.isNull("expiresAt") || it.getLong("expiresAt") > now }
        if (action == null) return send(exchange, JSONObject().put("media", JSONArray(assigned)))
        if (assigned.none { it.getString("filePath") == file }) throw Refusal(403, "This file is not assigned to you")
        file(exchange, File(data, if (action == "thumbnail") "thumbnails/$file.png" else "files/$file"))
    }

    /** Parses the multipart form, whose parts are split on the boundary with the bytes kept as ISO-8859-1 text. */
    private fun request(body: ByteArray, boundary: String): JSONObject {
        val form = JSONObject()
        var photo: ByteArray? = null
        String(body, Charsets.ISO_8859_1).split("--$boundary").filter { "\r\n\r\n" in it }.forEach { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@forEach
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            if (name == "identityPhoto") photo = content.toByteArray(Charsets.ISO_8859_1) else form.put(name, String(content.toByteArray(Charsets.ISO_8859_1)))
        }
        if (listOf("firstName", "lastName", "email", "phone", "relationship").any { form.optString(it).isBlank() } || photo?.isNotEmpty() != true) {
            throw Refusal(400, "Every field and the photo are required")
        }
        val folder = File(data, "requests").apply { mkdirs() }
        val list = File(folder, "requests.json").let { if (it.isFile) JSONArray(it.readText()) else JSONArray() }
        val email = form.getString("email")
        if ((each(list) + each(users())).any { it.optString("email").equals(email, true) }) throw Refusal(409, "A request or an account already exists for this e-mail")
        val id = UUID.randomUUID().toString()
        File(folder, "$id.photo").writeBytes(photo!!)
        list.put(form.put("id", id))
        File(folder, "requests.json").writeText(list.toString(2))
        return JSONObject().put("message", "Votre demande a été reçue. La Direction vous écrira après validation.")
    }
}
