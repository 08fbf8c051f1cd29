/*
 * Exposes the repository's recovered-subscription notice flag as LiveData and writes changes back
 * through the repository. The identity map passes each value through unchanged.
 */
package live.stream.trivia.ui.subscription

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import live.stream.trivia.data.repository.SubscriptionRepository

class SubscriptionNoticeViewModel (
    private val subscriptionRepository: SubscriptionRepository
) : ViewModel() {

    val notice: LiveData<Boolean> = Transformations.map(
        subscriptionRepository.userNeedsRecoveredSubscriptionNotice
    ) { it }

    fun setNeedsRecoveredNotice(needsNotice: Boolean) {
        subscriptionRepository.updateUserNeedsRecoveredSubscriptionNotice(needsNotice)
    }
}
