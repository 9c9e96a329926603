/*
 * Drives sign-in for the app: account creation, email and password authentication, magic-link
 * requests and polling, receipt-based customer lookup, SSO code exchange and activation-code
 * polling. Every successful path stores its OAuth token in VHXApplication.preferences, mostly
 * through setOauthToken. createAccount keeps the new credentials and settings in fields. A later
 * authenticate with the same email then applies those settings once, and fetchOauthToken can use
 * those credentials when there is no stored token or SSO code. Network calls are subscribed on the
 * io scheduler, and most results are observed on the Android main thread.
 */
package tv.vhx.ui.access

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.MagicLinkRequest
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.billing.ReceiptData
import tv.vhx.extension.debugLog
import tv.vhx.extension.stackTag
import tv.vhx.util.Branded
import tv.vhx.util.ExceptionWithCode
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

class AuthViewModel : ViewModel() {
    /**
     * Set only by createAccount and never cleared here. authenticate compares its email to spot
     * the first sign-in of the new account, and fetchOauthToken uses it as a last credential
     * fallback.
     */
    private var createdUserAuth: UserAuthentication? = null
    /**
     * Cleared by authenticate after the first sign-in with the created email, so these settings
     * are sent at most once.
     */
    private var createdUserSettings: NewUserSettings? = null
    private val mutableActivationCode: MutableLiveData<String> = MutableLiveData()
    /**
     * fetchOauthToken reads the current value, and its authCode is exchanged for a token.
     */
    val ssoDataLiveData = MutableLiveData<SsoData>()

    /**
     * The fields are set only on completion, so a failed creation keeps any earlier values. The
     * error is logged and still reaches the subscriber.
     */
    fun createAccount(newUserAuth: UserAuthentication, newUserSettings: NewUserSettings): Completable {
        val requestBody: RequestBody = newUserAuth.toRequestBody()
        return RestClient.createCustomer(requestBody).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).doOnComplete {
                AnalyticsClient.hasCreatedAccount = true
                createdUserAuth = newUserAuth
                createdUserSettings = newUserSettings
            }.doOnError {
                debugLog(stackTag, "[ERROR] Create Account: $it")
            }
    }

    /**
     * Called only from authenticate, once the created account signs in.
     */
    private fun setUserSettings(newUserSettings: NewUserSettings): Completable {
        val request = newUserSettings.toRequestBody()
        return RestClient.apiServices.updateUserSettings(request).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Authenticate with email and password.
     *
     * @param email user's email
     * @param password user's password
     * @return Single[AuthenticationResponse.Result], which emits [Authenticated] when OAuth token is available,
     * and [MagicLink] when customer is not activated yet.
     */
    fun authenticate(email: String, password: String): Single<AuthenticationResponse.Result> {
        val userAuth = UserAuthentication(email, password, "password")
        val body = userAuth.toRequestBody()

        // A token from an Authenticated result is stored before the settings step runs. A
        // MagicLink result carries on without storing anything.
        return RestClient.authenticate(body).flatMap {
            if (it is AuthenticationResponse.Result.Authenticated) {
                it.oAuthToken?.let { oAuthToken ->
                    setOauthToken(oAuthToken)
                }
            }
            // Settings chosen during sign-up are applied once the new account signs in
            if (email == createdUserAuth?.email) {
                // blockingAwait holds back the result until the settings call ends.
                // onErrorComplete turns a settings failure into completion, so sign-in still
                // succeeds.
                createdUserSettings?.let { userSettings ->
                    setUserSettings(userSettings).onErrorComplete().blockingAwait()
                }

                // Cleared even when there were no settings, so later sign-ins with the same email
                // skip this step.
                createdUserSettings = null
            }
            Single.just(it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext {
                Single.error(it)
            }
    }

    /**
     * Authenticate with the subscription email from preferences and the given password.
     *
     * @param password password to authenticate with
     * @return Single[AuthenticationResponse.Result], which emits [Authenticated] when OAuth token is available,
     * and [MagicLink] when customer is not activated yet.
     */
    fun authenticate(password: String): Single<AuthenticationResponse.Result>
        = when (val email = VHXApplication.preferences.subscriptionEmail) {
            // Without a stored subscription email, the Single fails at once and no request is
            // made.
            null -> Single.error(NullPointerException("email is null"))
            else -> authenticate(email, password)
        }

    /**
     * Ask for magic link activation when user enters email, but doesn't remember password.
     *
     * @return Single[AuthenticationResponse.Result], which emits [MagicLink] when
     * customer is not activated and needs to follow magic link.
     */
    fun requestMagicLink(): Single<AuthenticationResponse.Result> =
        when (val email = VHXApplication.preferences.subscriptionEmail) {
            null -> Single.error(NullPointerException("email is null"))
            else -> {
                // A customer who is not yet activated gets HTTP 405, with an
                // AuthenticationResponse in the error body. If its result is MagicLink, the status
                // URL is saved to preferences and the result is emitted as success. Any other
                // error, including a 405 with a different result, is passed on unchanged. Results
                // are observed on io, not the main thread.
                RestClient.authenticateWithLink(MagicLinkRequest(email).toRequestBody())
                    .observeOn(Schedulers.io())
                    .onErrorResumeNext { error ->
                        (error as? HttpException)?.
                            takeIf { it.code() == HttpURLConnection.HTTP_BAD_METHOD }?.
                            extractAuthenticationResponse()?.result?.let {
                                if (it is AuthenticationResponse.Result.MagicLink) {
                                    VHXApplication.preferences.statusUrl = it.statusUrl
                                    return@onErrorResumeNext Single.just(it)
                                }
                            }

                        Single.error(error)
                    }
            }
    }

    /**
     * Wait for magic link activation with given statusUrl.
     *
     * @return Single[OAuthToken]
     */
    fun waitLinkActivation(statusUrl: String, delay: Long): Single<OAuthToken> =
        when (val email = VHXApplication.preferences.subscriptionEmail) {
            null -> Single.error(NullPointerException("email is null"))
            else -> {
                // The status check sends only the email. The token it returns is written straight
                // to preferences, the same way setOauthToken writes it.
                val body = UserAuthentication(email).toRequestBody()
                waitLinkActivation(statusUrl, body, delay)
                    .doOnSuccess { VHXApplication.preferences.privateOAuthToken = it }
            }
        }

    /**
     * Fetch customer info by receiptData.
     * The returned OAuth token is stored only when nobody is logged in yet.
     *
     * @param receiptData billing receipt data of the purchase
     * @see CustomerWithOAuth
     */
    fun findCustomer(receiptData: ReceiptData): Single<CustomerWithOAuth> {
        val associationBody = ReceiptAssociationBody(Branded.productId, receiptData, null, null)
        val body = associationBody.toRequestBody()
        return RestClient.publicApiServices.findCustomerByBilling(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                val token = it.oAuthToken
                // A purchase lookup never replaces an existing session. Switching accounts is left
                // to signCustomerIn.
                if (token != null && !VHXApplication.preferences.isLoggedIn) {
                    setOauthToken(token)
                }
            }
            .onErrorResumeNext { error ->
                Single.error(error)
            }
    }

    /**
     * Returns null, and keeps the current session, when the customer has no token. Otherwise any
     * logged-in user is signed out before the new token is stored.
     */
    fun signCustomerIn(customer: CustomerWithOAuth): Unit? =
        customer.oAuthToken?.let { oAuthToken ->
            if (VHXApplication.preferences.isLoggedIn) {
                VHXApplication.signOut()
            }

            setOauthToken(oAuthToken)
        }

    /**
     * The sources are tried in order: stored token, then SSO code, then the created account's
     * credentials. If all are missing, the Single fails with MissingOauthTokenException. Each
     * helper returns null when it lacks input, which lets the elvis chain fall through to the next
     * one.
     */
    fun fetchOauthToken(): Single<OAuthToken> {
        val oAuthToken = VHXApplication.preferences.privateOAuthToken
        return if (oAuthToken != null) {
            Single.just(oAuthToken)
        } else {
            // Try the SSO code first, then the credentials of a just created account
            ssoDataLiveData.value?.let { fetchOauthTokenForSsoCode(it) }
            ?: createdUserAuth?.let { fetchOauthTokenForCreatedUser(it) }
            ?: Single.error(MissingOauthTokenException())
        }
    }

    private fun fetchOauthTokenForSsoCode(ssoData: SsoData): Single<OAuthToken>? {
        // Returns null when the SSO data has no auth code. The code verifier and redirect URL go
        // with the code, as the token endpoint requires for the exchange.
        return ssoData.authCode?.let { ssoCode ->
            RestClient.publicApiServices
                .fetchSsoOAuthToken(
                    SsoManager.getTokenUrl(),
                    ssoCode,
                    ssoData.codeVerifier,
                    SsoManager.getRedirectUrl(),
                    Branded.oauthClientId
                )
                .doOnSuccess { setOauthToken(it) }
                .onErrorResumeNext { Single.error(it) }
                .doOnError { debugLog(stackTag, "fetchOauthTokenForSsoCode doOnError $it") }
        }
    }

    private fun fetchOauthTokenForCreatedUser(newUser: UserAuthentication): Single<OAuthToken>? {
        val email = newUser.email
        // Without a password these credentials cannot be used, so null hands over to the next
        // fallback.
        val password = newUser.password ?: return null

        // authenticate already stores the token of an Authenticated result. A MagicLink result has
        // no token, so map throws MissingOauthTokenException.
        return authenticate(email, password)
            .map {
                (it as? AuthenticationResponse.Result.Authenticated)?.oAuthToken
                    ?: throw MissingOauthTokenException()
            }
            .doOnSuccess { setOauthToken(it) }
    }

    internal fun setOauthToken(oAuthToken: OAuthToken) {
        VHXApplication.preferences.privateOAuthToken = oAuthToken
    }

    /**
     * Polls by recursion. It waits `delay` ms and checks the status. A 202 or an empty body
     * schedules another check after AUTH_CODE_CHECK_INTERVAL. Any other response body is parsed as
     * an OAuthToken. For example, a first delay of 0 checks at 0 s, 5 s, 10 s and so on, until a
     * non-202 response with a body arrives or a request fails.
     */
    private fun waitLinkActivation(statusUrl: String, requestBody: RequestBody, delay: Long): Single<OAuthToken> {
        return Single.timer(delay, TimeUnit.MILLISECONDS)
            .flatMap { RestClient.publicApiServices.checkAuthenticationStatus(statusUrl, requestBody) }
            .flatMap {
                val body = it.body()
                // Keep polling until the link has been activated
                if (body == null || it.code() == HttpURLConnection.HTTP_ACCEPTED) {
                    waitLinkActivation(statusUrl, requestBody, AUTH_CODE_CHECK_INTERVAL)
                } else {
                    Single.just(Gson().fromJson(body.charStream(), OAuthToken::class.java))
                }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns null when the response or its error body is missing.
     */
    private fun HttpException.extractAuthenticationResponse(): AuthenticationResponse? =
        response()?.errorBody()?.charStream()?.let {
            Gson().fromJson(it, AuthenticationResponse::class.java)
        }

    /**
     * Uses code 6 with IMPOSSIBLE_TO_FETCH_TOKEN as its message.
     */
    class MissingOauthTokenException : ExceptionWithCode(
        6, IMPOSSIBLE_TO_FETCH_TOKEN
    )

    class OauthTokenFetchFailedException(
        code: Int, message: String, exception: Exception? = null
    ) : ExceptionWithCode(code, message, exception)


    //region OTTKITCODE STUFF - starts -------------------------------------------------------------
    val activationCode: LiveData<String> = mutableActivationCode

    /**
     * Obtained once, when the ViewModel is built, and reused by every startActivationCodeCheck
     * call.
     */
    private val authCodeObservable = VimeoOTTApiClient.getPublicApi().authenticationCode

    /**
     * Fetches a code and publishes it to activationCode so it can be shown. It then asks for a
     * token with that code, and each failure triggers a retry after AUTH_CODE_CHECK_INTERVAL until
     * a token arrives. That token is stored and the elapsed time is logged.
     */
    fun startActivationCodeCheck(): Single<OAuthToken> = authCodeObservable
        .flatMap { codeResponse ->
            val code = codeResponse.code
            // postValue is used because this flatMap may run off the main thread.
            mutableActivationCode.postValue(code)
            // Taken after the code arrives, so the logged duration covers only the wait for
            // activation.
            val startTime = System.currentTimeMillis()
            VimeoOTTApiClient.getPublicApi().fetchOAuthToken(code)
                .retryWhen { errors -> errors.delay(AUTH_CODE_CHECK_INTERVAL, TimeUnit.MILLISECONDS) }
                .doOnSuccess {
                    setOauthToken(it)
                    val requestDurationInMillis = System.currentTimeMillis() - startTime
                    debugLog(stackTag, "Activation completed in $requestDurationInMillis ms")
                }
                .subscribeOn(Schedulers.io())
        }
    //endregion - ends -----------------------------------------------------------------------------

    companion object {
        const val MAGIC_LINK_CHECK_INTERVAL = 5 * 1000L
        /**
         * 5000 ms. It is the pause between magic-link status checks and between activation-code
         * token retries.
         */
        const val AUTH_CODE_CHECK_INTERVAL = 5 * 1000L
        const val IMPOSSIBLE_TO_FETCH_TOKEN =
            "User should have either oauth token or email/password at this point"
    }
}
