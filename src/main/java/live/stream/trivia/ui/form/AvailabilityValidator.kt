/*
 * Checks a value against the username API asynchronously, keeping at most one call in flight. Each
 * validate cancels the previous call. The callback object remembers the call it was sent for, so
 * results of cancelled calls are dropped and only the latest value reaches its callback.
 */
package live.stream.trivia.ui.form

import live.stream.trivia.QApp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AvailabilityValidator(
    private val errorMessage: String
): AsyncValidator {

    private var activeCall: Call<Void?>? = null

    override fun validate(value: String, validatorCallback: (String?) -> Unit) {
        this.activeCall?.cancel()

        this.activeCall = QApp.apiService.checkUsername(value)
        this.activeCall!!.enqueue(AvailabilityCallback(this.activeCall!!, this, validatorCallback))
    }

    override fun cancel() {
        this.activeCall?.cancel()
    }

    private class AvailabilityCallback(
        private val sentCall: Call<Void?>,
        private val validator: AvailabilityValidator,
        private val callback: (String?)->Unit

    ): Callback<Void?> {

        override fun onFailure(call: Call<Void?>, t: Throwable) {
            // had been canceled, we are not concerned anymore
            if (this.sentCall.isCanceled) return
            callback("Network error checking availability")
        }

        override fun onResponse(call: Call<Void?>, response: Response<Void?>?) {
            // had been canceled, we are not concerned anymore
            if (this.sentCall.isCanceled) return

            // A 200 status yields the configured error; any other status, or a null response,
            // passes with null.
            val error = if (response?.code() == 200) {
                this.validator.errorMessage
            } else {
                null
            }

            this.callback(error)
        }

    }

}
