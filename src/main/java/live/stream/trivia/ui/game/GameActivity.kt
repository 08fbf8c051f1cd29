/*
 * Runs the screen for one live trivia game. It reads the game from the launching intent, starts
 * its stream in the player fragment and hands the game to the view model, then redraws itself from
 * the view model's live data. Each game update is sent, by its last event, to a handler that shows
 * dialogs, the heart icon or the eliminated notice. Every game update, choice selection or
 * submission change also rebuilds the question panel from the view model's current values. An
 * eliminated user can be saved by a heart or a subscription: the redeem dialog and the countdown
 * call back into onHeartUsed, onHeartNotUsed or showRecoveryDialog.
 */
package live.stream.trivia.ui.game

import android.animation.Animator
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_game.*
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.analytics.AppAnalytics
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.data.ChoiceResultState
import live.stream.trivia.data.ChoiceState
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.GameState
import live.stream.trivia.data.GameWinnerState
import live.stream.trivia.data.QuestionEndState
import live.stream.trivia.data.QuestionResultState
import live.stream.trivia.data.QuestionStartState
import live.stream.trivia.ui.SubscriptionAwareActivity
import live.stream.trivia.ui.player.PlayerFragment
import live.stream.trivia.ui.subscription.CountdownDialogFragment
import live.stream.trivia.ui.subscription.SubscriptionDialogFragment
import live.stream.trivia.util.DeviceChecker
import live.stream.trivia.util.PriceFormatter
import org.koin.androidx.viewmodel.ext.android.viewModel

class GameActivity : SubscriptionAwareActivity(), RedeemHeartDialogFragment.Listener, SubscriptionDialogFragment.SubscriptionListener {

    /**
     * Set once in onCreate from the intent's KEY_GAME extra and read later for the stream, the
     * reward and the host, so it must not be read before onCreate assigns it.
     */
    private lateinit var gameResponse: GameResponse

    /**
     * Held so onPause can dismiss it when the activity finishes; replaced each time
     * showWinnersDialog runs.
     */
    private var winnersDialog: AlertDialog? = null
    /**
     * Resolved by Koin on first use; its live data drives every screen update below.
     */
    private val gameViewModel: GameViewModel by viewModel()

    /**
     * Looked up lazily, so it only works once setContentView has put the fragment in the layout;
     * the cast throws if the fragment is missing or of another type.
     */
    private val playerFragment: PlayerFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.playerFragment) as PlayerFragment
    }
    private lateinit var linearLayoutManager : LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before setContentView, since window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_game)

        // The spinner stays up until a STATUS event reaches applyStatus.
        loading.visibility = View.VISIBLE

        linearLayoutManager  = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)

        // A missing extra throws an Error, so the activity never runs without a game.
        gameResponse = intent.extras?.getParcelable("KEY_GAME")
                ?: throw Error("Cannot start GameActivity without a GameResponse in intent bundle")

        // Only the event that caused the update is handled; a null game leaves the screen as it
        // is.
        gameViewModel.gameLiveData.observe(this) { game ->
            if (game != null) {

                when (game.lastEvent) {

                    GameState.Companion.GameEvent.STATUS -> {
                        applyStatus(game)
                    }

                    GameState.Companion.GameEvent.QUESTION_STARTED -> {
                        showQuestionStart(game)
                    }

                    GameState.Companion.GameEvent.QUESTION_ENDED -> {
                        handleQuestionEnd(game)
                    }

                    GameState.Companion.GameEvent.QUESTION_RESULT -> {
                        handleQuestionResult(game)
                    }

                    GameState.Companion.GameEvent.GAME_WINNERS -> {
                        showWinners(game)
                    }

                    GameState.Companion.GameEvent.GAME_ENDED -> {
                        exitGame()
                    }
                    else -> {
                    }
                }
                // Runs for every non-null update, including the events the when ignores.
                showQuestionPanel()
            }
        }

        // A null count is skipped, so the view keeps its last value.
        gameViewModel.viewerCountLiveData.observe(this) { viewerCount ->
            if (null != viewerCount) {
                showViewCount(viewerCount)
            }
        }

        // Selection and submission changes only redraw the panel, which reads its values back from
        // the view model rather than from the emitted value.
        gameViewModel.selectedChoiceLiveData.observe(this) {
            showQuestionPanel()
        }

        gameViewModel.choiceSubmissionLiveData.observe(this) {
            showQuestionPanel()
        }

        // The observers are registered first, then the game from the intent is loaded.
        gameViewModel.loadGame(gameResponse)

        // Plays the game's stream URL in the player fragment and passes the game id along.
        playerFragment.playStream(Uri.parse(gameResponse.streamUrl), gameResponse.id)
    }

    override fun onPause() {
        super.onPause()
        // Tracked only when the activity is really leaving, not on a rotation or an ordinary
        // pause; the winners dialog is dismissed then so it does not outlive the window.
        if (!isChangingConfigurations && isFinishing) {
            AppAnalytics.trackGameExited()
            winnersDialog?.dismiss()
        }
    }

    /**
     * Handles a status update: it removes the loading spinner, shows the late-join dialog to a
     * user who is not active, and sets the heart icon.
     */
    private fun applyStatus(game: GameState) {
        loading.visibility = View.GONE

        if (!game.isUserActive) {
            showLateJoinDialog()
        }

        showHeartEligible(game.isHeartEligible)
    }

    private fun showQuestionStart(game: GameState) {
        // The current question must be a start state here, or the cast throws; a null question
        // skips the block.
        val questionState = game.currentQuestion as QuestionStartState?

        questionState?.let {
            // A new question closes the keyboard and any countdown dialog still open from the
            // previous result.
            DeviceChecker.dismissKeyboard(this)
            dismissSubscriptionDialog()

            questionNumberText.apply {
                visibility = View.VISIBLE
                // With a known total the label reads, for example, 3/12; without one it falls back
                // to Q3.
                text = game.totalQuestionsCount?.let { totalQuestionsCount ->
                    "${questionState.questionNumber}/$totalQuestionsCount"
                } ?: "Q${questionState.questionNumber}"
            }

            // This only ever turns the icon off; applyStatus is the only caller that can turn it
            // on.
            if (!game.isHeartEligible) {
                showHeartEligible(isEligible = false)
            }
        }
    }

    private fun handleQuestionEnd(game: GameState) {
        // The redeem dialog is closed as soon as the question ends, whatever the question state.
        dismissRedeemDialog()

        val questionState = game.currentQuestion as QuestionEndState?

        questionState?.let {
            // The user picked a choice but the server recorded none, so the submission timed out.
            // The pick is read from the submission: the selection already shows the server's choice.
            if (questionState.serverReceivedSelection == null && gameViewModel.choiceSubmissionLiveData.value?.data?.choice?.questionId == questionState.id) {
                showSubmissionTimeout()
            }
        }
    }

    private fun handleQuestionResult(game: GameState) {
        // Order matters for an eliminated user. One still waiting for a selection gets the
        // late-subscribe notice. Otherwise a redeemable heart wins over a subscription, and a
        // subscription needs both permission and an available SKU. A user who was already out
        // before this question only sees the notice again.
        val questionState = game.currentQuestion as QuestionResultState?

        questionState?.let {
            when {
                questionState.userWasEliminatedOnQuestion -> {
                    when {
                        gameViewModel.isWaitingForSelection() -> {
                            showLateSubscribeDialog()
                            showEliminatedNotification()
                        }
                        questionState.canRedeemHeart == true -> {
                            showHeartEligible(isEligible = false)
                            showRedeemHeartDialog()
                        }
                        // canUseSubscription is nullable, so == true treats null as no.
                        questionState.canUseSubscription == true && SubscriptionBilling.skuAvailable -> {
                            showHeartEligible(isEligible = false)
                            showSubscriptionDialog(game.currentQuestionNumber, game.totalQuestionsCount)
                        }
                        else -> {
                            dismissRedeemDialog()
                            showEliminatedNotification()
                        }
                    }
                }
                !game.isUserActive -> {
                    showEliminatedNotification()
                }
            }
        }
    }

    /**
     * The current question and its choices, with the selected choice marked, a refused answer told
     * and, at the result, the correct choice and the answers each got. Hidden between questions.
     */
    private fun showQuestionPanel() {
        val game = gameViewModel.gameLiveData.value
        val question = game?.currentQuestion
        // With no game or no current question, for example between questions, the panel is hidden.
        if (game == null || question == null) {
            questionPanel.visibility = View.GONE
            return
        }
        questionPanel.visibility = View.VISIBLE
        questionText.setSpannableText(question.questionText)

        // One answer per open question, from a user still in the game or one who has just used a
        // heart (the answer then carries it). A refused answer clears the selection, so the user
        // can answer again.
        val selectedChoice = gameViewModel.selectedChoiceLiveData.value
        // Example: on QUESTION_STARTED, an active user with no selection gets enabled buttons; any
        // selection, or any other last event, disables them all.
        val canAnswer = game.lastEvent == GameState.Companion.GameEvent.QUESTION_STARTED
                && (game.isUserActive || gameViewModel.isChoiceConfirmed())
                && selectedChoice == null

        // The buttons are rebuilt from scratch on each call, so nothing from the previous question
        // lingers; each button's tag holds its choice id.
        choicesLayout.removeAllViews()
        question.choices.forEach { choice ->
            choicesLayout.addView(Button(this).apply {
                tag = choice.id
                isAllCaps = false
                // Result counts appear only once the question is in its result state.
                text = choiceText(choice, question is QuestionResultState)
                isEnabled = canAnswer
                isSelected = choice.id == selectedChoice?.id
                // The selected choice keeps the accent colour even after the buttons are disabled.
                if (isSelected) setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                // Disabled buttons get no listener; a tap on an enabled one goes to selectChoice.
                if (canAnswer) setOnClickListener { gameViewModel.selectChoice(choice) }
            })
        }

        val submission = gameViewModel.choiceSubmissionLiveData.value
        // The error shows only for a failed submission to this same question, so an earlier
        // failure is not carried over; the server's message wins over the stock text.
        if (submission?.isError == true && submission.data?.choice?.questionId == question.id) {
            submissionErrorText.visibility = View.VISIBLE
            submissionErrorText.text = submission.errorMessage ?: getString(R.string.game_submission_failed)
        } else {
            submissionErrorText.visibility = View.GONE
        }
    }

    /**
     * At the result, for example "✓ Paris (12 of 40)" for the correct choice.
     */
    private fun choiceText(choice: ChoiceState, showResult: Boolean): String {
        // Plain text is used before the result, or for a choice that carries no counts.
        if (!showResult || choice !is ChoiceResultState) return choice.choiceText
        val text = getString(R.string.game_choice_result, choice.choiceText, choice.responseCount, choice.totalResponseCount)
        // The correct choice gets its result text wrapped in a second string resource.
        return if (choice.isCorrect) getString(R.string.game_choice_correct, text) else text
    }

    private fun showViewCount(viewerCount: Long) {
        viewCount.visibility = View.VISIBLE
        viewCount.text = "$viewerCount "
    }

    private fun showLateJoinDialog() {
        // Each dialog method returns early once the activity is destroyed, since no dialog can be
        // shown on a dead window.
        if (isDestroyed) return

        // A late joiner is shown as eliminated beneath the dialog.
        showEliminatedNotification()

        val dialogLayout = layoutInflater.inflate(R.layout.late_join_dialog, null)

        val alertDialog = AlertDialog.Builder(this)
                .setView(dialogLayout)
                .show()

        val earnPointsButton: Button = dialogLayout.findViewById(R.id.earnPoints)
        // The dialog's only button just closes it.
        earnPointsButton.setOnClickListener { alertDialog.dismiss() }

    }

    private fun showEliminatedNotification() {
        eliminatedNotification.apply {
            // Alpha is reset to 1, so the notice shows even if it was faded out before.
            alpha = 1f
            visibility = View.VISIBLE
        }
    }

    /**
     * Also reached from showRecoveryDialog. confirmChoice keeps the locked answer, and the overlay hides
     * itself when the animation ends.
     */
    override fun onHeartUsed() {
        usedHeartAnimationView.visibility = View.VISIBLE
        usedHeartAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator?) {}

            override fun onAnimationEnd(animator: Animator) {
                usedHeartAnimationView.visibility = View.GONE
            }

            override fun onAnimationCancel(animator: Animator?) {}

            override fun onAnimationStart(animator: Animator?) {}
        })
        usedHeartAnimationView.playAnimation()

        gameViewModel.confirmChoice()
        // The heart may come while the next question is already open; its choices open to the user.
        showQuestionPanel()
        AppAnalytics.trackHeartUsed()
    }

    override fun onHeartNotUsed() {
        // Declining the heart leaves the user eliminated.
        showEliminatedNotification()
        AppAnalytics.trackHeartNotUsed()
    }

    private fun exitGame() {
        // Reached on GAME_ENDED; onPause then logs the exit because the activity is finishing.
        finish()
    }

    override fun onBackPressed() {
        // Tells the caller whether the user was still in the game when leaving
        setResult(gameViewModel.gameLiveData.value?.let { game ->
            if (game.isUserActive) Activity.RESULT_FIRST_USER else Activity.RESULT_CANCELED
        } ?: Activity.RESULT_CANCELED)

        // The result is set before asking, so it stands if the user confirms; cancelling keeps the
        // activity open with that result already set.
        showLeaveDialog()
    }

    private fun showWinners(game: GameState) {
        // Nothing shows until the state carries winners; the reward comes from the intent's game,
        // not from the update.
        game.winners?.let { winnersState ->
            showWinnersDialog(winnersState.profiles, gameResponse.reward, winnersState.count)
        }
    }

    private fun showHeartEligible(isEligible: Boolean) {
        // The icon becomes visible on first use; after that only its image changes.
        heartEligible.visibility = View.VISIBLE
        heartEligible.setImageResource(if (isEligible) R.drawable.heart_game else R.drawable.heart_game_unavailable)
    }

    private fun showLeaveDialog() {
        if (isDestroyed) return

        // Leaving runs the default back handling, which finishes the activity; Cancel only closes
        // the dialog.
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.leave_game_title))
                .setMessage(resources.getString(R.string.leave_game_message))
                .setPositiveButton(resources.getString(R.string.leave)) { _, _ -> super.onBackPressed() }
                .setNegativeButton(resources.getString(R.string.cancel), null)
                .show()
    }

    private fun showSubmissionTimeout() {
        if (isDestroyed) return

        AlertDialog.Builder(this)
                .setTitle(getString(R.string.submission_timed_out))
                .setMessage(getString(R.string.submission_timed_out_description))
                .setPositiveButton(getString(R.string.continue_playing), null)
                .show()
    }

    private fun showLateSubscribeDialog() {
        if (isDestroyed) return

        AlertDialog.Builder(this)
                .setTitle(getString(R.string.late_subscribe_title))
                .setMessage(getString(R.string.late_subscribe_message))
                .setPositiveButton(getString(R.string.late_subscribe_continue_button), null)
                .show()
    }

    private fun showRedeemHeartDialog() {
        if (isDestroyed) return

        val dialogFragment = RedeemHeartDialogFragment()
        // Tagged with the class name so dismissRedeemDialog can find it again.
        dialogFragment.show(supportFragmentManager, RedeemHeartDialogFragment::class.java.name)
    }

    private fun dismissRedeemDialog() {
        // Found by that tag; nothing happens when no such dialog is showing.
        val redeemHeartDialogFragment = supportFragmentManager.findFragmentByTag(RedeemHeartDialogFragment::class.java.name) as DialogFragment?
        redeemHeartDialogFragment?.dismiss()
    }

    private fun showSubscriptionDialog(currentQuestionNumber: Int?, totalQuestions: Int?) {
        if (isDestroyed) return

        // Locked before the countdown opens. showRecoveryDialog checks the lock to decide whether the
        // subscription can still save the answer.
        gameViewModel.lockAnswer()
        val dialogFragment = CountdownDialogFragment.newInstance(
                currentQuestionNumber, totalQuestions, gameResponse.host)
        // Tagged with the class name, which dismissSubscriptionDialog looks up when the next
        // question starts.
        dialogFragment.show(supportFragmentManager, CountdownDialogFragment::class.java.name)
    }

    private fun dismissSubscriptionDialog() {
        val subscriptionDialogFragment = supportFragmentManager.findFragmentByTag(CountdownDialogFragment::class.java.name) as DialogFragment?
        subscriptionDialogFragment?.dismiss()
    }

    override fun showRecoveryDialog() {
        // The view model is set to wait for the next question before either branch runs.
        gameViewModel.startWaitingForQuestion()

        // A locked answer means the countdown opened in time, so the subscription counts as a used
        // heart; otherwise the user stays out and is told so.
        if (gameViewModel.isAnswerLocked()) {
            this.onHeartUsed()
        } else {
            showLateSubscribeDialog()
            showEliminatedNotification()
        }
    }

    private fun showWinnersDialog(winners: List<GameWinnerState>, reward: Double, winnersCount: Int) {
        if (isDestroyed) return

        // The full-screen black theme makes the winners list cover the game.
        val builder =AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val view = layoutInflater.inflate(R.layout.winners_layout,null)
        builder.setView(view)

        val winnerText = view.findViewById<TextView>(R.id.winnerText)
        val prize = view.findViewById<TextView>(R.id.prizeText)

        prize.text = PriceFormatter.formatFull(reward)
        // For example, 1 gives " 1 Winner! " and 3 gives " 3 Winners! ".
        winnerText.text = " $winnersCount ${if (winnersCount == 1)"Winner" else "Winners"}! "

        val winnersRecycler = view.findViewById<RecyclerView>(R.id.winnerRecyler)
        val adapter = GameWinnersAdapter(winners,reward, QApp.instance, winnersCount)
        // A layout manager serves one list only, so each dialog's list gets a new one.
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        winnersRecycler.layoutManager = linearLayoutManager
        winnersRecycler.adapter = adapter
        adapter.prepare()

        // Kept in the field so onPause can dismiss it.
        winnersDialog=  builder.create()
        winnersDialog.let {
           it?.window?.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            QApp.instance,
                            R.drawable.winners_background
                    )
            )
            it?.show()
        }
    }
}
