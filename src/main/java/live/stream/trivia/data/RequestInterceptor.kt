/*
 * Adds the uid query parameter and a bearer Authorization header to each outgoing request, but
 * only when UserSession holds those values, then forwards the request. On a 401 reply, it parses
 * the body as ApiError. If the code is USER_BANNED, it marks the session as banned and starts
 * BanActivity on a cleared task.
 */
package live.stream.trivia.data

import android.content.Intent
import live.stream.trivia.QApp
import live.stream.trivia.api.ApiService
import live.stream.trivia.session.UserSession
import live.stream.trivia.ui.home.BanActivity
import okhttp3.Interceptor
import okhttp3.Response

class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val urlBuilder = request.url().newBuilder()
        val uid = UserSession.userId
        if (uid != null) {
            urlBuilder.addQueryParameter("uid", uid)
        }
        val requestBuilder = request.newBuilder().url(urlBuilder.build())
        val token = UserSession.accessToken
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        val response = chain.proceed(requestBuilder.build())
        if (response.code() == 401) {
            try {
                // peekBody copies up to 1000000 bytes without consuming the body, so the caller
                // can still read the response returned below; any parse failure is ignored.
                val error = ApiService.gson.fromJson(response.peekBody(1000000).charStream(), ApiError::class.java)
                if (error.errorCode == "USER_BANNED") {
                    UserSession.isBanned = true
                    val intent = Intent(QApp.instance, BanActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    QApp.instance.startActivity(intent)
                }
            } catch (e: Exception) {}
        }
        return response
    }
}
