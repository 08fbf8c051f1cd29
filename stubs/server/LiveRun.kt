// One run of a live game in the server stand-in (stubs/server), in place of the live-game server.
package live.stream.trivia.stub

import java.util.concurrent.LinkedBlockingQueue

/**
 * One run of a live game: a lobby, then per question QUESTION_STARTED, QUESTION_ENDED and
 * QUESTION_RESULT, then GAME_WINNERS and GAME_ENDED. It runs on its own daemon thread; all state
 * is read and changed under the world's lock.
 *
 * Players are the users whose feed connected during the lobby; a user who connects later only
 * watches. An active player without an answer, or with a wrong one, when a question closes is
 * eliminated on that question. After the run ends, [onEnded] is called after [PhaseTimes.restartMs]
 * (unless negative), which the server uses to start a fresh run.
 */
internal class LiveRun(
    private val world: World,
    val game: World.GameRec,
    private val times: PhaseTimes,
    private val waitForFeeds: Int,
    private val onEnded: (LiveRun) -> Unit
) {
    enum class Phase { LOBBY, QUESTION_OPEN, QUESTION_CLOSED, QUESTION_RESULT, WINNERS, ENDED }

    class Player {
        var active = true
        var eliminatedOn: Int? = null
        var heartUsed = false
        val answers = mutableMapOf<Int, String>()   // question index -> choice id
    }

    class Feed(val userId: String) {
        val queue = LinkedBlockingQueue<String>()
        fun send(json: String) { queue.offer(json) }
        fun close() { queue.offer(CLOSE) }
    }

    var phase = Phase.LOBBY
        private set
    var questionIndex = -1
        private set
    val players = LinkedHashMap<String, Player>()
    val feeds = mutableListOf<Feed>()
    private var counts = mapOf<String, Int>()                // choice id -> responses, for the question in result
    private var winners: Map<String, Any?>? = null
    private val questions = game.questions

    @Volatile
    private var cancelled = false
    private val thread = Thread({ runLoop() }, "stub-live-game-${game.id}").apply { isDaemon = true }

    fun start() = thread.start()

    fun cancel() {
        cancelled = true
        thread.interrupt()
        synchronized(world) { closeFeeds() }
    }

    private fun pause(ms: Long) {
        if (ms > 0) Thread.sleep(ms)
        if (cancelled) throw InterruptedException()
    }

    /** Runs [block] under the world's lock unless the run was cancelled meanwhile. */
    private fun locked(block: () -> Unit) {
        synchronized(world) {
            if (cancelled) throw InterruptedException()
            block()
        }
    }

    private fun runLoop() {
        try {
            val lobbyEnd = System.currentTimeMillis() + times.lobbyMs
            while (System.currentTimeMillis() < lobbyEnd || synchronized(world) { feeds.size } < waitForFeeds) {
                pause(20)
            }
            for (i in questions.indices) {
                locked {
                    questionIndex = i
                    phase = Phase.QUESTION_OPEN
                    broadcast("QUESTION_STARTED")
                }
                pause(times.questionMs)
                locked {
                    phase = Phase.QUESTION_CLOSED
                    broadcast("QUESTION_ENDED")
                }
                pause(times.resultPauseMs)
                locked {
                    evaluate(i)
                    phase = Phase.QUESTION_RESULT
                    broadcast("QUESTION_RESULT")
                }
                pause(times.nextQuestionMs)
            }
            locked {
                awardWinners()
                phase = Phase.WINNERS
                broadcast("GAME_WINNERS")
            }
            pause(times.winnersMs)
            locked {
                phase = Phase.ENDED
                broadcast("GAME_ENDED")
                closeFeeds()
            }
            if (times.restartMs >= 0) {
                pause(times.restartMs)
                onEnded(this)
            }
        } catch (e: InterruptedException) {
            // cancelled: a fresh run replaces this one, or the server stops
        }
    }

    private fun evaluate(i: Int) {
        val q = questions[i]
        counts = players.values.mapNotNull { it.answers[i] }.groupingBy { it }.eachCount()
        for (p in players.values) {
            if (p.active && p.answers[i] != q.correctChoice) {
                p.active = false
                p.eliminatedOn = i
            }
        }
    }

    private fun awardWinners() {
        val won = players.filterValues { it.active }.keys.mapNotNull { world.userById(it) }
        players.keys.mapNotNull { world.userById(it) }.forEach { it.gamesPlayed++ }
        if (won.isNotEmpty()) {
            val share = world.divide(game.reward, won.size)
            for (u in won) {
                u.balance = u.balance.add(share)
                world.addActivity(u, "GAME_WON", share)
            }
        }
        winners = linkedMapOf(
                "count" to won.size,
                "profiles" to won.map { linkedMapOf("username" to it.username, "pic" to it.profilePhotoUrl) })
    }

    private fun viewerCount() = world.viewerBase + feeds.size

    /** Called under the world's lock when a user's feed connects. */
    fun connect(user: World.UserRec): Feed {
        if (phase == Phase.LOBBY && user.id !in players) players[user.id] = Player()
        val feed = Feed(user.id)
        if (phase == Phase.ENDED) {
            feed.send(event(feed.userId, "STATUS"))
            feed.send(event(feed.userId, "GAME_ENDED"))
            feed.close()
            return feed
        }
        feeds.add(feed)
        feed.send(event(feed.userId, "STATUS"))
        feeds.filter { it !== feed }.forEach { it.send(viewerCountEvent()) }
        return feed
    }

    /** Called under the world's lock when a feed's connection ends. */
    fun disconnect(feed: Feed) {
        if (feeds.remove(feed) && phase != Phase.ENDED) broadcastViewerCount()
    }

    private fun closeFeeds() {
        feeds.forEach { it.close() }
        feeds.clear()
    }

    private fun broadcast(type: String) {
        feeds.forEach { it.send(event(it.userId, type)) }
    }

    private fun viewerCountEvent() = StubServer.gson.toJson(linkedMapOf("type" to "VIEWER_COUNT", "viewerCount" to viewerCount()))

    private fun broadcastViewerCount() {
        val json = viewerCountEvent()
        feeds.forEach { it.send(json) }
    }

    private fun event(userId: String, type: String): String {
        val user = world.userById(userId)
        val player = players[userId]
        val heartEligible = user != null && player != null && world.canRedeemHeart(user, this)
        val e = linkedMapOf<String, Any?>("type" to type)
        if (type == "STATUS") e["viewerCount"] = viewerCount()
        e["userActive"] = player?.active == true
        e["heartEligible"] = heartEligible
        e["totalQuestions"] = questions.size
        if (type == "QUESTION_STARTED" || type == "QUESTION_ENDED" || type == "QUESTION_RESULT") {
            val q = questions[questionIndex]
            val reveal = type == "QUESTION_RESULT"
            e["question"] = linkedMapOf(
                    "id" to q.id, "categoryId" to q.categoryId, "questionNumber" to questionIndex + 1, "questionText" to q.text,
                    "choices" to q.choices.map {
                        linkedMapOf("id" to it.id, "questionId" to q.id, "choice" to it.text,
                                "correct" to (reveal && it.id == q.correctChoice),
                                "responses" to (if (reveal) counts[it.id] ?: 0 else 0))
                    })
            if (type != "QUESTION_STARTED") e["serverReceivedSelection"] = player?.answers?.get(questionIndex)
            if (reveal) {
                val eliminatedHere = player?.eliminatedOn == questionIndex
                e["userWasEliminatedOnQuestion"] = eliminatedHere
                // a heart can only be used on a following question
                e["canRedeemHeart"] = eliminatedHere && heartEligible && questionIndex < questions.size - 1
                e["canUseSubscription"] = eliminatedHere && user?.subscribed == false
            }
        }
        if (type == "GAME_WINNERS") e["winners"] = winners
        return StubServer.gson.toJson(e)
    }

    /**
     * An answer to the open question (called under the world's lock). Returns the HTTP status and
     * body: 200 SubmitAnswerResponse, or an error.
     */
    fun answer(user: World.UserRec, questionId: String, choiceId: String?, useHeart: Boolean): Pair<Int, Map<String, Any?>> {
        val q = questions.getOrNull(questionIndex)
        if (phase != Phase.QUESTION_OPEN || q == null || !q.id.equals(questionId, ignoreCase = true)) {
            return 409 to StubServer.error("QUESTION_CLOSED", "This question is not open for answers")
        }
        val choice = q.choices.firstOrNull { it.id.equals(choiceId, ignoreCase = true) }
                ?: return 400 to StubServer.error("INVALID_CHOICE", "That choice does not belong to this question")
        val p = players[user.id] ?: return 409 to StubServer.error("USER_ELIMINATED", "You joined after the game started")
        val earlier = p.answers[questionIndex]
        if (earlier != null) {
            return if (earlier == choice.id) 200 to success(earlier)
            else 409 to StubServer.error("ALREADY_ANSWERED", "You already answered this question")
        }
        if (!p.active) {
            if (useHeart && p.eliminatedOn == questionIndex - 1 && world.canRedeemHeart(user, this)) {
                user.heartPieces -= World.HEART
                p.heartUsed = true
                p.active = true
                p.eliminatedOn = null
            } else {
                return 409 to StubServer.error("USER_ELIMINATED", "You are out of this game")
            }
        }
        p.answers[questionIndex] = choice.id
        return 200 to success(choice.id)
    }

    private fun success(choiceId: String) = linkedMapOf<String, Any?>("success" to true, "choiceId" to choiceId)

    companion object {
        const val CLOSE = ""
    }
}
