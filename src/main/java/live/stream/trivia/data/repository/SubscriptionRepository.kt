package live.stream.trivia.data.repository

import androidx.lifecycle.MutableLiveData

/**
 * Manages data flow for subscription information.
 */
class SubscriptionRepository {
    /** Whether the user needs a notice about a recovered subscription. */
    val userNeedsRecoveredSubscriptionNotice = MutableLiveData(false)

    /**
     * postValue allows calls from any thread.
     */
    fun updateUserNeedsRecoveredSubscriptionNotice(needed: Boolean) {
        userNeedsRecoveredSubscriptionNotice.postValue(needed)
    }
}
