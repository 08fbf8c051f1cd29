package live.stream.trivia.ui.signup

import b.b.d.f

/**
 * Throwables from the signup stream are dropped, so the view receives no callback.
 */
object NoOpErrorConsumer : f<Throwable> {
  override fun a(throwable: Throwable) {
    // no-op
  }
}
