/*
 * Limits a LiveData observer to the times the owner is resumed: it is added on every resume and
 * removed on every pause, so updates that arrive while the owner is paused do not reach it.
 */
package live.stream.trivia.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

/**
 * Observe [observer] on this LiveData when the [owner]'s lifecycle resumes and remove the observer on
 * pause.
 */
fun <T> LiveData<T>.observeOnResume(owner: LifecycleOwner,
                                    observer: Observer<T>) {
    // Covers an owner that is already resumed when this is called.
    if (owner.lifecycle.currentState == Lifecycle.State.RESUMED) {
        observe(owner, observer)
    }
    owner.lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            this@observeOnResume.observe(owner, observer)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            this@observeOnResume.removeObserver(observer)
        }
    })
}
