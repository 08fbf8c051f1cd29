/*
 * Rx error consumer that discards every throwable it receives.
 */
package live.stream.trivia.ui.signup

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    // no-op
  }
}
