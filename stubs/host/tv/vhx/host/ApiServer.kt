/*
 * Stand-in for the site's API server (not part of the app): a MockWebServer on 127.0.0.1 that
 * answers from /catalogue.json and keeps tokens, my list, play states and continue watching in
 * memory. Paths (GET unless said; item pages take page, per_page):
 *   /videos/{id}, /videos/{id}/play_states, PUT /videos/{id}/play_state
 *   /videos/{id}/delivery: streams and text tracks, 403 without access; a signed-in customer's
 *     streams (one a token, counting for the video's duration) over streamLimit answer code 5100
 *   /collections, /collections/{id}, /collections/{id}/items[?sort=alphabetical|release_date]
 *   /videos/{id}/download?max_height= (the file, its size by the height; free or held videos), POST /videos/{id}/comments {"content"} (signed in; kept: comments())
 *   /products?ids=a,b, /products/{id}, /products/{id}/items, /products/{id}/access
 *   /live_events/{id}, /search?q=, /metadata?key=genres|tags|cast|crew&value=, /images/{id}.png
 *   signed in (Authorization: Bearer <token>): /me, /me/access, /me/purchases, /me/my_list,
 *   GET|PUT|DELETE /me/my_list/{id}, /me/continue_watching, DELETE /me/continue_watching/{id}
 *   GET /me/devices (the customer's signed-in tokens, "devices" of the catalogue's users among them),
 *   DELETE /me/devices (signs out every device of the customer but the caller),
 *   /configuration; POST /analytics/events and POST /bigpicture/events (JSON arrays, kept: events())
 * Accounts (JSON bodies): POST /customers {email, password?} (a taken e-mail is refused),
 *   POST /oauth/token {email, password} (a customer without a password gets a magic link instead),
 *   POST /magic_links {email} (answers 405 with the statusUrl, as the site does), POST /magic_links/{id}/status
 *   (202 until GET /magic_links/{id}/activate, the e-mail's link), POST /activation_codes, GET
 *   /activation_codes/{code}/token (404 until a signed-in POST /activation_codes/{code}/activate),
 *   POST /customers/billing {receiptData} (looks the receipt up in the users' "receipts"),
 *   POST /me/purchases {productId, receiptData} (the customer holds the product that sells the receipt's SKU from now on),
 *   POST /customers/reset_password {email}, PUT /me/settings, POST /oauth/expire?token=,
 *   GET /sso/authorize?email=&password=&code_challenge= then POST /sso/token (form: code, code_verifier).
 */
package tv.vhx.host

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import javax.imageio.ImageIO

class ApiServer {
    private class Fail(val code: Int, message: String) : Exception(message)

    /**
     * The catalogue is read once for each instance and then edited in memory, for example by new
     * customers, grants and purchases, so nothing a test does lasts beyond this instance, unlike
     * the site's stored accounts.
     */
    private val data = JsonParser.parseReader(javaClass.getResourceAsStream("/catalogue.json")!!.reader()).asJsonObject
    private val kinds = LinkedHashMap<Int, Pair<String, JsonObject>>()
    private val server = MockWebServer()
    private val log = mutableListOf<String>()
    private val tokens = HashMap<String, JsonObject>()
    private val myList = HashMap<Int, MutableList<Int>>()
    private val watching = HashMap<Int, MutableList<Int>>()
    private val playStates = HashMap<Pair<Int, Int>, JsonObject>()
    private val streams = HashMap<String, Long>()
    private val events = HashMap<String, MutableList<JsonObject>>()
    private val devices = HashMap<String, String>()
    private val comments = HashMap<Int, MutableList<JsonObject>>()
    private val links = HashMap<Int, Pair<JsonObject, Boolean>>()
    private val codes = HashMap<Int, JsonObject?>()
    private val ssoCodes = HashMap<String, Pair<JsonObject, String?>>()
    private var base = ""

    init {
        for (k in listOf("videos", "collections", "products", "live_events"))
            for (e in data[k].asJsonArray) kinds[e.asJsonObject["id"].asInt] = k to e.asJsonObject
        for (u in data["users"].asJsonArray.map { it.asJsonObject })
            for (d in u.strs("devices")) UUID.randomUUID().toString().let { tokens[it] = u; devices[it] = d }
    }

    private val withdrawn = HashSet<Int>()

    /** The site takes the item down: asking for it by id finds nothing, while lists keep it. */
    @Synchronized fun withdraw(id: Int) = withdrawn.add(id)

    /** "METHOD path?query" of every request, in order. */
    val requests: List<String> get() = synchronized(this) { log.toList() }

    /** Starts on a free port; returns the base URL, ending with "/". */
    @Synchronized fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}/"
        return base
    }

    fun shutdown() = server.shutdown()

    /** The events posted to /analytics/events ("analytics") or /bigpicture/events ("bigpicture"), in order. */
    @Synchronized fun events(kind: String): List<JsonObject> = events[kind].orEmpty().toList()

    /** The comments posted on a video, in order. */
    @Synchronized fun comments(videoId: Int): List<JsonObject> = comments[videoId].orEmpty().toList()

    /** Signs in the catalogue user with this email; returns a new bearer token. */
    @Synchronized fun signIn(email: String): String =
        token(user(email) ?: throw IllegalArgumentException("No user $email"))["accessToken"].asString

    private fun users() = data["users"].asJsonArray.map { it.asJsonObject }
    private fun user(email: String?) = users().firstOrNull { it.str("email").equals(email, true) }
    /**
     * The refresh token is a new random value that is never kept, and no route accepts one, so a
     * session here cannot be renewed the way an OAuth refresh token allows.
     */
    private fun token(u: JsonObject) = obj("accessToken" to UUID.randomUUID().toString().also { tokens[it] = u }, "refreshToken" to UUID.randomUUID())
    private fun link(u: JsonObject) = (links.size + 1).let { links[it] = u to false; obj("statusUrl" to "${base}magic_links/$it/status") }

    /** For tests: the catalogue user with this email holds the product from now on. */
    @Synchronized fun grant(email: String, productId: Int) =
        data["users"].asJsonArray.map { it.asJsonObject }.first { it.str("email") == email }.getAsJsonArray("productIds").add(productId)

    @Synchronized private fun answer(r: RecordedRequest): MockResponse {
        log += "${r.method} ${r.path}"
        return try {
            route(r, r.requestUrl!!)
        } catch (f: Fail) {
            json(obj("message" to f.message), f.code)
        } catch (e: Exception) {
            json(obj("message" to e.toString()), 500)
        }
    }

    private fun route(r: RecordedRequest, url: HttpUrl): MockResponse {
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        if (seg.size == 2 && seg[0] == "images") return image(seg[1], url.queryParameter("blurred") != null)
        val id = seg.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        val q = { k: String -> url.queryParameter(k)?.trim().orEmpty() }
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { tokens[it] }
        val bearer = token
        val me = { user ?: throw Fail(401, "Sign in required") }
        val uid = { me()["id"].asInt }
        val found = { kind: String -> if (kinds[id]?.first != kind || id in withdrawn) throw Fail(404, "No $kind $id") else id }
        return when ("${r.method} /" + seg.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }) {
            "GET /videos/#", "GET /collections/#", "GET /products/#", "GET /live_events/#" -> json(item(found(seg[0])))
            "GET /videos/#/delivery" -> {
                val v = raw(found("videos"))
                if (!v.bool("isFree") && (user == null || productIds(id).none { it in held(user) })) throw Fail(403, "No access to video $id")
                val now = System.currentTimeMillis()
                if (user != null) {
                    val limit = data["streamLimit"].asInt
                    if (streams.count { (t, end) -> t != token && tokens[t]?.get("id") == user["id"] && end > now } >= limit)
                        return json(obj("code" to 5100, "message" to "Too many streams", "details" to obj("limit" to limit)), 429)
                    streams[token!!] = now + v["duration"].asLong * 1000
                }
                json(obj("streams" to listOf("hd", "sd").map { obj("format" to "hls", "quality" to it, "url" to "${base}streams/$id/$it.m3u8") },
                    "textTracks" to data["textTracks"]))
            }
            "GET /collections/#/items", "GET /products/#/items" -> json(page(raw(found(seg[0])).ints("items").let {
                when (q("sort")) {
                    "" -> it
                    "alphabetical" -> it.sortedBy { i -> raw(i).str("title") }
                    "release_date" -> it.sortedByDescending { i -> raw(i).str("released").orEmpty() }
                    else -> throw Fail(400, "Bad sort")
                }
            }, url))
            "GET /videos/#/download" -> {
                found("videos")
                if (!raw(id).bool("isFree") && productIds(id).none { p -> user?.let { p in held(it) } == true }) throw Fail(403, "No access")
                // The body is filler bytes that count up, sized duration × 16 × max_height / 1080
                // (a 90 s video at max_height=720 gives 960 bytes), not video data as the site's
                // download gives.
                MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(ByteArray(raw(id).int("duration")!! * 16 * (q("max_height").toIntOrNull() ?: 1080) / 1080) { it.toByte() }))
            }
            "POST /videos/#/comments" -> {
                val u = me(); found("videos")
                val text = runCatching { JsonParser.parseString(r.body.readUtf8()).asJsonObject.str("content") }.getOrNull()
                if (text.isNullOrBlank()) throw Fail(400, "content required")
                list(comments, id).let { c -> c += obj("id" to c.size + 1, "content" to text, "userName" to u["name"]); json(c.last(), 201) }
            }
            "GET /collections" -> json(page(data.ints("browse"), url))
            "GET /videos/#/play_states" -> json(JsonArray().apply {
                found("videos"); user?.let { playStates[it["id"].asInt to id] }?.let(::add)
            })
            "PUT /videos/#/play_state" -> {
                val u = uid(); found("videos")
                val b = runCatching { JsonParser.parseString(r.body.readUtf8()).asJsonObject }.getOrNull()
                val t = runCatching { b!!["timeCodeInSeconds"].asInt }.getOrNull()?.takeIf { it >= 0 }
                    ?: throw Fail(400, "timeCodeInSeconds required")
                val done = runCatching { b!!["completed"].asBoolean }.getOrDefault(false)
                playStates[u to id] = obj("videoId" to id, "timeCodeInSeconds" to t, "completed" to done)
                list(watching, u).apply { remove(id); if (!done && t > 0) add(0, id) }
                empty()
            }
            "GET /products" -> {
                if (q("ids").isEmpty()) throw Fail(400, "ids required")
                val ids = q("ids").split(',').mapNotNull { it.trim().toIntOrNull() }
                json(obj("items" to ids.filter { kinds[it]?.first == "products" }.map(::item)))
            }
            "GET /products/#/access" -> {
                val p = raw(found("products"))
                json(obj("productId" to id, "purchased" to (user != null && id in held(user)),
                    "isAvailable" to !p.bool("isPreorder"), "purchaseOptions" to (p["purchaseOptions"] ?: JsonArray())))
            }
            "GET /search" -> json(page(if (q("q").isEmpty()) emptyList() else
                (ids("videos") + ids("collections")).filter { raw(it).str("title")!!.contains(q("q"), true) }, url))
            "GET /metadata" -> {
                val k = q("key").takeIf { it in setOf("genres", "tags", "cast", "crew") } ?: throw Fail(400, "Bad key")
                val v = q("value").ifEmpty { throw Fail(400, "value required") }
                json(page(ids("videos").filter { vid -> raw(vid).strs(k).any { it.equals(v, true) } }, url))
            }
            "GET /me" -> me().let { json(obj("id" to it["id"], "email" to it["email"], "name" to it["name"])) }
            "GET /me/access" -> json(obj("productIds" to held(me())))
            "GET /me/purchases" -> json(page(held(me()).filter { raw(it).str("productType") != "FREE_SUBSCRIPTION" }, url))
            "GET /me/devices" -> me().let { u ->
                json(tree(tokens.filterValues { it === u }.keys.map { obj("name" to (devices[it] ?: "Unnamed device"), "current" to (it == bearer)) }))
            }
            "DELETE /me/devices" -> me().let { u -> tokens.entries.removeIf { it.value === u && it.key != bearer }; empty() }
            "GET /me/my_list" -> json(page(list(myList, uid()), url))
            "GET /me/my_list/#" -> json(obj("contains" to (id in list(myList, uid()))))
            "PUT /me/my_list/#" -> list(myList, uid()).run {
                if (id !in kinds) throw Fail(404, "No item $id")
                remove(id); add(0, id); empty()
            }
            "DELETE /me/my_list/#" -> list(myList, uid()).run { remove(id); empty() }
            "GET /me/continue_watching" -> json(page(list(watching, uid()), url))
            "DELETE /me/continue_watching/#" -> list(watching, uid()).run { remove(id); empty() }
            "GET /configuration" -> json(data["configuration"])
            "POST /analytics/events", "POST /bigpicture/events" -> {
                events.getOrPut(seg[0]) { mutableListOf() } += JsonParser.parseString(r.body.readUtf8()).asJsonArray.map { it.asJsonObject }
                empty()
            }
            "POST /customers" -> {
                val b = body(r); val email = b.str("email")?.takeIf { '@' in it } ?: throw Fail(422, "A valid email is required")
                if (user(email) != null) throw Fail(422, "Email has already been taken")
                data["users"].asJsonArray.add(obj("id" to users().maxOf { it["id"].asInt } + 1, "email" to email,
                    "password" to b.str("password"), "name" to email.substringBefore('@'), "productIds" to JsonArray()))
                json(obj(), 201)
            }
            "POST /oauth/token" -> body(r).let { b ->
                val u = user(b.str("email")) ?: throw Fail(401, "Invalid email or password")
                when (u.str("password")) { null -> json(link(u)); b.str("password") -> json(token(u)); else -> throw Fail(401, "Invalid email or password") }
            }
            "POST /magic_links" -> json(link(user(body(r).str("email")) ?: throw Fail(404, "No customer")), 405)
            "POST /magic_links/#/status" -> links[id]?.takeIf { it.second }?.let { json(token(it.first)) } ?: MockResponse().setResponseCode(202)
            "GET /magic_links/#/activate" -> { links[id] = (links[id] ?: throw Fail(404, "No link")).first to true; empty() }
            "POST /activation_codes" -> json(obj("code" to generateSequence { (100000..999999).random() }.first { it !in codes }.also { codes[it] = null }))
            "GET /activation_codes/#/token" -> json(token(codes[id] ?: throw Fail(404, "Not activated")).also { codes.remove(id) })
            "POST /activation_codes/#/activate" -> { val u = me(); if (id !in codes) throw Fail(404, "No code"); codes[id] = u; empty() }
            "POST /customers/billing" -> {
                val t = body(r)["receiptData"]?.asJsonObject?.str("purchaseToken")
                json(obj("oAuthToken" to token(users().firstOrNull { t in it.strs("receipts") } ?: throw Fail(404, "No customer"))))
            }
            "POST /me/purchases" -> {
                val receipt = body(r)["receiptData"]?.asJsonObject ?: throw Fail(400, "receiptData required")
                val sku = receipt.str("sku")
                val product = ids("products").firstOrNull { p -> raw(p)["purchaseOptions"]?.asJsonArray?.any { it.asJsonObject.str("sku") == sku } == true }
                    ?: throw Fail(404, "No product sells $sku")
                val u = me()
                u.getAsJsonArray("productIds").add(product)
                (u.getAsJsonArray("receipts") ?: JsonArray().also { u.add("receipts", it) }).add(receipt.str("purchaseToken"))
                empty()
            }
            "POST /customers/reset_password" -> { user(body(r).str("email")) ?: throw Fail(404, "No customer"); empty() }
            "PUT /me/settings" -> { me().add("settings", body(r)); empty() }
            "POST /oauth/expire" -> { tokens.remove(q("token")) ?: throw Fail(404, "No token"); empty() }
            "GET /sso/authorize" -> user(q("email"))?.takeIf { it.str("password") == q("password") }
                ?.let { u -> json(obj("code" to UUID.randomUUID().toString().also { ssoCodes[it] = u to url.queryParameter("code_challenge") }))
                } ?: throw Fail(401, "Invalid email or password")
            "POST /sso/token" -> "http://f/?${r.body.readUtf8()}".toHttpUrl().let { f ->
                val (u, challenge) = ssoCodes.remove(f.queryParameter("code")) ?: throw Fail(400, "Bad code")
                // The stored challenge must equal the verifier as sent, which is PKCE's plain
                // method. Any code_challenge_method the app sends is ignored, so an S256
                // challenge, which is a hash of the verifier, never matches here.
                if (challenge != f.queryParameter("code_verifier")) throw Fail(400, "Bad code verifier")
                json(token(u))
            }
            else -> throw Fail(404, "Not found")
        }
    }

    private fun <T> list(m: HashMap<Int, MutableList<T>>, key: Int) = m.getOrPut(key) { mutableListOf() }
    private fun body(r: RecordedRequest) = runCatching { JsonParser.parseString(r.body.readUtf8()).asJsonObject }.getOrNull() ?: throw Fail(400, "JSON body required")
    private fun raw(id: Int) = kinds.getValue(id).second
    private fun ids(kind: String) = kinds.filterValues { it.first == kind }.keys.toList()
    private fun held(u: JsonObject) = (u.ints("productIds") + ids("products")
        .filter { raw(it).str("productType") == "FREE_SUBSCRIPTION" }).filter { kinds[it]?.first == "products" }.distinct()

    private fun parents(id: Int) = ids("collections").filter { id in raw(it).ints("items") }
    private fun contains(c: Int, id: Int): Boolean =
        raw(c).ints("items").any { it == id || (kinds[it]?.first == "collections" && contains(it, id)) }
    private fun videosUnder(c: Int): List<Int> = raw(c).ints("items").flatMap {
        when (kinds[it]?.first) { "videos" -> listOf(it); "collections" -> videosUnder(it); else -> emptyList() }
    }.distinct()
    private fun productIds(id: Int) = ids("products").filter { p ->
        contains(p, id) || ids("videos").any { raw(it).int("liveEvent") == id && contains(p, it) }
    }

    private fun page(ids: List<Int>, url: HttpUrl): JsonObject {
        fun num(k: String, d: Int) = url.queryParameter(k)?.let { it.toIntOrNull()?.takeIf { n -> n > 0 } ?: throw Fail(400, "Bad $k") } ?: d
        val p = num("page", 1); val n = num("per_page", 10)
        val from = minOf((p - 1).toLong() * n, ids.size.toLong()).toInt()
        return obj("items" to ids.drop(from).take(n).map(::item),
            "pagination" to obj("page" to p, "perPage" to n, "count" to ids.size, "hasNextPage" to (from.toLong() + n < ids.size)))
    }

    private fun item(id: Int): JsonObject {
        val (kind, r) = kinds.getValue(id)
        val head = arrayOf<Pair<String, Any?>>("id" to id, "title" to r["title"], "description" to r["description"])
        fun names(k: String) = r.strs(k).map { obj("name" to it) }
        return when (kind) {
            "videos" -> {
                val ev = r.int("liveEvent")
                val cc = parents(id).firstOrNull { raw(it).str("type") in setOf("SEASON", "MOVIE") }
                val c = cc?.let(::raw)
                val series = if (c?.str("type") == "SEASON") parents(cc).firstOrNull { raw(it).str("type") == "SERIES" } else null
                obj("itemType" to if (ev == null) "video" else "live_video", *head, "isFree" to r.bool("isFree"),
                    "productIds" to productIds(id), "duration" to obj("seconds" to r["duration"]),
                    "canonicalCollectionId" to cc, "isLiveVideo" to (ev != null), "liveStatus" to ev?.let { raw(it)["liveStatus"] },
                    "scheduledAt" to ev?.let { raw(it)["scheduledAt"] }, "liveEventId" to ev, "trailerId" to r["trailer"],
                    "metadata" to obj("parentName" to c?.get("title"),
                        "series" to series?.let { obj("id" to it, "name" to raw(it)["title"]) },
                        "season" to series?.let {
                            obj("number" to raw(it).ints("items").indexOf(cc) + 1, "episodeNumber" to c!!.ints("items").indexOf(id) + 1, "name" to c["title"])
                        },
                        "movie" to if (c?.str("type") == "MOVIE") obj("id" to cc, "name" to c["title"]) else null,
                        "genres" to names("genres"), "ratings" to listOfNotNull(r.str("rating")?.let { obj("rating" to it, "location" to "US") }),
                        "releaseDates" to listOfNotNull(r.str("released")?.let { obj("date" to it) }),
                        "cast" to names("cast"), "crew" to names("crew"), "tags" to names("tags")),
                    "thumbnails" to thumbnails(id)
                ).apply { if (ev != null) { addProperty("isLatestVideo", true); add("liveEvent", item(ev)) } }
            }
            "collections" -> {
                val items = r.ints("items")
                obj("itemType" to "collection", *head, "type" to r["type"], "isFeatured" to r.bool("isFeatured"),
                    "itemsCount" to items.size, "seasonsCount" to items.count { raw(it).str("type") == "SEASON" },
                    "episodesCount" to videosUnder(id).size, "trailerId" to r["trailer"], "thumbnailType" to r["thumbnailType"],
                    "productIds" to productIds(id), "metadata" to obj("tags" to names("tags")), "thumbnails" to thumbnails(id))
            }
            "products" -> obj("itemType" to "product", *head, "productType" to r["productType"], "itemsCount" to r.ints("items").size,
                "isPreorder" to r.bool("isPreorder"), "releaseDate" to r["releaseDate"], "trailerVideoId" to r["trailer"],
                "purchaseOptions" to (r["purchaseOptions"] ?: JsonArray()))
            else -> obj("itemType" to "live_event", *head, "liveStatus" to r["liveStatus"], "scheduledAt" to r["scheduledAt"],
                "productIds" to productIds(id), "latestVideoId" to ids("videos").lastOrNull { raw(it).int("liveEvent") == id })
        }
    }

    private fun thumbnails(id: Int) =
        obj("aspectRatio16by9" to obj("source" to "${base}images/$id.png", "blurred" to "${base}images/$id.png?blurred=1"))

    /**
     * Images are drawn here rather than served from stored files: each known id gets a 32×18 PNG
     * whose colour comes from the id. The blurred variant is the same picture with each channel
     * halved, so it is darker but not blurred.
     */
    private fun image(name: String, blurred: Boolean): MockResponse {
        val id = name.removeSuffix(".png").toIntOrNull()?.takeIf { it in kinds && name.endsWith(".png") } ?: throw Fail(404, "No image")
        val rgb = (id * 2654435761L).toInt() and 0xFFFFFF
        val img = BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 18) img.setRGB(x, y, if (blurred) (rgb shr 1) and 0x7F7F7F else rgb xor (x * 4))
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }

    private fun json(b: JsonElement, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(b.toString())
    private fun empty() = MockResponse().setResponseCode(204)

    private fun tree(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray().apply { v.forEach { add(tree(it)) } }
        else -> JsonPrimitive(v.toString())
    }
    private fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { add(it.first, tree(it.second)) } }
    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt
    private fun JsonObject.bool(k: String) = get(k)?.asBoolean ?: false
    private fun JsonObject.ints(k: String) = getAsJsonArray(k)?.map { it.asInt }.orEmpty()
    private fun JsonObject.strs(k: String) = getAsJsonArray(k)?.map { it.asString }.orEmpty()
}
