package tv.vhx.extension

import retrofit2.HttpException
import tv.vhx.api.RestClient
import tv.vhx.api.response.ErrorResponse

/** The API's error answer that this failed request carries; null for other failures. Its body reads only once. */
fun Throwable?.errorResponse(): ErrorResponse? =
    runCatching { RestClient.gson.fromJson((this as HttpException).response()!!.errorBody()!!.charStream(), ErrorResponse::class.java) }.getOrNull()

/** Whether the API refused this request as forbidden (HTTP 403). */
fun Throwable?.isForbiddenException(): Boolean = (this as? HttpException)?.code() == 403
