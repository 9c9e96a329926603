/*
 * Declares, as Retrofit methods, the API calls made for the signed-in customer or the site.
 * RestClient.apiServices builds an implementation on each read, resolving these relative paths
 * against the base URL in the preferences, while its interceptor adds the stored bearer token to
 * each request. Each Single or Completable runs its request on the IO scheduler when subscribed,
 * so callers such as HomeActivity move to the main thread before touching views. The nested
 * classes are JSON bodies, which RestClient's Gson maps by their property names as written, since
 * it sets no naming policy.
 */
package tv.vhx.api

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.response.DeliveryResponse
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductAccess
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.ItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.util.SiteConfiguration

/** The site's API paths (answered here by the API server replacement in stubs/). */
interface ApiServices {

    /**
     * Declared as Item, but RestClient's Gson reads the concrete model its itemType names, e.g.
     * itemType "video" yields a Video.
     */
    @GET("videos/{id}")
    fun video(@Path("id") id: Long): Single<Item>

    @GET("videos/{id}/play_states")
    fun playStates(@Path("id") videoId: Long): Single<List<PlayState>>

    @GET("videos/{id}/delivery")
    fun delivery(@Path("id") videoId: Long): Single<DeliveryResponse>

    /**
     * HomeActivity asks for page 1 with per_page 1 and takes the first item; an empty page makes
     * first() throw, so that Single fails to AnalyticsClient.logException.
     */
    @GET("collections")
    fun browseCollections(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemsPage<Collection>>

    @GET("collections/{id}")
    fun collection(@Path("id") id: Long): Single<Collection>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null sort sends no sort at
     * all.
     */
    @GET("collections/{id}/items")
    fun collectionItems(
        @Path("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("sort") sort: String?,
    ): Single<ItemsPage<Item>>

    @GET("products/{id}")
    fun product(@Path("id") id: Long): Single<OTTProduct>

    @GET("products")
    fun products(@Query("ids") ids: String): Single<ProductsPage>

    @GET("products/{id}/items")
    fun productItems(@Path("id") id: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemsPage<Item>>

    @GET("products/{id}/access")
    fun productAccess(@Path("id") id: Long): Single<ProductAccess>

    @GET("live_events/{id}")
    fun liveEvent(@Path("id") id: Long): Single<LiveEvent>

    @GET("search")
    fun search(@Query("q") query: String, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemsPage<Item>>

    @GET("metadata")
    fun metadataSearch(
        @Query("key") key: String,
        @Query("value") value: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
    ): Single<ItemsPage<Item>>

    @GET("me/access")
    fun access(): Single<ProductIds>

    @GET("me/devices")
    fun devices(): Single<List<SignedInDevice>>

    /** Signs the customer's other devices out. */
    @DELETE("me/devices")
    fun revokeOtherDevices(): Completable

    @GET("me/my_list")
    fun myList(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemsPage<Item>>

    /**
     * Check, add and remove share the path me/my_list/{id}; the HTTP verb picks the action.
     */
    @GET("me/my_list/{id}")
    fun myListContains(@Path("id") itemId: Long): Single<Contains>

    @PUT("me/my_list/{id}")
    fun addToMyList(@Path("id") itemId: Long): Completable

    @DELETE("me/my_list/{id}")
    fun removeFromMyList(@Path("id") itemId: Long): Completable

    @DELETE("me/continue_watching/{id}")
    fun removeFromContinueWatching(@Path("id") itemId: Long): Completable

    /** The video's file, for keeping offline; only for a viewer with access. */
    @Streaming
    @GET("videos/{id}/download")
    fun download(@Path("id") videoId: Long, @Query("max_height") maxHeight: Int): Call<ResponseBody>

    @POST("videos/{id}/comments")
    fun postComment(@Path("id") videoId: Long, @Body comment: NewComment): Completable

    @GET("me/continue_watching")
    fun continueWatching(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemsPage<Item>>

    @GET("me/purchases")
    fun purchases(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemsPage<Item>>

    /** Sends a store receipt ([tv.vhx.api.models.subscription.ReceiptAssociationBody]); the signed-in customer holds its product from then on. */
    @POST("me/purchases")
    fun associatePurchase(@Body body: RequestBody): Completable

    @GET("configuration")
    fun siteConfiguration(): Single<SiteConfiguration>

    @POST("analytics/events")
    fun analyticsEvents(@Body events: @JvmSuppressWildcards List<Map<String, Any?>>): Completable

    @POST("bigpicture/events")
    fun bigPictureEvents(@Body events: @JvmSuppressWildcards List<Map<String, Any?>>): Completable

    @PUT("me/settings")
    fun updateUserSettings(@Body body: RequestBody): Completable

    /**
     * The token travels in the query string, apart from the Authorization header the interceptor
     * adds.
     */
    @POST("oauth/expire")
    fun expireToken(@Query("token") accessToken: String): Completable

    /**
     * Every property has a default, so Kotlin gives the class a no-argument constructor that Gson
     * calls; a key missing from the JSON keeps its default, e.g. no productIds gives an empty
     * list.
     */
    class ProductIds(val productIds: List<Long> = emptyList())

    class SignedInDevice(val name: String = "", val current: Boolean = false)

    class Contains(val contains: Boolean = false)

    class NewComment(val content: String)
}
