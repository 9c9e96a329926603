/*
 * Holds a sign-in's access token and its optional refresh token.
 */
package tv.vhx.api.models.authentication

data class OAuthToken(
    val accessToken: String,
    val refreshToken: String? = null,
)
