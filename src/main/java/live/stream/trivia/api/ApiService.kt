/*
 * Defines the app's HTTP API as a Retrofit interface, plus a companion object that builds the
 * shared client behind it. Every instance, default or per host, uses one OkHttp client, one Gson
 * converter and two call adapters, so all requests share the request interceptor. Endpoints return
 * RxJava Observable or Single types, coroutine Deferred types or a plain Call, depending on which
 * adapter handles them. The companion also turns error bodies into ApiError and builds event-feed
 * URLs outside Retrofit.
 */
package live.stream.trivia.api

import io.reactivex.Observable
import io.reactivex.Single
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Deferred
import live.stream.trivia.BuildConfig
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.AuthResponse
import live.stream.trivia.data.CreateSubscriptionResponse
import live.stream.trivia.data.Device
import live.stream.trivia.data.FeedResponse
import live.stream.trivia.data.GameListResponse
import live.stream.trivia.data.LoginAuthData
import live.stream.trivia.data.RequestInterceptor
import live.stream.trivia.data.SeasonResponse
import live.stream.trivia.data.SeasonScoreResponse
import live.stream.trivia.data.SignupAuthData
import live.stream.trivia.data.SubmitAnswerResponse
import live.stream.trivia.data.SubscriptionCreatePayload
import live.stream.trivia.data.SuccessResponse
import live.stream.trivia.data.UserResponse
import live.stream.trivia.data.UserUpdateRequest
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.UUID

interface ApiService {

    companion object ApiClient {

        private val loggingLevel = HttpLoggingInterceptor.Level.NONE
        val gson = GsonBuilder().create()
        private val requestInterceptor = RequestInterceptor()

        /**
         * OkHttp runs application interceptors in the order they are added, so the logging
         * interceptor would see each request after RequestInterceptor has changed it.
         */
        private val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(requestInterceptor)
                .addInterceptor(HttpLoggingInterceptor().setLevel(loggingLevel))
                .build()

        private val rxAdapterFactory = RxJava2CallAdapterFactory.create()

        private val gsonConverterFactory = GsonConverterFactory.create(gson)


        /**
         * Retrofit asks the adapter factories in order: RxJava2 claims Observable and Single
         * returns, the coroutine factory claims Deferred, and Call falls through to the built-in
         * adapter. The base URL ends in "/v2/", so relative paths such as "users" resolve under
         * it.
         */
        private val retrofit = Retrofit.Builder()
                .callFactory(okHttpClient)
                .addCallAdapterFactory(rxAdapterFactory)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(gsonConverterFactory)
                .baseUrl("${BuildConfig.API_SCHEME}://${BuildConfig.API_HOST}/v2/")
                .build()

        val apiService: ApiService = retrofit.create(ApiService::class.java)

        /**
         * A null host returns the shared default. Any other host builds a new Retrofit and proxy
         * on every call, with nothing cached, but it reuses the same client and factories.
         */
        fun getApiServiceForHost(host: String?): ApiService {
            return host?.let {
                val url = "${BuildConfig.API_SCHEME}://$host/v2/"
                return Retrofit.Builder()
                    .callFactory(okHttpClient)
                    .addCallAdapterFactory(rxAdapterFactory)
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .addConverterFactory(gsonConverterFactory)
                    .baseUrl(url).build()
                    .create(ApiService::class.java)
            } ?: apiService
        }

        /**
         * Uses the default instance's Gson converter, which matches the one used for per-host
         * instances. A converter lookup failure or malformed JSON yields the fixed UNKNOWN_ERROR
         * value instead of throwing.
         */
        fun parseError(responseBody: ResponseBody): ApiError {
            return try {
                retrofit.responseBodyConverter<ApiError>(ApiError::class.java, arrayOf<Annotation>(object : Annotation {}))
                        .convert(responseBody) as ApiError
            } catch (e: Exception) {
                ApiError("UNKNOWN_ERROR", "An unknown error has occurred", false)
            }

        }

        /**
         * Built by hand rather than through Retrofit. For example, host h and game id u give
         * "<scheme>://h/v2/event-feed/games/u", with u in UUID's standard string form.
         */
        fun buildEventFeedUrl(gameHost: String, gameId: UUID): String {
            return "${BuildConfig.API_SCHEME}://$gameHost/v2/event-feed/games/$gameId"
        }

    }

    /**
     * Observable<Result<T>> delivers HTTP and network failures as a Result carrying the error, not
     * through onError, so callers must check the Result.
     */
    @POST("users")
    fun signUp(@Query("referralCode") referralCode: String,
               @Body body: SignupAuthData): Observable<Result<AuthResponse>>

    @POST("users/device")
    fun registerDevice(@Body body: Device): Observable<Result<SuccessResponse>>

    @POST("oauth/token")
    fun logIn(@Body body: LoginAuthData): Observable<Result<AuthResponse>>

    @POST("users/subscription")
    fun createSubscription(@Body body: SubscriptionCreatePayload): Observable<Result<CreateSubscriptionResponse>>

    @PUT("users/{userId}")
    fun updateUser(@Path("userId") userId: String,
                   @Body body: UserUpdateRequest): Observable<Result<UserResponse>>

    @GET("users/{userId}")
    fun getUser(@Path("userId") userId: String): Observable<Result<UserResponse>>

    /**
     * Params control where in the list to fetch activity.
     */
    @GET("users/activity")
    fun getActivity(@Query("after") after: Long?,
                    @Query("before") before: Long?,
                    @Query("limit") limit: Int
    ): Single<FeedResponse>

    /**
     * Pass in specific item id here to get activity child events contained by that activity item.
     */
    @GET("users/activity/{itemId}/children")
    fun getActivityChildren(
            @Path("itemId") itemId: String
    ): Single<FeedResponse>

    /**
     * Request a withdrawal by sending a request to the server.
     */
    @PUT("users/{userId}/withdrawal-request")
    fun requestWithdrawal(@Path("userId") userId: String): Observable<Result<SuccessResponse>>

    /**
     * Both flags are sent as strings, exactly as the caller passes them.
     */
    @GET("season")
    fun getSeason(
            @Query("includeCategories") includeCategories: String,
            @Query("includeLeaderboards") includeLeaderboards: String
    ): Observable<Result<SeasonResponse>>

    @GET("category/scores")
    fun getCategoryScores(): Observable<Result<SeasonScoreResponse>>

    /**
     * No request body is sent: the choice and heart flag travel as query parameters. An HTTP error
     * status comes back inside Response, so callers must check it after await.
     */
    @POST("games/{gameId}/questions/{questionId}/responses")
    fun submitAnswer(
            @Path("gameId") gameId: UUID,
            @Path("questionId") questionId: UUID,
            @Query("choiceId") answer: UUID,
            @Query("useHeart") useHeart: Boolean
    ): Deferred<Response<SubmitAnswerResponse>>

    /**
     * A HEAD request has no body, so the caller has only the status code to go on, and the caller
     * must execute or enqueue the Call.
     */
    @HEAD("users/{username}")
    fun checkUsername(@Path("username") username: String): Call<Void?>?

    @GET("games?limit=50&includeSubscriberOnly=true")
    fun getGames(@Query("userId") userId: String): Deferred<Response<GameListResponse>>

}
