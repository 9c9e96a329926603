package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth

/** The site's API paths that need nobody signed in: accounts, sign-in and its ways. */
interface PublicApiServices {

    @POST("customers")
    fun createCustomer(@Body body: RequestBody): Completable

    @POST("oauth/token")
    fun authenticate(@Body body: RequestBody): Single<AuthenticationResponse>

    @POST("magic_links")
    fun authenticateWithLink(@Body body: RequestBody): Single<AuthenticationResponse>

    /** 202 while the magic link waits for its e-mail to be opened, then the token. */
    @POST
    fun checkAuthenticationStatus(@Url statusUrl: String, @Body body: RequestBody): Single<Response<ResponseBody>>

    @POST("customers/billing")
    fun findCustomerByBilling(@Body body: RequestBody): Single<CustomerWithOAuth>

    @POST("customers/reset_password")
    fun resetPassword(@Body body: RequestBody): Completable

    @FormUrlEncoded
    @POST
    fun fetchSsoOAuthToken(
        @Url tokenUrl: String,
        @Field("code") code: String,
        @Field("code_verifier") codeVerifier: String?,
        @Field("redirect_uri") redirectUrl: String,
        @Field("client_id") clientId: String?,
    ): Single<OAuthToken>

    /** A new activation code for this device to show. */
    @get:POST("activation_codes")
    val authenticationCode: Single<CodeResponse>

    /** Fails until the code is activated from a signed-in device. */
    @GET("activation_codes/{code}/token")
    fun fetchOAuthToken(@Path("code") code: String): Single<OAuthToken>

    class CodeResponse(val code: String = "")
}
