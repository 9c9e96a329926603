package tv.vhx.api.response

/** The API's answer to a refused request: its error [code] and, for a stream limit, the limit. */
class ErrorResponse(val code: Int = 0, val message: String? = null, val details: Details? = null) {
    class Details(val limit: Int? = null)
}
