// The in-memory state of the server stand-in (stubs/server), in place of the backend's database.
package live.stream.trivia.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * The server's in-memory state, loaded fresh from seed.json. Every read and change of it happens
 * while holding the World's monitor (synchronized(world)); the live-game runs use the same lock.
 */
internal class World(seed: JsonObject) {

    class DeviceRec(val id: String?, val type: String?, val token: String?, val firebaseRegistrationToken: String?)

    class ItemRec(
        val id: String,
        var updated: Long,
        val type: String,
        val subtype: String?,
        val amount: Double?,
        var customField: String?,
        val children: MutableList<ItemRec>?
    )

    class UserRec(
        val id: String,
        val username: String,
        val facebookId: String?,
        val accountKitId: String?,
        var email: String?,
        val profilePhotoUrl: String?,
        var balance: BigDecimal,
        var heartPieces: Int,
        var subscribed: Boolean,
        var banned: Boolean,
        val admin: Boolean,
        var gamesPlayed: Int,
        var lastSeen: Long,
        var receiveOptIn: Boolean = false,
        val devices: MutableList<DeviceRec> = mutableListOf(),
        val activity: MutableList<ItemRec> = mutableListOf()
    )

    class ChoiceRec(val id: String, val text: String)

    class QuestionRec(val id: String, val categoryId: String, val text: String, val choices: List<ChoiceRec>, val correctChoice: String)

    class GameRec(
        val id: String,
        val live: Boolean,
        val scheduled: Long,
        val reward: Double,
        val stream: String,
        val adCode: String?,
        val subscriberOnly: Boolean,
        val customRewardText: String?,
        val minGamesPlayed: Int?,
        val allowedUsers: List<String>?,
        val notEligibleMessage: String?,
        val theme: Map<String, Any?>?,
        val questions: List<QuestionRec>
    )

    class CategoryRec(val id: String, val code: String, val name: String, val iconImageUrl: String, val reward: Double,
                      val leaderboard: List<Map<String, Any?>>)

    /** The latest time stamp given to an activity item. */
    var lastStamp = 0L
        private set

    /** A time stamp for a new activity item: now, but always later than the previous one, so paging by time stays exact. */
    fun stamp(): Long {
        val t = maxOf(System.currentTimeMillis(), lastStamp + 1)
        lastStamp = t
        return t
    }

    val loadedAt = System.currentTimeMillis()

    private val settings = seed.getAsJsonObject("settings")
    val minimumCashout: BigDecimal = settings.get("minimumCashout").asBigDecimal
    val goldSku: String = settings.get("goldSku").asString
    val heartPieceValue: Int = settings.get("heartPieceValue").asInt
    val referralHeartPieces: Int = settings.get("referralHeartPieces").asInt
    val allowedPhonePrefixes: List<String> = settings.getAsJsonArray("allowedPhonePrefixes").map { it.asString }
    val viewerBase: Int = settings.get("viewerBase").asInt
    val seedPhaseTimes: PhaseTimes = settings.getAsJsonObject("phases").let {
        PhaseTimes(it.get("lobbyMs").asLong, it.get("questionMs").asLong, it.get("resultPauseMs").asLong,
                it.get("nextQuestionMs").asLong, it.get("winnersMs").asLong, it.get("restartMs").asLong)
    }
    val media: Map<String, Int> = settings.getAsJsonObject("media").entrySet().associate { it.key to it.value.asInt }
    val accountKitPhoneNumbers: Map<String, String> =
            seed.getAsJsonObject("accountKitPhoneNumbers").entrySet().associate { it.key to it.value.asString }

    val users = mutableListOf<UserRec>()
    val tokens = mutableMapOf<String, String>()           // access token -> user id
    val usedPurchaseTokens = mutableSetOf<String>()
    val withdrawals = mutableListOf<WithdrawalRecord>()
    val answers = mutableListOf<AnswerRecord>()
    val season: Map<String, Any?>
    val categories: List<CategoryRec>
    val scores: Map<String, Map<String, Int>>             // username (lower case) -> category code -> score
    val games: List<GameRec>
    val runs = mutableMapOf<String, LiveRun>()            // game id -> its current live run

    init {
        for (e in seed.getAsJsonArray("users")) {
            val u = e.asJsonObject
            val user = UserRec(
                    u.str("id")!!, u.str("username")!!, u.str("facebookId"), u.str("accountKitId"), u.str("email"),
                    u.str("profilePhotoUrl"), u.get("balance").asBigDecimal, u.int("heartPieces"), u.bool("subscribed"),
                    u.bool("banned"), u.bool("admin"), u.int("gamesPlayed"), minutesAgo(u.int("lastSeenMinutesAgo").toLong()))
            u.arr("activity")?.forEach { user.activity.add(item(it.asJsonObject)) }
            users.add(user)
        }
        val s = seed.getAsJsonObject("season")
        season = linkedMapOf(
                "id" to s.str("id"),
                "name" to s.str("name"),
                "startDate" to loadedAt - s.int("startDaysAgo") * DAY,
                "endDate" to loadedAt + s.int("endDaysAhead") * DAY,
                "active" to s.bool("active"))
        categories = seed.getAsJsonArray("categories").map {
            val c = it.asJsonObject
            CategoryRec(c.str("id")!!, c.str("code")!!, c.str("name")!!, c.str("iconImageUrl") ?: "", c.get("reward").asDouble,
                    c.getAsJsonArray("leaderboard").map { l ->
                        val o = l.asJsonObject
                        linkedMapOf<String, Any?>("username" to o.str("username"), "score" to o.int("score"),
                                "profilePicUrl" to o.str("profilePicUrl"))
                    }.sortedByDescending { l -> l["score"] as Int })
        }
        scores = seed.getAsJsonObject("scores").entrySet().associate { (name, v) ->
            name.lowercase() to v.asJsonObject.entrySet().associate { it.key to it.value.asInt }
        }
        val categoryIds = categories.associate { it.code to it.id }
        games = seed.getAsJsonArray("games").map {
            val g = it.asJsonObject
            val eligibility = g.obj("eligibility")
            GameRec(
                    g.str("id")!!, g.bool("live"), loadedAt + g.int("offsetMinutes") * MINUTE, g.get("reward").asDouble,
                    g.str("stream")!!, g.str("adCode"), g.bool("subscriberOnly"), g.str("customRewardText"),
                    eligibility?.get("minGamesPlayed")?.asInt, eligibility?.arr("allowedUsers")?.map { u -> u.asString },
                    eligibility?.str("message"),
                    g.obj("theme")?.entrySet()?.associate { t -> t.key to t.value.let { v -> if (v.isJsonNull) null else v.asString } },
                    g.arr("questions")?.map { q ->
                        val o = q.asJsonObject
                        QuestionRec(o.str("id")!!, categoryIds.getValue(o.str("category")!!), o.str("questionText")!!,
                                o.getAsJsonArray("choices").map { c -> ChoiceRec(c.asJsonObject.str("id")!!, c.asJsonObject.str("choice")!!) },
                                o.str("correctChoice")!!)
                    } ?: emptyList())
        }
    }

    private fun minutesAgo(minutes: Long) = loadedAt - minutes * MINUTE

    private fun item(o: JsonObject): ItemRec = ItemRec(
            o.str("id")!!, minutesAgo(o.int("minutesAgo").toLong()), o.str("type")!!, o.str("subtype"),
            o.get("amount")?.takeIf { !it.isJsonNull }?.asDouble, o.str("customField"),
            o.arr("children")?.map { item(it.asJsonObject) }?.toMutableList())

    fun userById(id: String?) = users.firstOrNull { it.id == id }

    fun userByName(name: String?) = users.firstOrNull { it.username.equals(name, ignoreCase = true) }

    fun game(id: String?) = games.firstOrNull { it.id.equals(id, ignoreCase = true) }

    fun issueTokens(user: UserRec): Map<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[access] = user.id
        return linkedMapOf("accessToken" to access, "refreshToken" to refresh)
    }

    fun userJson(u: UserRec): Map<String, Any?> = linkedMapOf(
            "id" to u.id, "username" to u.username, "email" to u.email, "profilePhotoUrl" to u.profilePhotoUrl,
            "balance" to u.balance, "heartPieceCount" to u.heartPieces, "activeSubscription" to u.subscribed, "admin" to u.admin)

    fun itemJson(i: ItemRec): Map<String, Any?> = linkedMapOf(
            "id" to i.id, "updated" to i.updated, "grouped" to (i.children != null), "activityType" to i.type,
            "activitySubtype" to i.subtype, "amount" to i.amount,
            "totalAmount" to i.children?.sumOf { it.amount ?: 0.0 },
            "customField" to i.customField, "childCount" to (i.children?.size ?: 0))

    fun addDevice(user: UserRec, d: DeviceRec) {
        user.devices.removeAll { it.id != null && it.id == d.id }
        user.devices.add(d)
    }

    fun addWelcome(user: UserRec) {
        user.activity.add(ItemRec(UUID.randomUUID().toString(), stamp(), "DEVICE_WELCOME", null, null, null, null))
    }

    /** A referral gives the referrer heart pieces and a USER_REFERRAL item, grouped with the earlier ones. */
    fun addReferral(referrer: UserRec, newUsername: String) {
        referrer.heartPieces += referralHeartPieces
        val now = stamp()
        val child = ItemRec(UUID.randomUUID().toString(), now, "HEART_PIECE_EARNED", "USER_REFERRAL",
                referralHeartPieces.toDouble(), newUsername, null)
        val existing = referrer.activity.firstOrNull { it.type == "HEART_PIECE_EARNED" && it.subtype == "USER_REFERRAL" }
        when {
            existing == null -> referrer.activity.add(child)
            existing.children != null -> {
                existing.children.add(0, child)
                existing.updated = now
                existing.customField = newUsername
            }
            else -> {
                referrer.activity.remove(existing)
                referrer.activity.add(ItemRec(UUID.randomUUID().toString(), now, "HEART_PIECE_EARNED", "USER_REFERRAL",
                        null, newUsername, mutableListOf(child, existing)))
            }
        }
    }

    fun addActivity(user: UserRec, type: String, amount: BigDecimal) {
        user.activity.add(ItemRec(UUID.randomUUID().toString(), stamp(), type, null, amount.toDouble(), null, null))
    }

    fun eligible(user: UserRec, g: GameRec): Boolean =
            (g.minGamesPlayed == null || user.gamesPlayed >= g.minGamesPlayed) &&
            (g.allowedUsers == null || g.allowedUsers.any { it.equals(user.username, ignoreCase = true) })

    /** The user may redeem a heart in the live game: enough heart pieces and none used in that run. */
    fun canRedeemHeart(user: UserRec, run: LiveRun?): Boolean =
            user.heartPieces >= HEART && run?.players?.get(user.id)?.heartUsed != true

    fun divide(reward: Double, count: Int): BigDecimal =
            BigDecimal.valueOf(reward).divide(BigDecimal(count), 2, RoundingMode.DOWN)

    companion object {
        const val MINUTE = 60_000L
        const val DAY = 24 * 60 * MINUTE
        /** Heart pieces per heart. */
        const val HEART = 4

        fun load(): World {
            val gson = Gson()
            val explicit = System.getProperty("stubserver.seed")
            val json = when {
                explicit != null -> File(explicit).reader().use { gson.fromJson(it, JsonObject::class.java) }
                else -> {
                    val res = World::class.java.classLoader.getResourceAsStream("seed.json")
                            ?: File("stubs/server/seed.json").takeIf { it.exists() }?.inputStream()
                            ?: throw IllegalStateException("seed.json is neither on the class path nor in stubs/server")
                    InputStreamReader(res, Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) }
                }
            }
            return World(json)
        }
    }
}

private fun JsonObject.opt(name: String): JsonElement? = get(name)?.takeIf { !it.isJsonNull }

internal fun JsonObject.str(name: String): String? = opt(name)?.asString

internal fun JsonObject.int(name: String): Int = opt(name)?.asInt ?: 0

internal fun JsonObject.bool(name: String): Boolean = opt(name)?.asBoolean ?: false

internal fun JsonObject.obj(name: String): JsonObject? = opt(name)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.arr(name: String): JsonArray? = opt(name)?.takeIf { it.isJsonArray }?.asJsonArray
