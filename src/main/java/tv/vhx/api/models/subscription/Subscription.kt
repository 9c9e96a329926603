package tv.vhx.api.models.subscription

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.billing.ReceiptData

/** A model sent as the JSON body of a call. */
abstract class JsonBody {
    fun toRequestBody(): RequestBody = RestClient.gson.toJson(this).toRequestBody("application/json".toMediaType())
}

class UserAuthentication(val email: String, val password: String? = null, val grantType: String? = null) : JsonBody()

/** What a new customer chose at sign-up, applied once the account signs in. */
class NewUserSettings(val emailOptIn: Boolean) : JsonBody()

class MagicLinkRequest(val email: String) : JsonBody()

class ReceiptAssociationBody(
    val productId: Long,
    val receiptData: ReceiptData,
    val customerId: Long?,
    val email: String?,
) : JsonBody()

/** The customer a store receipt belongs to, with a token to sign in as them. */
class CustomerWithOAuth(val oAuthToken: OAuthToken? = null)
