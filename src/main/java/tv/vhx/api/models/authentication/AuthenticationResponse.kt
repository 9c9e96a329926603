package tv.vhx.api.models.authentication

/** The answer to a sign-in: a token, or the status URL of a magic link to wait on. */
class AuthenticationResponse(
    private val accessToken: String? = null,
    private val refreshToken: String? = null,
    private val statusUrl: String? = null,
) {
    val result: Result?
        get() = when {
            accessToken != null -> Result.Authenticated(OAuthToken(accessToken, refreshToken))
            statusUrl != null -> Result.MagicLink(statusUrl)
            else -> null
        }

    sealed class Result {
        class Authenticated(val oAuthToken: OAuthToken?) : Result()

        /** The customer is not activated yet: the sign-in waits for the e-mailed link. */
        class MagicLink(val statusUrl: String?) : Result()
    }
}
