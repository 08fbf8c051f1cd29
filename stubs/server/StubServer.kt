// Stand-in for the app's backend API server (/v2/...) and its live-game server (event feed and
// answers), which can't be had here: in memory, seeded from seed.json (on the test class path, or
// stubs/server/seed.json, or the file named by the system property stubserver.seed). It shares
// nothing with the app but the wire format, and binds 127.0.0.1 only.
package live.stream.trivia.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.lang.management.ManagementFactory
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.management.ObjectName

/**
 * Tests: [start] once (again is a no-op), [reset] for fresh seed state, [phaseTimes] to shorten
 * the live game, [startGame] to (re)start a game's run, and the lookups below to see what the
 * server holds.
 */
object StubServer {

    const val DEFAULT_PORT = 8089

    internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var world: World? = null
    private var phaseOverride: PhaseTimes? = null

    @Volatile
    var port = DEFAULT_PORT
        private set

    /** The host the server names in GameResponse.host: this server. */
    val host: String get() = "127.0.0.1:$port"

    @Synchronized
    private fun current(): World = world ?: World.load().also { world = it }

    /**
     * Starts serving on 127.0.0.1:[port] and starts the seed's live games. When already serving on
     * that port it just returns. Another copy of this class in the JVM (another class loader, e.g.
     * a Robolectric sandbox) that serves the port is stopped first.
     */
    @Synchronized
    fun start(port: Int = DEFAULT_PORT) {
        if (server != null) {
            if (this.port == port) return
            stop()
        }
        // another copy of this class (another class loader, e.g. a Robolectric sandbox) may serve the port
        val beans = ManagementFactory.getPlatformMBeanServer()
        val name = controlName(port)
        if (beans.isRegistered(name)) beans.invoke(name, "stop", null, null)
        val w = current()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-server-$port").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        this.port = port
        beans.registerMBean(Control(), name)
        startLiveGames(w)
    }

    /** Stops serving; open event feeds are closed. The in-memory state stays until [reset]. */
    @Synchronized
    fun stop() {
        val s = server ?: return
        world?.let { w -> synchronized(w) { stopRuns(w) } }
        s.stop(0)
        executor?.shutdownNow()
        val beans = ManagementFactory.getPlatformMBeanServer()
        if (beans.isRegistered(controlName(port))) beans.unregisterMBean(controlName(port))
        server = null
        executor = null
    }

    private fun controlName(port: Int) = ObjectName("live.stream.trivia.stub:type=StubServer,port=$port")

    /** JVM-wide handle (JMX) by which another copy of this class stops this one. */
    interface ControlMBean {
        fun stop()
    }

    class Control : ControlMBean {
        override fun stop() = StubServer.stop()
    }

    /** Reloads the seed: fresh in-memory state (accounts, tokens, activity, answers...). Live games start over. */
    @Synchronized
    fun reset() {
        world?.let { w -> synchronized(w) { stopRuns(w) } }
        val w = World.load()
        world = w
        if (server != null) startLiveGames(w)
    }

    /**
     * Phase times of live-game runs started from now on, e.g. by [startGame] (the seed's unless set;
     * a setting stays across [reset]).
     */
    var phaseTimes: PhaseTimes
        @Synchronized get() = phaseOverride ?: current().seedPhaseTimes
        @Synchronized set(value) {
            phaseOverride = value
        }

    /** Goes back to the seed's phase times. */
    @Synchronized
    fun useSeedPhaseTimes() {
        phaseOverride = null
    }

    /**
     * (Re)starts [gameId]'s live run from the beginning with fresh game state: feeds open on the
     * old run are closed, the game shows as active, and the first question starts once the lobby
     * time has passed and at least [waitForFeeds] event feeds are connected.
     */
    fun startGame(gameId: String, waitForFeeds: Int = 0) {
        val w = current()
        val times = phaseTimes
        synchronized(w) {
            val g = w.game(gameId) ?: throw IllegalArgumentException("no game $gameId in the seed")
            require(g.questions.isNotEmpty()) { "game $gameId has no questions" }
            w.runs.remove(g.id)?.cancel()
            launch(w, g, times, waitForFeeds)
        }
    }

    private fun launch(w: World, g: World.GameRec, times: PhaseTimes, waitForFeeds: Int) {
        val run = LiveRun(w, g, times, waitForFeeds) { ended ->
            synchronized(w) {
                if (w.runs[g.id] === ended) launch(w, g, times, 0)
            }
        }
        w.runs[g.id] = run
        run.start()
    }

    private fun startLiveGames(w: World) {
        val times = phaseTimes
        synchronized(w) {
            w.games.filter { it.live && it.questions.isNotEmpty() && it.id !in w.runs }.forEach { launch(w, it, times, 0) }
        }
    }

    private fun stopRuns(w: World) {
        w.runs.values.forEach { it.cancel() }
        w.runs.clear()
    }

    // ---- lookups for tests ----

    private fun <T> read(block: World.() -> T): T {
        val w = current()
        return synchronized(w) { w.block() }
    }

    /** The id of the seed's live game. */
    val liveGameId: String get() = read { games.first { it.live }.id }

    val goldSku: String get() = read { goldSku }

    fun questions(gameId: String): List<QuestionInfo> = read {
        game(gameId)?.questions?.map { q ->
            QuestionInfo(q.id, q.text, q.choices.map { ChoiceInfo(it.id, it.text, it.id == q.correctChoice) })
        } ?: emptyList()
    }

    /** The phase of [gameId]'s run (LOBBY, QUESTION_OPEN, QUESTION_CLOSED, QUESTION_RESULT, WINNERS, ENDED), null without a run. */
    fun gamePhase(gameId: String): String? = read { game(gameId)?.let { runs[it.id] }?.phase?.name }

    fun user(username: String): UserSnapshot? = read {
        userByName(username)?.let { u ->
            UserSnapshot(u.id, u.username, u.facebookId, u.accountKitId, u.email, u.balance, u.heartPieces, u.subscribed,
                    u.banned, u.admin, u.gamesPlayed, u.receiveOptIn,
                    u.devices.map { DeviceSnapshot(it.id, it.type, it.token, it.firebaseRegistrationToken) })
        }
    }

    /** The user's top-level activity items, newest first. */
    fun activity(username: String): List<ActivitySnapshot> = read {
        userByName(username)?.activity?.sortedByDescending { it.updated }?.map {
            ActivitySnapshot(it.id, it.updated, it.type, it.subtype, it.amount, it.customField, it.children?.size ?: 0)
        } ?: emptyList()
    }

    fun withdrawals(): List<WithdrawalRecord> = read { withdrawals.toList() }

    /** Every answer received, in order, with whether it was accepted. */
    fun answers(): List<AnswerRecord> = read { answers.toList() }

    fun setHeartPieces(username: String, heartPieces: Int) = read { userByName(username)!!.heartPieces = heartPieces }

    // ---- HTTP ----

    private class Reply(val status: Int, val body: Any?)

    private class Call(
        val ex: HttpExchange,
        val world: World,
        val params: List<String>,
        val query: Map<String, String>,
        val body: String,
        var user: World.UserRec? = null
    ) {
        val me get() = user!!
        fun json(): JsonObject? = try {
            gson.fromJson(body, JsonObject::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Call) -> Reply?) {
        val parts = pattern.split('/')

        /** The path's values for the pattern's `*` parts, or null if the path doesn't match. */
        fun match(method: String, segs: List<String>): List<String>? {
            if (method != this.method || segs.size != parts.size) return null
            val params = mutableListOf<String>()
            for (i in parts.indices) {
                when (parts[i]) {
                    "*" -> params.add(segs[i])
                    segs[i] -> {}
                    else -> return null
                }
            }
            return params
        }
    }

    internal fun error(code: String, message: String) =
            linkedMapOf<String, Any?>("errorCode" to code, "errorMessage" to message, "retryable" to false)

    private fun fail(status: Int, code: String, message: String) = Reply(status, error(code, message))

    private val routes = listOf(
            Route("POST", "oauth/token", false, ::logIn),
            Route("POST", "users", false, ::signUp),
            Route("HEAD", "users/*", false, ::checkUsername),
            Route("POST", "users/device", true, ::registerDevice),
            Route("POST", "users/subscription", true, ::createSubscription),
            Route("GET", "users/activity", true, ::activity),
            Route("GET", "users/activity/*/children", true, ::activityChildren),
            Route("GET", "users/*", true, ::getUser),
            Route("PUT", "users/*", true, ::updateUser),
            Route("PUT", "users/*/withdrawal-request", true, ::requestWithdrawal),
            Route("GET", "season", true, ::season),
            Route("GET", "category/scores", true, ::categoryScores),
            Route("GET", "games", true, ::games),
            Route("GET", "event-feed/games/*", true, ::eventFeed),
            Route("POST", "games/*/questions/*/responses", true, ::submitAnswer)
    )

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            val segs = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            val method = ex.requestMethod.uppercase()
            val w = current()
            val reply = when {
                segs.size == 2 && segs[0] == "media" -> media(ex, w, segs[1])
                segs.size == 3 && segs[0] == "v2" && segs[1] == "media" -> media(ex, w, segs[2])
                segs.firstOrNull() == "v2" -> {
                    val path = segs.drop(1)
                    val found = routes.asSequence().mapNotNull { r -> r.match(method, path)?.let { r to it } }.firstOrNull()
                    if (found == null) {
                        fail(404, "NOT_FOUND", "No such endpoint: $method ${ex.requestURI.path}")
                    } else {
                        val (route, params) = found
                        val call = Call(ex, w, params, query(ex.requestURI.rawQuery), body)
                        val denied = if (route.auth) authenticate(call) else null
                        denied ?: route.handler(call)
                    }
                }
                else -> fail(404, "NOT_FOUND", "No such endpoint: $method ${ex.requestURI.path}")
            }
            if (reply != null) respond(ex, reply)
        } catch (e: Exception) {
            try {
                respond(ex, fail(500, "SERVER_ERROR", e.toString()))
            } catch (ignored: Exception) {
            }
        } finally {
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange, reply: Reply) {
        if (ex.requestMethod.equals("HEAD", ignoreCase = true) || reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1)
            return
        }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> =
            raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            } ?: emptyMap()

    /** Sets the call's user from the Bearer token, or answers 401. */
    private fun authenticate(call: Call): Reply? {
        val header = call.ex.requestHeaders.getFirst("Authorization")
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val w = call.world
        val user = synchronized(w) { w.tokens[token]?.let { w.userById(it) } }
                ?: return fail(401, "INVALID_TOKEN", "Missing or unknown access token")
        if (user.banned) return fail(401, "USER_BANNED", "This account has been banned")
        call.user = user
        return null
    }

    private fun device(o: JsonObject) = World.DeviceRec(o.str("id"), o.str("type"), o.str("token"), o.str("firebaseRegistrationToken"))

    private fun auth(w: World, u: World.UserRec) = Reply(200, linkedMapOf("oauth" to w.issueTokens(u), "user" to w.userJson(u)))

    private fun logIn(c: Call): Reply {
        val o = c.json() ?: return fail(400, "INVALID_REQUEST", "Malformed body")
        val w = c.world
        synchronized(w) {
            val fb = o.obj("facebook")?.str("userId")
            val ak = o.obj("accountKit")?.str("accountId")
            val user = when {
                fb != null -> w.users.firstOrNull { it.facebookId == fb }
                ak != null -> w.users.firstOrNull { it.accountKitId == ak }
                else -> null
            } ?: return fail(404, "NO_SUCH_USER", "No account for these credentials")
            o.obj("device")?.let { w.addDevice(user, device(it)) }
            return auth(w, user)
        }
    }

    private fun signUp(c: Call): Reply {
        val o = c.json() ?: return fail(400, "INVALID_REQUEST", "Malformed body")
        val w = c.world
        synchronized(w) {
            val authData = o.obj("authData")
            val fb = authData?.obj("facebook")?.str("userId")
            val ak = authData?.obj("accountKit")?.str("accountId")
            val username = o.str("username")?.trim()
            if ((fb == null && ak == null) || username.isNullOrEmpty()) {
                return fail(400, "INVALID_REQUEST", "Credentials and username are required")
            }
            if ((fb != null && w.users.any { it.facebookId == fb }) || (ak != null && w.users.any { it.accountKitId == ak })) {
                return fail(400, "ACCOUNT_EXISTS", "This account is already registered")
            }
            if (fb == null) {
                val phone = w.accountKitPhoneNumbers[ak]
                if (phone == null || w.allowedPhonePrefixes.none { phone.startsWith(it) }) {
                    return fail(400, "INVALID_COUNTRY_PREFIX", "Phone numbers from this country cannot sign up")
                }
            }
            if (w.userByName(username) != null) return fail(400, "USERNAME_TAKEN", "This username is taken")
            val code = c.query["referralCode"]?.trim().orEmpty()
            val referrer = if (code.isEmpty()) null
                else w.userByName(code) ?: return fail(400, "INVALID_REFERAL_CODE", "Unknown referral code")
            val user = World.UserRec(UUID.randomUUID().toString(), username, fb, if (fb == null) ak else null,
                    o.str("email")?.trim()?.takeIf { it.isNotEmpty() }, null, BigDecimal.ZERO, 0, false, false, false, 0,
                    System.currentTimeMillis(), o.bool("receiveOptIn"))
            w.users.add(user)
            w.addWelcome(user)
            o.obj("device")?.let { w.addDevice(user, device(it)) }
            referrer?.let { w.addReferral(it, user.username) }
            return auth(w, user)
        }
    }

    private fun checkUsername(c: Call): Reply {
        val w = c.world
        val taken = synchronized(w) { w.userByName(c.params[0]) != null }
        return Reply(if (taken) 200 else 404, null)
    }

    private fun ownUser(c: Call): Reply? =
            if (c.params[0] == c.me.id) null else fail(403, "FORBIDDEN", "A token may only use its own user")

    private fun getUser(c: Call): Reply {
        ownUser(c)?.let { return it }
        return synchronized(c.world) { Reply(200, mapOf("user" to c.world.userJson(c.me))) }
    }

    private fun updateUser(c: Call): Reply {
        ownUser(c)?.let { return it }
        val email = c.json()?.str("email")?.trim()
        if (email.isNullOrEmpty()) return fail(400, "INVALID_EMAIL", "An email address is required")
        return synchronized(c.world) {
            c.me.email = email
            Reply(200, mapOf("user" to c.world.userJson(c.me)))
        }
    }

    private fun requestWithdrawal(c: Call): Reply {
        ownUser(c)?.let { return it }
        val w = c.world
        synchronized(w) {
            val u = c.me
            if (u.balance < w.minimumCashout) {
                return fail(400, "INSUFFICIENT_BALANCE", "The minimum cash-out is ${w.minimumCashout}")
            }
            val email = u.email?.takeIf { it.isNotBlank() } ?: return fail(400, "NO_EMAIL", "Add an email address first")
            w.withdrawals.add(WithdrawalRecord(u.username, u.balance, email, System.currentTimeMillis()))
            w.addActivity(u, "CASHOUT_REQUEST", u.balance)
            u.balance = BigDecimal.ZERO
            return Reply(200, mapOf("success" to true))
        }
    }

    private fun registerDevice(c: Call): Reply {
        val o = c.json() ?: return fail(400, "INVALID_REQUEST", "Malformed body")
        synchronized(c.world) { c.world.addDevice(c.me, device(o)) }
        return Reply(200, mapOf("success" to true))
    }

    private fun number(c: Call, name: String): Long? = c.query[name]?.trim()?.toLongOrNull()

    private fun activity(c: Call): Reply {
        val after = number(c, "after")
        val before = number(c, "before")
        val limit = number(c, "limit")?.toInt() ?: 50
        val w = c.world
        synchronized(w) {
            val u = c.me
            val all = u.activity.sortedByDescending { it.updated }
            val unread = all.count { it.updated > u.lastSeen }
            val page = all.filter { (before == null || it.updated < before) && (after == null || it.updated > after) }.take(limit)
            if (before == null) u.lastSeen = maxOf(System.currentTimeMillis(), w.lastStamp)
            return Reply(200, linkedMapOf("items" to page.map { w.itemJson(it) }, "unreadCount" to unread))
        }
    }

    private fun activityChildren(c: Call): Reply {
        val w = c.world
        synchronized(w) {
            val u = c.me
            val item = u.activity.firstOrNull { it.id == c.params[0] }
                    ?: return fail(404, "NOT_FOUND", "No such activity item")
            val children = item.children.orEmpty().sortedByDescending { it.updated }
            return Reply(200, linkedMapOf("items" to children.map { w.itemJson(it) },
                    "unreadCount" to u.activity.count { it.updated > u.lastSeen }))
        }
    }

    private fun season(c: Call): Reply {
        val w = c.world
        val categories = c.query["includeCategories"] == "true"
        val leaderboards = c.query["includeLeaderboards"] == "true"
        synchronized(w) {
            return Reply(200, linkedMapOf(
                    "season" to w.season,
                    "categories" to (if (!categories) emptyList() else w.categories.map {
                        linkedMapOf("id" to it.id, "code" to it.code, "name" to it.name, "iconImageUrl" to it.iconImageUrl,
                                "reward" to it.reward, "leaderboard" to (if (leaderboards) it.leaderboard else null))
                    })))
        }
    }

    private fun categoryScores(c: Call): Reply {
        val w = c.world
        synchronized(w) {
            val mine = w.scores[c.me.username.lowercase()].orEmpty()
            return Reply(200, mapOf("scores" to w.categories.map {
                linkedMapOf("categoryId" to it.id, "score" to (mine[it.code] ?: 0))
            }))
        }
    }

    private fun games(c: Call): Reply {
        val limit = number(c, "limit")?.toInt() ?: 50
        val w = c.world
        synchronized(w) {
            val u = c.me
            var list = w.games.sortedBy { it.scheduled }
            if (c.query["includeSubscriberOnly"] == "false") list = list.filterNot { it.subscriberOnly }
            if (list.size > limit) {
                // games the user may not play go first
                val playable = { g: World.GameRec -> w.eligible(u, g) && (!g.subscriberOnly || u.subscribed) }
                val extra = list.size - limit
                val hidden = list.filterNot(playable).take(extra).toSet()
                list = list.filterNot { it in hidden }.take(limit)
            }
            return Reply(200, mapOf("games" to list.map { g ->
                val eligible = w.eligible(u, g)
                linkedMapOf(
                        "id" to g.id,
                        "streamUrl" to "http://$host/media/${g.stream}",
                        "reward" to g.reward,
                        "host" to host,
                        "adCode" to g.adCode,
                        "eligible" to eligible,
                        "subscriberOnly" to g.subscriberOnly,
                        "active" to (g.id in w.runs),
                        "theme" to g.theme,
                        "scheduled" to g.scheduled,
                        "notEligibleMessage" to (if (eligible) null else g.notEligibleMessage ?: "Not eligible to play"),
                        "customRewardText" to g.customRewardText)
            }))
        }
    }

    private fun createSubscription(c: Call): Reply {
        val o = c.json() ?: return fail(400, "INVALID_PURCHASE", "Malformed body")
        val w = c.world
        synchronized(w) {
            val u = c.me
            val token = o.str("token")
            if (o.str("subscriptionId") != w.goldSku || token.isNullOrBlank() || token in w.usedPurchaseTokens) {
                return fail(400, "INVALID_PURCHASE", "This purchase cannot be used")
            }
            w.usedPurchaseTokens.add(token)
            u.subscribed = true
            u.heartPieces += w.heartPieceValue
            val run = w.runs.values.firstOrNull { u.id in it.players }
            return Reply(200, linkedMapOf(
                    "success" to true,
                    "subscription" to linkedMapOf("active" to true, "heartPieceValue" to w.heartPieceValue),
                    "canRedeemHeart" to w.canRedeemHeart(u, run)))
        }
    }

    private fun media(ex: HttpExchange, w: World, name: String): Reply? {
        val method = ex.requestMethod.uppercase()
        val size = synchronized(w) { w.media[name] }
        if (size == null || (method != "GET" && method != "HEAD")) return fail(404, "NOT_FOUND", "No such media: $name")
        ex.responseHeaders.set("Content-Type", "video/mp4")
        if (method == "HEAD") {
            ex.responseHeaders.set("Content-Length", size.toString())
            ex.sendResponseHeaders(200, -1)
            return null
        }
        ex.sendResponseHeaders(200, size.toLong())
        ex.responseBody.write(placeholderBytes(size))
        return null
    }

    /** A placeholder "video": an MP4 ftyp box followed by generated filler bytes. */
    private fun placeholderBytes(size: Int): ByteArray {
        val header = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
        return ByteArray(size) { i -> if (i < header.size) header[i] else ((i * 31 + 7) and 0xFF).toByte() }
    }

    private fun eventFeed(c: Call): Reply? {
        val w = c.world
        val (run, feed) = synchronized(w) {
            val g = w.game(c.params[0]) ?: return fail(404, "GAME_NOT_FOUND", "No such game")
            val run = w.runs[g.id] ?: return fail(404, "GAME_NOT_LIVE", "This game is not live")
            run to run.connect(c.me)
        }
        val ex = c.ex
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            while (true) {
                val json = feed.queue.take()
                if (json == LiveRun.CLOSE) break
                out.write("data: $json\n\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
        } catch (e: IOException) {
            // the client went away
        } catch (e: InterruptedException) {
            // the server stops
        } finally {
            synchronized(w) { run.disconnect(feed) }
        }
        return null
    }

    private fun submitAnswer(c: Call): Reply {
        val w = c.world
        synchronized(w) {
            val g = w.game(c.params[0]) ?: return fail(404, "GAME_NOT_FOUND", "No such game")
            val run = w.runs[g.id] ?: return fail(404, "GAME_NOT_LIVE", "This game is not live")
            val choiceId = c.query["choiceId"]
            val useHeart = c.query["useHeart"] == "true"
            val (status, body) = run.answer(c.me, c.params[1], choiceId, useHeart)
            w.answers.add(AnswerRecord(c.me.username, choiceId, useHeart, status == 200,
                    body["errorCode"] as String?))
            return Reply(status, body)
        }
    }
}
