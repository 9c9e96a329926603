package tv.vhx.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/** Retrofit over the site's API; the base URL comes from the preferences. */
object RestClient {

    val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .registerTypeAdapterFactory(ItemTypeAdapterFactory)
        .create()

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = VHXApplication.preferences.privateOAuthToken?.accessToken
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    private var retrofit: Retrofit? = null

    @Synchronized
    private fun retrofit(): Retrofit {
        val baseUrl = VHXApplication.preferences.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        return retrofit?.takeIf { it.baseUrl().toString() == baseUrl } ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .also { retrofit = it }
    }

    val apiServices: ApiServices get() = retrofit().create(ApiServices::class.java)

    val publicApiServices: PublicApiServices get() = retrofit().create(PublicApiServices::class.java)

    fun createCustomer(body: RequestBody): Completable = publicApiServices.createCustomer(body)

    fun authenticate(body: RequestBody): Single<AuthenticationResponse.Result> = publicApiServices.authenticate(body).map { it.result!! }

    fun authenticateWithLink(body: RequestBody): Single<AuthenticationResponse.Result> =
        publicApiServices.authenticateWithLink(body).map { it.result!! }

    /** Reads an item as the concrete model its `itemType` names. */
    private object ItemTypeAdapterFactory : TypeAdapterFactory {
        private val types = mapOf(
            "video" to Video::class.java,
            "live_video" to LiveEventVideo::class.java,
            "collection" to Collection::class.java,
            "product" to OTTProduct::class.java,
            "live_event" to LiveEvent::class.java,
        )

        @Suppress("UNCHECKED_CAST")
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val raw = type.rawType
            if (raw != Item::class.java && raw != OttVideo::class.java && raw != Video::class.java) return null
            val elements = gson.getAdapter(JsonElement::class.java)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) {
                    if (value == null) out.nullValue()
                    else (gson.getDelegateAdapter(ItemTypeAdapterFactory, TypeToken.get(value.javaClass)) as TypeAdapter<T>).write(out, value)
                }

                override fun read(reader: JsonReader): T? {
                    val tree = elements.read(reader)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
                    val concrete = types[tree.get("itemType")?.asString] ?: raw
                    return gson.getDelegateAdapter(ItemTypeAdapterFactory, TypeToken.get(concrete)).fromJsonTree(tree) as T
                }
            }
        }
    }
}
