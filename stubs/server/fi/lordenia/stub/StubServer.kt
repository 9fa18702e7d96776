/**
 * Stand-in, used by the tests and the StartApp launcher, for the app's backend (POST /api actions),
 * for the Meshtastic map API (GET /api/v1/...) and for the map tile host (GET /tiles/{z}/{x}/{y}.png,
 * plain placeholder tiles made per request). All state is in memory; it is served by the
 * JDK's com.sun.net.httpserver.HttpServer bound to 127.0.0.1 on a free port.
 */
package fi.lordenia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.UnknownHostException
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Every request goes through handle. Tile requests are served there directly; everything else goes
 * to route, and its JSON or ApiError becomes the response. All mutable state below is guarded by
 * lock, held either around a whole action or, for unlocked actions, only around the steps that
 * touch state. Call start before reading port or the URL properties.
 */
class StubServer {
    /**
     * handle turns the status into the HTTP status and the message into {"error": message}.
     */
    private class ApiError(val status: Int, message: String) : Exception(message)
    private class Link(val id: String, val title: String, val url: String)
    /**
     * Every new user starts with every catalog link visible, since both sets copy all ids from
     * USER_LINKS and MESH_LINKS.
     */
    private class User(var username: String, var password: String, var displayName: String, var email: String, val admin: Boolean) {
        val links = USER_LINKS.map { it.id }.toMutableSet()
        val meshLinks = MESH_LINKS.map { it.id }.toMutableSet()
    }
    /**
     * The user is held by reference, so a later rename through update_me does not break a pending
     * code. The username field keeps the name from request time, which is what outbox reports.
     */
    private class Reset(val username: String, val code: String, val user: User, var used: Boolean = false)
    private class PushToken(val id: Int, val username: String, val token: String, val createdAt: String)
    /**
     * from and to are node ids; a to of BROADCAST means the message went to the whole channel.
     */
    private class Message(val id: Long, val from: Long, val to: Long, val channel: Int, val text: String, val createdAt: String)
    /**
     * ms is used to work out ages; time is the preformatted text sent to clients.
     */
    private class Beat(val up: Boolean, val ms: Long, val time: String)
    /**
     * open means no bearer token is needed; locked means run holds lock for the whole call, user
     * lookup and audit included.
     */
    private class Action(val open: Boolean, val locked: Boolean, val run: (Call) -> JSONObject)
    /**
     * auditAs starts as the caller's name; when it is null after the action, api writes no audit
     * entry.
     */
    private class Call(val body: JSONObject, val user: User?, val token: String?) {
        var auditAs: String? = user?.username
        /**
         * Only for actions that are not open, where api has already rejected a missing user.
         */
        val me: User get() = user!!
        /**
         * A missing key gives "". str trims; raw does not, so passwords are stored and compared
         * exactly as sent.
         */
        fun str(key: String) = body.optString(key, "").trim()
        fun raw(key: String) = body.optString(key, "")
        /**
         * Returns the caller when admin, otherwise ends the call with 403.
         */
        fun admin() = me.also { if (!it.admin) throw ApiError(403, "Admin only") }
    }

    /**
     * Guards every collection and counter below, but not the CopyOnWriteArrayLists, which are read
     * without it.
     */
    internal val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    /**
     * The last value handed out by nextMillis, kept across seed so stamps never go backwards.
     */
    private var lastMillis = 0L
    /**
     * The time seed ran; ago counts back from it.
     */
    private var startMillis = 0L
    private val users = LinkedHashMap<String, User>()
    /**
     * Bearer token to username; one user can hold many tokens at once.
     */
    private val tokens = HashMap<String, String>()
    private val resets = mutableListOf<Reset>()
    private val ackList = mutableListOf<String>()
    private val auditLog = mutableListOf<JSONObject>()
    private val pushTokens = mutableListOf<PushToken>()
    /**
     * Keyed by the monitor's (name, url) pair, so renaming or moving a monitor starts a fresh
     * history.
     */
    private val heartbeats = HashMap<Pair<String, String>, MutableList<Beat>>()
    private val nodes = mutableListOf<JSONObject>()
    private val messages = mutableListOf<Message>()
    /**
     * Node id to its metric samples, oldest first as seeded.
     */
    private val metrics = LinkedHashMap<Long, List<JSONObject>>()
    private val meshcoreNodes = mutableListOf<JSONObject>()
    private val meshcoreMessages = mutableListOf<JSONObject>()
    private var nextAuditId = 1
    private var nextPushId = 1
    private var nextMessageId = 1L

    val port: Int get() = server?.address?.port ?: error("StubServer not started")
    val apiUrl: String get() = "http://127.0.0.1:$port/api"
    val meshtasticUrl: String get() = "http://127.0.0.1:$port"
    val tileUrl: String get() = "http://127.0.0.1:$port/tiles"
    /**
     * Every code ever issued, used ones included, oldest first.
     */
    val outbox: List<Pair<String, String>> get() = synchronized(lock) { resets.map { it.username to it.code } }
    val acks: List<String> get() = synchronized(lock) { ackList.toList() }
    /**
     * Filled by start: the first entry is this server's own port, the second a port with nothing
     * listening.
     */
    val nameServers: MutableList<Triple<String, String, Int>> = CopyOnWriteArrayList()
    val monitors: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    /**
     * ollama_chat accepts only model names in this list.
     */
    val ollamaModels: MutableList<String> = CopyOnWriteArrayList(listOf("llama3.2", "mistral"))

    fun start(): StubServer {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Daemon threads, so a server left running does not keep the JVM alive.
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // Port 0 lets the OS choose a free port; 50 is the connection backlog.
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 50)
        http.createContext("/") { handle(it) }
        http.executor = pool
        // Seeding before http.start means the first request already sees the seeded data.
        synchronized(lock) { seed() }
        http.start()
        server = http
        executor = pool
        // use closes the socket at once, so this port was free a moment ago and nothing listens on
        // it; probes to it are expected to fail.
        val closed = ServerSocket(0, 1, loopback).use { it.localPort }
        nameServers.clear()
        // port reads server, so this must come after server is set above.
        nameServers += listOf(Triple("ns1.stub", "127.0.0.1", port), Triple("ns2.stub", "127.0.0.1", closed))
        monitors.clear()
        monitors += listOf("Stub API" to "http://127.0.0.1:$port/health", "Offline service" to "http://127.0.0.1:$closed/")
        return this
    }

    /**
     * stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the workers.
     */
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    /** Strictly increasing milliseconds, so created_at text order equals time order. Lock held. */
    private fun nextMillis(): Long {
        val now = System.currentTimeMillis()
        // Example: if lastMillis is 1000 and the clock still reads 1000, this returns 1001; a
        // second call in the same millisecond returns 1002.
        lastMillis = if (now <= lastMillis) lastMillis + 1 else now
        return lastMillis
    }

    /**
     * lock is reentrant, so this also works inside actions that already hold it.
     */
    private fun stamp() = synchronized(lock) { format(nextMillis()) }
    private fun format(ms: Long): String = STAMP.format(Instant.ofEpochMilli(ms))
    /**
     * Example: ago(50) is startMillis minus 3,000,000 ms.
     */
    private fun ago(minutes: Int) = format(startMillis - minutes * 60_000L)

    /**
     * The caller must hold lock. Only mesh data is reset; users, tokens, audit entries and
     * nextMessageId survive a restart.
     */
    private fun seed() {
        listOf(nodes, messages, meshcoreNodes, meshcoreMessages).forEach { it.clear() }
        metrics.clear()
        startMillis = System.currentTimeMillis()
        lastMillis = maxOf(lastMillis, startMillis)
        // short_name is the first four characters, trimmed and upper-cased: "Bob car" gives "Bob "
        // and then "BOB".
        listOf(1001L to "Base WiFi", 1002L to "Harbour WiFi", 2001L to "Alice handheld", 2002L to "Bob car", 2003L to "Cabin repeater")
            .forEach { (id, name) -> nodes += obj("id" to id, "name" to name, "short_name" to name.take(4).trim().uppercase()) }
        fun msg(minutes: Int, from: Long, to: Long, channel: Int, text: String) {
            messages += Message(nextMessageId++, from, to, channel, text, ago(minutes))
        }
        // Ids come from nextMessageId in call order, so older messages have lower ids.
        msg(50, 2001, BROADCAST, 0, "Good morning mesh")
        msg(44, 2002, BROADCAST, 0, "Driving towards the harbour")
        msg(38, 2001, 1001, 0, "Base, do you copy?")
        msg(35, 1001, 2001, 0, "Loud and clear, Alice")
        msg(30, 2002, BROADCAST, 1, "Testing the secondary channel")
        msg(24, 2003, 1002, 0, "Cabin repeater battery low")
        msg(18, 2001, BROADCAST, 0, "Anyone near the market square?")
        msg(12, 2002, BROADCAST, 0, "Parked, signing off")
        for ((node, battery) in listOf(2001L to 90, 2002L to 70)) {
            // Three samples at 45, 30 and 15 minutes ago. For node 2001 the battery goes 90, 86,
            // 82 and the voltage 3.9, 3.85, 3.8.
            metrics[node] = (0..2).map {
                obj("created_at" to ago(45 - it * 15), "battery_level" to battery - it * 4, "voltage" to 3.9 - it * 0.05)
            }
        }
        // MeshCore times are Unix seconds, unlike the created_at strings used for Meshtastic data.
        val now = startMillis / 1000
        fun node(name: String, lat: Double, lon: Double, minutes: Int) {
            meshcoreNodes += obj("name" to name, "latitude" to lat, "longitude" to lon, "last_seen" to now - minutes * 60L)
        }
        node("Kallio node", 60.1841, 24.9497, 3)
        node("Kamppi roof", 60.1690, 24.9320, 9)
        node("Suomenlinna", 60.1454, 24.9881, 20)
        fun say(group: String, sender: String, text: String, minutes: Int) {
            meshcoreMessages += obj("group" to group, "sender" to sender, "text" to text, "sortTimestamp" to now - minutes * 60L)
        }
        say("Public", "Kallio node", "Hello from Kallio", 42)
        say("Public", "Suomenlinna", "Ferry is running late", 31)
        say("#helsinki", "Kamppi roof", "Clear skies over Kamppi", 25)
        say("#helsinki", "Kallio node", "Meetup at 18:00?", 14)
        say("#test", "Kamppi roof", "test 1 2 3", 6)
    }

    private fun handle(exchange: HttpExchange) {
        // The zoom level is matched but ignored. Example: /tiles/3/4/5.png gives x + y = 9, which
        // is odd, so the tile is sand.
        val tile = Regex("/tiles/\\d+/(\\d+)/(\\d+)\\.png").matchEntire(exchange.requestURI.path)
        // Only GET is served as a tile; any other method on a tile path falls through to route and
        // gets 404.
        if (exchange.requestMethod == "GET" && tile != null) return sendTile(exchange, tile.groupValues[1].toInt() + tile.groupValues[2].toInt())
        // A JSONException from anywhere in routing, not only from parsing the body, becomes 400.
        val (status, json) = try {
            200 to route(exchange)
        } catch (e: ApiError) {
            e.status to obj("error" to e.message)
        } catch (e: JSONException) {
            400 to obj("error" to "Invalid JSON")
        } catch (e: Exception) {
            500 to obj("error" to e.toString())
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    /** A 256×256 PNG in one solid colour, green or sand as x + y is even or odd, so tiles can be told apart. */
    private fun sendTile(exchange: HttpExchange, xPlusY: Int) {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 256, 256, IntArray(256 * 256) { if (xPlusY % 2 == 0) 0xBCD6B2 else 0xD6C8AA }, 0, 256)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    /**
     * The trailing slash is trimmed, so /api/ is treated as /api. Example: /ack/abc splits into
     * ["ack", "abc"].
     */
    private fun route(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path.trimEnd('/')
        val parts = path.split('/').drop(1)
        // Only POST bodies are read; the body of any other method is never consumed.
        val body = if (method == "POST") exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) } else ""
        return when {
            method == "POST" && path == "/api" -> api(JSONObject(body), exchange.requestHeaders.getFirst("Authorization"))
            // Records the id for tests to read through acks, whatever the body holds.
            method == "POST" && parts.size == 2 && parts[0] == "ack" -> synchronized(lock) { ackList += parts[1]; ok() }
            method == "GET" && path == "/health" -> obj("status" to "ok")
            // Example: /api/v1/nodes/1001 becomes ["nodes", "1001"] after dropping "api" and "v1".
            // A bare /api/v1 does not match and gets 404.
            method == "GET" && path.startsWith("/api/v1/") -> meshtastic(parts.drop(2), query(exchange.requestURI.rawQuery))
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun query(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        // Padding with "" makes a bare key such as b in a=1&b map to "". With duplicate keys,
        // associate keeps the last one.
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun meshtastic(parts: List<String>, query: Map<String, String>): JSONObject = synchronized(lock) {
        // Ids are compared as text, so "01001" finds no node.
        fun node(id: String) = nodes.firstOrNull { it.getLong("id").toString() == id } ?: throw ApiError(404, "Node not found")
        // A missing or blank filter is ignored, but a value that is not a number gives 400.
        fun filter(key: String) = query[key]?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { it.toLongOrNull() ?: throw ApiError(400, "Bad $key filter") }
        when {
            parts == listOf("nodes") -> obj("nodes" to arr(nodes))
            parts.size == 2 && parts[0] == "nodes" -> obj("node" to node(parts[1]))
            parts.size == 3 && parts[0] == "nodes" && parts[2] == "device-metrics" -> {
                // The node is looked up first, so an unknown node gives 404, while a known node
                // without samples gives an empty list.
                val list = metrics[node(parts[1]).getLong("id")].orEmpty()
                // Sorting on the text is time order because STAMP is fixed-width UTC.
                obj("device_metrics" to arr(list.sortedByDescending { it.getString("created_at") }))
            }
            parts == listOf("text-messages") -> {
                val (channel, from, to) = listOf("channel", "from", "to").map(::filter)
                // The channel filter matches broadcasts only, so channel=0 leaves out the direct
                // message from 2001 to 1001.
                val list = messages.filter { m ->
                    (channel == null || (m.to == BROADCAST && m.channel.toLong() == channel)) &&
                        (from == null || m.from == from) && (to == null || m.to == to)
                }.sortedWith(compareByDescending<Message> { it.createdAt }.thenByDescending { it.id })
                obj("text_messages" to arr(list.map(::messageJson)))
            }
            parts == listOf("stats") ->
                obj("nodes" to nodes.size, "text_messages" to messages.size, "device_metrics" to metrics.values.sumOf { it.size })
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun messageJson(m: Message) =
        obj("id" to m.id, "from" to m.from, "to" to m.to, "channel" to m.channel, "text" to m.text, "created_at" to m.createdAt)

    private fun api(body: JSONObject, authorization: String?): JSONObject {
        val name = body.optString("action", "")
        // The action is looked up before any auth check, so an unknown action gives 400 even
        // without a token.
        val action = actions[name] ?: throw ApiError(400, "Unknown action")
        // The "Bearer " prefix is matched case-insensitively and seven characters are cut; any
        // other scheme leaves token null.
        val token = authorization?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        fun run(): JSONObject {
            // Open actions get no user even when a valid token is sent, though Call still receives
            // the token.
            val user = if (action.open) null else synchronized(lock) { token?.let { tokens[it] }?.let { users[it] } }
                ?: throw ApiError(401, "Not logged in")
            val call = Call(body, user, token)
            val result = action.run(call)
            // The audit entry is written only after the action returns, so an action that throws
            // leaves no entry.
            synchronized(lock) {
                call.auditAs?.let {
                    auditLog += obj("id" to nextAuditId++, "created_at" to stamp(), "username" to it, "action" to name)
                }
            }
            return result
        }
        // Unlocked actions take the lock only for the user lookup and the audit entry, so their
        // own slow work runs unlocked.
        return if (action.locked) synchronized(lock) { run() } else run()
    }

    private val actions: Map<String, Action> = mapOf(
        "setup" to open { c ->
            if (users.isNotEmpty()) throw ApiError(409, "Setup already done")
            // Only possible while no user exists; the first user becomes admin and is logged in at
            // once.
            session(newUser(c, admin = true))
        },
        "login" to open { c ->
            val u = users[c.str("username")]?.takeIf { it.password == c.raw("password") }
                ?: throw ApiError(401, "Invalid username or password")
            // The user is null for open actions, so the audit name has to be set here.
            c.auditAs = u.username
            session(u)
        },
        "register" to open { c -> newUser(c, admin = false); ok() },
        "request_password_reset" to open { c ->
            val (name, email) = c.str("username") to c.str("email")
            // Matches the exact username or a case-insensitive email, taking the first user in
            // insertion order.
            val u = users.values.firstOrNull {
                (name.isNotEmpty() && it.username == name) || (email.isNotEmpty() && it.email.equals(email, true))
            }
            if (u != null) {
                var code: String
                // Six digits with zero padding, so 42 becomes "000042". Drawing again until no
                // unused reset holds the code keeps unused codes unique; used codes may come up
                // again.
                do code = "%06d".format(random.nextInt(1_000_000)) while (resets.any { !it.used && it.code == code })
                resets += Reset(u.username, code, u)
                println("Password reset code for ${u.username}: $code")
            }
            // When no user matches, auditAs is null, so no entry is written, yet the reply is
            // still ok.
            c.auditAs = u?.username
            ok()
        },
        "reset_password" to open { c ->
            val reset = resets.lastOrNull { !it.used && it.code == c.str("code") } ?: throw ApiError(400, "Invalid reset code")
            // Checked before used is set, so a failed attempt leaves the code usable.
            if (c.raw("password").isBlank()) throw ApiError(400, "Password required")
            reset.used = true
            reset.user.password = c.raw("password")
            c.auditAs = reset.user.username
            ok()
        },
        "biometric_login" to authed { ok() },
        "update_me" to authed { c ->
            val u = c.me
            val old = u.username
            // newUsername wins over username; when both are empty the name stays the same.
            val wanted = c.str("newUsername").ifEmpty { c.str("username") }.ifEmpty { old }
            if (wanted != old) {
                if (users.containsKey(wanted)) throw ApiError(409, "Username taken")
                users.remove(old)
                users[wanted] = u
                u.username = wanted
                // Every token of the old name moves to the new one, so the user's other sessions
                // stay valid.
                tokens.replaceAll { _, n -> if (n == old) wanted else n }
            }
            // Changed only when the key is present; an empty value falls back to the (possibly
            // new) username.
            if (c.body.has("displayName")) u.displayName = c.str("displayName").ifEmpty { wanted }
            if (c.body.has("email")) u.email = c.str("email")
            // Only the calling token is swapped for a new session; other tokens remain.
            c.token?.let { tokens.remove(it) }
            session(u)
        },
        "change_password" to authed { c ->
            if (c.raw("currentPassword") != c.me.password) throw ApiError(400, "Current password is wrong")
            if (c.raw("newPassword").isBlank()) throw ApiError(400, "New password required")
            c.me.password = c.raw("newPassword")
            ok()
        },
        "create_user" to authed { c ->
            c.admin()
            // Only role "admin" gives an admin. The audit entry is under the creating admin, since
            // newUser changes auditAs only when nobody is logged in.
            obj("user" to userJson(newUser(c, admin = c.str("role") == "admin")))
        },
        "list_users" to authed { c ->
            c.admin()
            obj("users" to arr(users.values.sortedBy { it.username }.map {
                obj("username" to it.username, "displayName" to it.displayName, "email" to it.email, "role" to role(it))
            }))
        },
        "audit_log" to authed { c -> c.admin(); obj("entries" to arr(auditLog)) },
        "user_links" to authed { c ->
            c.admin()
            val u = userNamed(c.str("visibilityUsername"))
            // Lists the whole catalog with a visible flag for each link.
            obj("links" to links(USER_LINKS, u.links, true), "meshtasticLinks" to links(MESH_LINKS, u.meshLinks, true))
        },
        "update_visible_links" to authed { c ->
            val u = userNamed(c.str("visibilityUsername").ifEmpty { c.me.username }.also { c.admin() })
            for ((key, catalog, target) in listOf(
                Triple("visibleUserLinkIds", USER_LINKS, u.links), Triple("visibleMeshtasticLinkIds", MESH_LINKS, u.meshLinks),
            )) {
                // A missing key leaves that set as it was; a present array replaces it entirely.
                val ids = c.body.optJSONArray(key) ?: continue
                val wanted = (0 until ids.length()).map { ids.optString(it) }.toSet()
                target.clear()
                // Ids not in the catalog are dropped.
                catalog.filter { it.id in wanted }.forEach { target += it.id }
            }
            ok()
        },
        "push_tokens" to authed { c ->
            c.admin()
            obj("tokens" to arr(pushTokens.map {
                obj("id" to it.id, "username" to it.username, "token" to it.token, "created_at" to it.createdAt)
            }))
        },
        "delete_push_token" to authed { c ->
            c.admin()
            // A missing id becomes -1, which matches no token and gives 404.
            if (!pushTokens.removeIf { it.id == c.body.optInt("id", -1) }) throw ApiError(404, "Push token not found")
            ok()
        },
        "register_push_token" to authed { c ->
            val token = c.str("token").ifEmpty { throw ApiError(400, "Token required") }
            // Registering a known token again moves it to the caller under a new id.
            pushTokens.removeIf { it.token == token }
            pushTokens += PushToken(nextPushId++, c.me.username, token, stamp())
            ok()
        },
        "gemini_chat" to authed { c -> chat(c, "Gemini", "gemini-2.0-flash") },
        "openai_chat" to authed { c -> chat(c, "ChatGPT", "gpt-4o-mini") },
        "ollama_chat" to authed { c -> chat(c, "Ollama", null) },
        "ollama_models" to authed { obj("models" to arr(ollamaModels.toList())) },
        "ns_status" to unlocked {
            obj("servers" to arr(nameServers.toList().map { (name, host, nsPort) ->
                val started = System.nanoTime()
                val (up, detail) = try {
                    Socket().use { it.connect(InetSocketAddress(host, nsPort), 500) }
                    true to "connected in ${(System.nanoTime() - started) / 1_000_000} ms"
                } catch (e: Exception) {
                    false to (e.message ?: e.javaClass.simpleName)
                }
                obj("name" to name, "host" to host, "port" to nsPort, "up" to up, "detail" to detail)
            }))
        },
        "domain_check" to unlocked { c ->
            val domain = c.str("domain").ifEmpty { throw ApiError(400, "Domain required") }
            val addresses = try {
                // Resolves through the JVM's DNS lookup. An unknown name gives resolves false and
                // an empty address list.
                InetAddress.getAllByName(domain).map { it.hostAddress }.distinct()
            } catch (e: UnknownHostException) {
                null
            }
            obj("domain" to domain, "resolves" to (addresses != null), "addresses" to arr(addresses.orEmpty()))
        },
        "uptime" to unlocked { c -> uptime(c) },
        "meshtastic_send" to authed { c ->
            val node = c.str("node")
            // The node must be visible to the caller and in MESH_LINKS; catalog ids are digits, so
            // toLong below succeeds.
            if (node !in c.me.meshLinks || MESH_LINKS.none { it.id == node }) throw ApiError(403, "Node not allowed")
            val text = c.str("text").ifEmpty { throw ApiError(400, "Text required") }
            // A key counts only when present, not JSON null, and not blank after trimming. A value
            // that is not a number then falls back to the default in optLong.
            fun given(key: String) = !c.body.isNull(key) && c.str(key).isNotEmpty()
            val to = if (given("to")) c.body.optLong("to", BROADCAST) else BROADCAST
            val channel = if (given("channel")) c.body.optInt("channel", 0) else 0
            // The sending node's id becomes from; stamp takes the lock already held here.
            val message = Message(nextMessageId++, node.toLong(), to, channel, text, stamp())
            messages += message
            obj("ok" to true, "message" to messageJson(message))
        },
        "meshcore" to authed {
            obj("nodes" to arr(meshcoreNodes), "messages" to arr(meshcoreMessages))
        },
    )

    /**
     * Open actions are always locked. Unlocked actions still need a login, since open is false.
     */
    private fun open(run: (Call) -> JSONObject) = Action(open = true, locked = true, run = run)
    private fun authed(run: (Call) -> JSONObject) = Action(open = false, locked = true, run = run)
    private fun unlocked(run: (Call) -> JSONObject) = Action(open = false, locked = false, run = run)

    /** New user from the call's fields; audited as the new user unless someone logged in acts. */
    private fun newUser(c: Call, admin: Boolean): User {
        val name = c.str("username")
        // The username is trimmed and the password kept raw, but a blank password is refused.
        if (name.isEmpty() || c.raw("password").isBlank()) throw ApiError(400, "Username and password required")
        if (users.containsKey(name)) throw ApiError(409, "Username taken")
        // Set only when nobody is logged in (setup, register), so the entry names the new user.
        if (c.user == null) c.auditAs = name
        val u = User(name, c.raw("password"), c.str("displayName").ifEmpty { name }, c.str("email"), admin)
        users[name] = u
        return u
    }

    private fun userNamed(name: String) = users[name] ?: throw ApiError(404, "User not found")
    private fun role(u: User) = if (u.admin) "admin" else "user"

    private fun session(u: User): JSONObject {
        // A random UUID per login, so sessions from several logins coexist.
        val token = UUID.randomUUID().toString()
        tokens[token] = u.username
        return obj("token" to token, "user" to userJson(u))
    }

    private fun userJson(u: User) = obj(
        "username" to u.username, "displayName" to u.displayName, "email" to u.email, "role" to role(u), "isAdmin" to u.admin,
        "links" to links(USER_LINKS, u.links, false), "meshtasticLinks" to links(MESH_LINKS, u.meshLinks, false),
    )

    private fun links(catalog: List<Link>, visible: Set<String>, withFlag: Boolean) = arr(
        catalog.filter { withFlag || it.id in visible }.map {
            // With withFlag false the visible value is null, and obj leaves the key out.
            obj("id" to it.id, "title" to it.title, "url" to it.url, "visible" to if (withFlag) it.id in visible else null)
        },
    )

    private fun chat(c: Call, provider: String, defaultModel: String?): JSONObject {
        val message = c.str("message").ifEmpty { throw ApiError(400, "Message required") }
        // Ollama (no default model) needs a model from ollamaModels and no key; the others need
        // apiKey and default the model.
        val model = if (defaultModel == null) {
            c.str("model").takeIf { it in ollamaModels } ?: throw ApiError(400, "Unknown model")
        } else {
            if (c.str("apiKey").isEmpty()) throw ApiError(400, "API key required")
            c.str("model").ifEmpty { defaultModel }
        }
        val system = c.str("systemPrompt").let { if (it.isEmpty()) "" else " ($it)" }
        // Example: Gemini with systemPrompt "Be brief" and message "hi" replies "[Gemini
        // gemini-2.0-flash] (Be brief) You said: hi".
        return obj("reply" to "[$provider $model]$system You said: $message")
    }

    /** Probes every monitor outside the lock, then records heartbeats only on change or after 60 s. */
    private fun uptime(c: Call): JSONObject {
        // Admins always pass; others need uptime_kuma among their visible links.
        synchronized(lock) { if (!c.me.admin && "uptime_kuma" !in c.me.links) throw ApiError(403, "Uptime not allowed") }
        // Monitors are copied and probed without the lock, since each probe can wait up to about
        // two seconds.
        val checked = monitors.toList().map { it to probe(it.second) }
        synchronized(lock) {
            val (group, beatsJson, uptimeJson) = Triple(JSONArray(), JSONObject(), JSONObject())
            val now = System.currentTimeMillis()
            checked.forEachIndexed { index, (monitor, up) ->
                val id = index + 1
                val beats = heartbeats.getOrPut(monitor) { mutableListOf() }
                val last = beats.lastOrNull()
                // A beat is added for the first check, on a change of state, or 60 s after the
                // last beat.
                if (last == null || last.up != up || now - last.ms >= 60_000) {
                    nextMillis().let { beats += Beat(up, it, format(it)) }
                }
                // Uptime covers only the last 24 hours, but beats are never trimmed and all of
                // them appear in heartbeatList.
                val recent = beats.filter { now - it.ms < 86_400_000L }
                group.put(obj("id" to id, "name" to monitor.first))
                beatsJson.put("$id", arr(beats.map { obj("status" to if (it.up) 1 else 0, "time" to it.time) }))
                // Example: up, up, down in the last day gives "1_24" = 2/3, about 0.667.
                uptimeJson.put("${id}_24", if (recent.isEmpty()) 0.0 else recent.count { it.up }.toDouble() / recent.size)
            }
            return obj(
                "publicGroupList" to arr(listOf(obj("name" to "Services", "monitorList" to group))),
                "heartbeatList" to beatsJson, "uptimeList" to uptimeJson,
            )
        }
    }

    /**
     * Any 2xx or 3xx counts as up, and redirects are not followed; any exception, including a
     * timeout, counts as down.
     */
    private fun probe(url: String): Boolean = try {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 1000
        conn.readTimeout = 1000
        conn.instanceFollowRedirects = false
        try { conn.responseCode in 200..399 } finally { conn.disconnect() }
    } catch (e: Exception) {
        false
    }

    private fun ok() = obj("ok" to true)

    /** JSON object from pairs; null values are left out. */
    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }
    private fun arr(items: Iterable<Any>) = JSONArray().apply { items.forEach { put(it) } }

    private companion object {
        /**
         * As a destination it means all nodes on the channel; it lies far above the seeded node
         * ids.
         */
        const val BROADCAST = 4294967295L
        /**
         * Fixed width with milliseconds and UTC, so comparing the text compares times.
         */
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        /**
         * uptime checks the uptime_kuma id, and the ids are the keys of update_visible_links.
         */
        val USER_LINKS = listOf(
            Link("ns_status", "NS status", "app://ns-status"),
            Link("domain_check", "Domain check", "app://domain-check"),
            Link("gemini", "Google Gemini", "app://gemini-chat"),
            Link("chatgpt", "ChatGPT", "app://chatgpt-chat"),
            Link("ollama", "Ollama", "app://ollama-chat"),
            Link("meshtastic", "Meshtastic", "app://meshtastic"),
            Link("meshcore", "MeshCore", "app://meshcore"),
            Link("uptime_kuma", "Uptime", "https://uptime.example"),
            Link("webmail", "Webmail", "https://mail.example/"),
        )
        /**
         * The ids are node ids as text, which meshtastic_send parses into the sender id.
         */
        val MESH_LINKS = listOf(
            Link("1001", "Base WiFi node", "https://meshtastic.example/nodes/1001"),
            Link("1002", "Harbour WiFi node", "https://meshtastic.example/nodes/1002"),
        )
    }
}
