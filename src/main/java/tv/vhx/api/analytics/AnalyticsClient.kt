/*
 * Central analytics dispatcher that keeps a list of tracking integrations, builds platform events
 * from screen and action calls, and sends each event to every integration on the RxJava io
 * scheduler. initLibraries must run first: it registers the integrations in a fixed order, starts
 * the device-id lookup, configures Sentry and Crashlytics, and identifies the stored customer.
 * sendEvent waits on a one-permit semaphore until the device id is known, fills in missing video
 * and collection titles from the site API, and then hands the event to forEachIntegrationAsync,
 * which contains each integration's failures. Shared mutable state links screen tracking to events
 * from the Vimeo player listener: the session id with its 30-minute inactivity rollover, the last
 * screen event and the last video-details context. The error helpers report to BigPicture and send
 * a random sample to Sentry.
 */
package tv.vhx.api.analytics

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.vimeo.player.core.VimeoAnalyticsListener
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.BigPictureIntegration
import tv.vhx.api.analytics.bigpicture.VxErrorType
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.closestProductParent
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration

object AnalyticsClient {

    /**
     * The getter returns Schedulers.io() on every access, so all background work here runs on that
     * pool, and separately scheduled tasks may run concurrently.
     */
    private val scheduler: Scheduler get() = Schedulers.io()
    /**
     * Assigned on a background thread by initDeviceId, and reading it before then throws.
     * sendEvent waits on the semaphore for it, while searchPerformed and the player listener read
     * it directly.
     */
    lateinit var deviceId: String
    var defaultProductId: Long? = null

    /**
     * Filled only by initLibraries. Insertion order is the order in which every integration
     * receives calls.
     */
    private val analyticsIntegrations: MutableList<AnalyticsIntegration<*>> by lazy {
        mutableListOf<AnalyticsIntegration<*>>()
    }
    /**
     * first() throws when no BigPictureIntegration is registered, so BigPicture events require
     * initLibraries to have run.
     */
    private val bigPictureIntegration get() = analyticsIntegrations.filterIsInstance<BigPictureIntegration>().first()
    /**
     * One permit, held by initDeviceId until a device id has been assigned.
     */
    private val semaphore = Semaphore(1)
    /**
     * Generated once per process and used as the Sentry user id when no signed-in user id is
     * available.
     */
    private val anonymousUserId by lazy { UUID.randomUUID().toString() }
    /**
     * identify consumes this flag: it clears it and sends the account-created events once.
     */
    var hasCreatedAccount: Boolean = false
    /**
     * Updated only by the sessionId getter.
     */
    private var lastEventTime = System.currentTimeMillis()
    /**
     * New screen events are compared against this, so a repeated report of the same screen is
     * dropped.
     */
    var lastScreenEvent = ScreenEvent(Screen.NONE, null, null, null)
    /**
     * Recorded on video detail screens. Player events for the same video id take their context
     * parent from it.
     */
    var lastVideoDetailsIdSet = VideoDetailIdSet(null, null)
    /**
     * Every read counts as activity. If more than 30 minutes have passed since the previous read,
     * a new UUID is issued and muxEnabled is drawn again, then the timestamp is refreshed. For
     * example, reads 29 minutes apart share one id, but a read 31 minutes after the previous one
     * starts a new session.
     */
    var sessionId = UUID.randomUUID().toString()
        get() {
            val sessionDuration = TimeUnit.MINUTES.toMillis(30)
            if (System.currentTimeMillis() - lastEventTime > sessionDuration) {
                field = UUID.randomUUID().toString()
                muxEnabled = Random.nextBoolean()
            }
            lastEventTime = System.currentTimeMillis()
            return field
        }
    /**
     * Drawn at random at startup and at each session rollover; this object never sets it
     * otherwise.
     */
    var muxEnabled = Random.nextBoolean()
    val platformId = Branded.platformId
    private val platformType: String by lazy { "android" }
    private val deviceType: String by lazy { Device.type.name.lowercase() }
    /**
     * Null when getInstance throws, so every Crashlytics call here is null-safe.
     */
    private val crashlytics: FirebaseCrashlytics? by lazy { runCatching { FirebaseCrashlytics.getInstance() }.getOrNull() }

    // Enriches events delivered by the player and forwards them to the integrations
    var vimeoAnalyticsListener: VimeoAnalyticsListener = object : VimeoAnalyticsListener {
        override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
            // When fromMap returns null, the event is dropped. Otherwise the site id, the device
            // id, the version and the stored email (only if it looks like an email) overwrite
            // whatever the map carried.
            AnalyticsEvent.fromMap(analyticsMap)?.also { event ->
                event.siteId = Branded.siteId.toLong()
                event.userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail() }
                event.deviceId = deviceId
                event.platformVersion = "v" + VHXApplication.versionName
                // The screen context applies only when the event's video matches the last opened
                // video detail screen. It supplies the collection from a Collection parent, the
                // product from a Product parent or else the branded product, and the live-event
                // flag. Other events keep the fields set by fromMap.
                if (event is AnalyticsVideoEvent && event.videoId == lastVideoDetailsIdSet.videoId) {
                    event.collectionId = (lastVideoDetailsIdSet.contextParent as? ContextParent.Collection)?.id
                    event.productId = (lastVideoDetailsIdSet.contextParent as? ContextParent.Product)?.id ?: Branded.productId
                    event.fromLiveEvent = lastVideoDetailsIdSet.contextParent is ContextParent.LiveEvent
                }
                // The title lookup may block on the network, so it runs on the io pool, and the
                // fan-out to the integrations is queued as a further task.
                scheduler.scheduleDirect {
                    updateVideoAndCollectionTitles(event)
                    forEachIntegrationAsync { it.trackEvent(event) }
                }
            }
        }
    }

    private fun initDeviceId() {
        // Held from before the lookup is scheduled so sendEvent can wait on it; every branch below
        // releases it exactly once.
        semaphore.acquireUninterruptibly()
        scheduler.scheduleDirect {
            try {
                // Amazon installs use the advertising id and fall back to the stored random id
                // when it is null. The call blocks, which is why the whole lookup runs on the io
                // pool.
                if (VHXApplication.wasInstalledFromAmazon) {
                    deviceId = (AdvertisingIdClient.getAdvertisingIdInfo(VHXApplication.context).id ?: VHXApplication.preferences.randomDeviceId)
                    semaphore.release()
                } else {
                    // The Firebase id resolves asynchronously, and whichever listener fires
                    // releases the permit.
                    FirebaseInstallations
                        .getInstance()
                        .id
                        .addOnSuccessListener { id ->
                            deviceId = id
                            semaphore.release()
                        }
                        .addOnFailureListener {
                            deviceId = VHXApplication.preferences.randomDeviceId
                            semaphore.release()
                        }
                }
            } catch (e: Exception) {
                // Handles synchronous failures of either lookup. The stored random id ensures the
                // permit is still released, so sendEvent does not wait forever.
                e.printStackTrace()
                deviceId = VHXApplication.preferences.randomDeviceId
                semaphore.release()
            }
        }
    }

    /**
     * Order matters here. Segment is set up before Branch because Branch receives Segment's
     * anonymous id, which is null when there is no Segment key. The device id lookup only starts
     * here, so its value may arrive after the integrations have initialised.
     */
    fun initLibraries() {
        val context = VHXApplication.context

        // #1 OTT
        analyticsIntegrations.add(OTTAnalyticsIntegration())

        // #2 Firebase
        try {
            // If construction throws, the error is printed and the app carries on without
            // Firebase.
            analyticsIntegrations.add(FirebaseAnalyticsIntegration(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // #3 Device ID
        initDeviceId()

        // #4 Sentry
        initSentry()

        // #5 Crashlytics
        crashlytics?.setCrashlyticsCollectionEnabled(true)

        // #6 Facebook
        if (Branded.facebookAppId != null && Device.type != Device.Type.TV) {
            // Facebook and Branch are added only off TV and when a key is configured. Otherwise
            // their tracking is explicitly disabled instead.
            val facebookAnalyticsIntegration = FacebookAnalyticsIntegration(context)
            analyticsIntegrations.add(facebookAnalyticsIntegration)
        }
        else {
            FacebookAnalyticsIntegration.disableTracking()
        }

        // #7 Segment
        var segmentAnonymousId: String? = null
        Branded.segmentWriteKey?.also { writeKey ->
            SegmentAnalyticsIntegration(context, writeKey, Branded.segmentHeartbeatFrequency, Branded.segmentSendUserId).also { segmentAnalyticsIntegration ->
                segmentAnonymousId = segmentAnalyticsIntegration.anonymousId
                analyticsIntegrations.add(segmentAnalyticsIntegration)
            }
        }

        // #8 Branch
        if (Branded.branchKey != null && Device.type != Device.Type.TV) {
            val branchAnalyticsIntegration = BranchAnalyticsIntegration(context, segmentAnonymousId)
            analyticsIntegrations.add(branchAnalyticsIntegration)
        }
        else {
            BranchAnalyticsIntegration.disableTracking(context)
        }

        // #9 BigPicture
        val bigPictureIntegration = BigPictureIntegration(
            context = VHXApplication.context,
            randomDeviceId = VHXApplication.preferences.randomDeviceId,
            sessionId = sessionId,
            siteId = Branded.siteId.toString()
        )
        // BigPicture was given the session id string that was current at construction, and reading
        // sessionId there also refreshed the inactivity timer.
        analyticsIntegrations.add(bigPictureIntegration)

        // Initialize everything
        forEachIntegration(TrackingEnabledSetter)
        // The enabled flag is applied synchronously to every integration before their
        // initLibraries calls are queued on the io pool.
        forEachIntegrationAsync { it.initLibraries() }

        // Identify
        identify()
    }

    /**
     * Can be called again with another base URL. The DSN is picked by device: Fire TV is checked
     * first, then other TV devices, and the default Android DSN is used otherwise.
     */
    fun initSentry(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context) {
            it.dsn = if (Device.isFireTv) {
                VHXApplication.getString(R.string.ott_fire_tv_dsn)
            } else {
                if (Device.type == Device.Type.TV) {
                    VHXApplication.getString(R.string.ott_android_tv_dsn)
                } else {
                    VHXApplication.getString(R.string.ott_android_dsn)
                }
            }
            // A QA server or a test site gives debug, and the production base URL gives
            // production. Any other URL gives "qa" plus the regex result. Because the leading .*
            // is greedy, the group captures only the last digit, so a URL whose final digit is 4
            // yields qa4, and a URL with no digit does not match and stays whole.
            val environment = if (VHXApplication.isUsingQaServer || Branded.isTestSite) {
                "debug"
            } else {
                if (baseUrl == "https://api.videohub.example") {
                    "production"
                } else {
                    val apiNameDigits = baseUrl.replaceFirst(".*([0-9]+).*".toRegex(), "$1")
                    "qa${apiNameDigits}"
                }
            }
            it.environment = environment
            it.release = Branded.ottVersion
            it.isAnrEnabled = false
            it.isEnableAutoSessionTracking = true
        }
        // A Sentry user is attached only when analytics tools are enabled, but the four tags below
        // are always set.
        if (Branded.enableAnalyticsTools) {
            val user = User()
            user.id = VHXApplication.preferences.userId ?: anonymousUserId
            Sentry.setUser(user)
        }
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    /**
     * Runs on the io pool. Facebook is toggled only off TV, and a missing facebook section or flag
     * counts as disabled. BigPicture receives the analytics config only when it is present, and
     * other integrations ignore the update.
     */
    fun updateIntegrationsSettings(siteConfiguration: SiteConfiguration) = forEachIntegrationAsync { integration ->
        when (integration) {
            is FacebookAnalyticsIntegration -> {
                if (Device.type != Device.Type.TV) {
                    if (siteConfiguration.facebook?.analyticsEnabled == true) {
                        integration.enableTracking()
                    } else {
                        integration.disableTracking()
                    }
                }
            }
            is BigPictureIntegration -> {
                if (siteConfiguration.analytics != null) {
                    integration.updateConfig(siteConfiguration.analytics)
                }
            }
        }
    }

    /**
     * Each integration is called in registration order inside its own try, so a Throwable from one
     * is printed and the rest still receive the call. Runs on the caller's thread.
     */
    private fun forEachIntegration(block: (AnalyticsIntegration<*>) -> Unit) {
        analyticsIntegrations.forEach {
            try {
                block(it)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Schedules a single task that walks all integrations. Within one task the calls arrive in
     * order, but separate tasks may interleave.
     */
    private fun forEachIntegrationAsync(block: (AnalyticsIntegration<*>) -> Unit) = scheduler.scheduleDirect {
        forEachIntegration(block)
    }

    fun identify() {
        // Integrations are identified only when analytics tools are enabled and a customer is
        // stored.
        VHXApplication.preferences.customer?.takeIf { Branded.enableAnalyticsTools }?.also { customer ->
            val userId = customer.id?.takeIf { it.length > 1 } ?: return
            crashlytics?.setUserId(userId)
            val user = User()
            user.id = userId
            Sentry.setUser(user)
            // The email falls back to the stored email. The SSO id is passed only when SSO is
            // enabled and is null otherwise.
            val email = customer.email ?: VHXApplication.preferences.userEmail
            val userName = customer.userName
            val ssoId = customer.ssoId.takeIf { VHXApplication.preferences.ssoEnabled }
            forEachIntegrationAsync { it.identify(userId, ssoId, email, userName) }
        }
        // This runs even without a customer. The flag is cleared before sending so the events fire
        // once, and registration completed is sent only on free sites.
        if (hasCreatedAccount) {
            hasCreatedAccount = false
            sendEvent(PlatformEventType.ACCOUNT_CREATED)
            if (Branded.isFree) {
                sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
            }
        }
    }

    fun reset() {
        // With analytics tools disabled, neither Sentry nor the integrations are reset.
        if (!Branded.enableAnalyticsTools) return

        val user = User()
        user.id = anonymousUserId
        Sentry.setUser(user)

        crashlytics?.setUserId("")
        Sentry.setUser(null)

        forEachIntegrationAsync { it.reset() }
    }

    /**
     * Fallback chain: the given id, then defaultProductId, then the branded product. For example,
     * null with defaultProductId 12 gives 12.
     */
    private fun finalProductId(productId: Long?): Long {
        return productId ?: (defaultProductId ?: Branded.productId)
    }

    fun sendScreenEvent(screen: Screen, itemId: Long? = null, itemType: AnalyticsItemType? = null, contextParent: ContextParent? = null) {
        val screenEvent = ScreenEvent(screen, itemId, itemType, contextParent)
        // A screen event equal to the last one is ignored entirely, including its breadcrumb.
        if (screenEvent == lastScreenEvent) return
        lastScreenEvent = screenEvent

        sendEvent(PlatformEventType.SCREEN, screen, itemId, itemType, contextParent)

        // The account creation screen also sends a communications confirmation view.
        if (screen == Screen.ACCOUNT_CREATION) {
            sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }

        when (screen) {
            Screen.COLLECTION_DETAIL -> {
                Sentry.addBreadcrumb("onCollection $itemId")
            }
            Screen.VIDEO_MOBILE, Screen.VIDEO_TV_DETAIL -> {
                // Remembered so that player events for this video take on its context parent.
                lastVideoDetailsIdSet = VideoDetailIdSet(itemId, contextParent)
                Sentry.addBreadcrumb("onVideo $itemId")
            }
            else -> {
                Sentry.addBreadcrumb("onView ${screen.segmentValue ?: screen.vxValue}")
            }
        }
    }

    /**
     * Returns the Disposable from scheduleDirect. All work, including waiting for the device id,
     * happens on the io pool, so callers never block. The item index and total default to the
     * context parent's values. The event's screen is the type's fixed screen when there is one,
     * else the given screen, and Screen.NONE becomes null.
     */
    fun sendEvent(
        platformEventType: PlatformEventType,
        screen: Screen? = null,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        contextParent: ContextParent? = null,
        itemIndex: Int? = contextParent?.itemIndex,
        itemTotal: Int? = contextParent?.itemsTotal,
        videoTitle: String? = null,
        collectionTitle: String? = null,
    ) = scheduler.scheduleDirect {

        // Retrieve ids
        val videoId = itemId.takeIf { itemType == AnalyticsItemType.Video || itemType == AnalyticsItemType.File }
        // For example, a Collection item with id 7 gives collectionId 7 and no videoId. A Video
        // item under a Collection parent 5 gives videoId from itemId and collectionId 5.
        val collectionId = (itemId.takeIf { itemType == AnalyticsItemType.Collection } ?: (contextParent as? ContextParent.Collection)?.id)
        // The product is the item itself when it is a Product, else a Product context parent, else
        // the closest product ancestor, else the finalProductId fallbacks.
        val productId = finalProductId(
            (itemId.takeIf { itemType == AnalyticsItemType.Product } ?: (contextParent as? ContextParent.Product)?.id) ?: contextParent?.closestProductParent?.id
        )

        // Wait for the device ID
        if (!::deviceId.isInitialized) {
            // Blocks this io thread until initDeviceId releases the permit, then hands it back at
            // once so later waiters also pass.
            semaphore.acquire()
            semaphore.release()
        }

        // Build event
        val event = AnalyticsPlatformEvent(
            timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            type = platformEventType.value,
            platformId = platformId,
            userId = VHXApplication.preferences.userId,
            userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail() },
            deviceId = deviceId,
            sessionId = sessionId,
            deviceType = deviceType,
            platformType = platformType,
            platformVersion = "v" + VHXApplication.versionName,
            screen = (platformEventType.fixedScreen(VHXApplication.preferences.isLoggedIn) ?: screen ?: Screen.NONE).takeIf { it != Screen.NONE }?.segmentValue,
            screenVx = screen?.vxValue,
            productId = finalProductId(productId),
            siteId = Branded.siteId.toLong(),
            videoId = videoId,
            videoTitle = videoTitle.takeIf { videoId != null },
            collectionId = collectionId,
            collectionTitle = collectionTitle.takeIf { collectionId != null },
            itemId = itemId,
            itemType = itemType,
            contextParent = contextParent,
            itemIndex = itemIndex,
            itemTotal = itemTotal
        )

        // Titles passed in are kept only when the matching id is set. Missing titles are filled
        // here, possibly through blocking API calls, before the event is queued for the
        // integrations.
        updateVideoAndCollectionTitles(event)

        forEachIntegrationAsync {
            it.trackEvent(event)
        }
    }

    /**
     * Does nothing without a video id. The video is fetched lazily, at most once, and only when a
     * title or collection is missing. A failed fetch counts as null.
     */
    private fun updateVideoAndCollectionTitles(event: AnalyticsEvent) {
        event.videoId?.also { videoId ->
            val video: Video? by lazy { runCatching { BrandInteractor.siteApiClient.video(videoId)?.video }.getOrNull() }

            if (event.videoTitle == null) {
                event.videoTitle = video?.title
            }

            // With no collection, the event adopts the video's canonical collection and its
            // analytics parent name.
            if (event.collectionId == null) {
                video?.canonicalCollectionId?.also { canonicalCollectionId ->
                    event.collectionId = canonicalCollectionId
                    event.collectionTitle = video?.metadata?.analyticsParentName
                }
            } else if (event.collectionTitle == null) {
                val collectionId = event.collectionId
                // A known collection without a title reuses the video metadata when it is the
                // canonical collection. Otherwise the collection is fetched, and any error leaves
                // the title null.
                event.collectionTitle = if (collectionId == video?.canonicalCollectionId) {
                    video?.metadata?.analyticsParentName
                } else {
                    try {
                        collectionId?.let {
                            BrandInteractor.siteApiClient.collection(it)?.analyticsTitle
                        }
                    } catch (e: Throwable) {
                        null
                    }
                }
            }
        }
    }

    /**
     * Goes straight to BigPicture on the caller's thread, bypassing every other integration.
     */
    fun sendEvent(bigPictureEvent: BigPictureEvent) {
        bigPictureIntegration.track(bigPictureEvent)
    }

    fun logException(throwable: Throwable?) {
        // A null argument is replaced so that something is still logged.
        val throwable = throwable ?: UnknownError("No Throwable was provided")
        debugLog("[Caught Exception]", throwable.toString())
        // Math.random is uniform in [0, 1), so about 5 in 100 calls reach Sentry. The debug log is
        // always written.
        if (Math.random() < .05) {
            Sentry.captureException(throwable)
        }
    }

    fun logUndeliveredException(throwable: Throwable) {
        debugLog("[Undelivered]", throwable.toString())
        if (Math.random() < .05) {
            Sentry.captureMessage("[Undelivered] $throwable", SentryLevel.WARNING)
        }
    }

    fun logApiFailure(encodedPath: String, statusCode: Int) {
        // Every API failure counts as a BigPicture error, and the Sentry report is sampled. For
        // example, 404 is logged as the path followed by "404 HTTP_NOT_FOUND".
        sendEvent(BigPictureEvent.ErrorOccurred(VxErrorType.Api, false))
        debugLog("[API Failure]", "$encodedPath $statusCode ${getHttpStatusName(statusCode)}")
        if (Math.random() < .05) {
            Sentry.captureMessage("[API Failure] $encodedPath $statusCode ${getHttpStatusName(statusCode)}", SentryLevel.DEBUG)
        }
    }

    fun logNetworkFailure() {
        sendEvent(BigPictureEvent.ErrorOccurred(VxErrorType.Network, false))
    }

    fun logPlaybackError() {
        sendEvent(BigPictureEvent.ErrorOccurred(VxErrorType.Media, false))
    }

    /**
     * Unlike most calls here, this runs synchronously on the caller's thread.
     */
    fun registerPushToken(token: String) {
        forEachIntegration { integration ->
            integration.registerPushToken(token)
        }
    }

    fun lastTappedSubscription(subscription: BillingProduct?, screen: Screen) {
        // The setter reaches every integration before the tap event, within one io task. With a
        // null subscription the setter still runs, but no event is sent.
        scheduler.scheduleDirect {
            forEachIntegration { integration ->
                LastTappedSubscriptionSetter(subscription)(integration)
            }
            subscription?.also {
                sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, screen)
            }
        }
    }

    fun lastTappedInApp(tvodId: Long, inAppProduct: BillingProduct?, isPurchase: Boolean, isPreOrder: Boolean) {
        scheduler.scheduleDirect {
            forEachIntegration { integration ->
                LastTappedInAppSetter(inAppProduct, isPurchase, isPreOrder)(integration)
            }
            inAppProduct?.also {
                // The tvod id is reported as a Product item, so it becomes the event's productId.
                sendEvent(PlatformEventType.PURCHASE_SELECTED, itemId = tvodId, itemType = AnalyticsItemType.Product)
            }
        }
    }

    fun searchPerformed(searchQuery: String) {
        // Built on the caller's thread and reads deviceId directly, so this must be called only
        // after the device id is assigned. The product is always the branded one, with no
        // defaultProductId fallback.
        val event = AnalyticsPlatformEvent(
            timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            type = PlatformEventType.SEARCH.value,
            platformId = platformId,
            userId = VHXApplication.preferences.userId,
            userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail() },
            deviceId = deviceId,
            sessionId = sessionId,
            deviceType = deviceType,
            platformType = platformType,
            platformVersion = "v" + VHXApplication.versionName,
            screen = Screen.SEARCH.segmentValue,
            productId = Branded.productId,
            siteId = Branded.siteId.toLong(),
            searchQuery = searchQuery
        )

        // Search events only go to Segment
        scheduler.scheduleDirect {
            analyticsIntegrations.filterIsInstance<SegmentAnalyticsIntegration>().forEach { integration ->
                integration.trackEvent(event)
            }
        }
    }

    /**
     * Codes not listed return the number as text, for example 599 gives "599".
     */
    private fun getHttpStatusName(statusCode: Int): String {
        return when (statusCode) {
            202 -> "HTTP_ACCEPTED"
            502 -> "HTTP_BAD_GATEWAY"
            405 -> "HTTP_BAD_METHOD"
            400 -> "HTTP_BAD_REQUEST"
            408 -> "HTTP_CLIENT_TIMEOUT"
            409 -> "HTTP_CONFLICT"
            201 -> "HTTP_CREATED"
            413 -> "HTTP_ENTITY_TOO_LARGE"
            417 -> "HTTP_EXPECTATION_FAILED"
            403 -> "HTTP_FORBIDDEN"
            504 -> "HTTP_GATEWAY_TIMEOUT"
            410 -> "HTTP_GONE"
            500 -> "HTTP_INTERNAL_ERROR"
            411 -> "HTTP_LENGTH_REQUIRED"
            508 -> "HTTP_LOOP_DETECTED"
            421 -> "HTTP_MISDIRECTED_REQUEST"
            301 -> "HTTP_MOVED_PERM"
            302 -> "HTTP_MOVED_TEMP"
            300 -> "HTTP_MULTIPLE_CHOICE"
            511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
            204 -> "HTTP_NO_CONTENT"
            406 -> "HTTP_NOT_ACCEPTABLE"
            203 -> "HTTP_NOT_AUTHORITATIVE"
            510 -> "HTTP_NOT_EXTENDED"
            404 -> "HTTP_NOT_FOUND"
            501 -> "HTTP_NOT_IMPLEMENTED"
            304 -> "HTTP_NOT_MODIFIED"
            200 -> "HTTP_OK"
            206 -> "HTTP_PARTIAL"
            402 -> "HTTP_PAYMENT_REQUIRED"
            412 -> "HTTP_PRECONDITION_FAILED"
            428 -> "HTTP_PRECONDITION_REQUIRED"
            407 -> "HTTP_PROXY_AUTH"
            416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
            414 -> "HTTP_REQ_TOO_LONG"
            431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
            425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
            205 -> "HTTP_RESET"
            303 -> "HTTP_SEE_OTHER"
            429 -> "HTTP_TOO_MANY_REQUESTS"
            401 -> "HTTP_UNAUTHORIZED"
            503 -> "HTTP_UNAVAILABLE"
            451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"
            422 -> "HTTP_UNPROCESSABLE_ENTITY"
            415 -> "HTTP_UNSUPPORTED_TYPE"
            426 -> "HTTP_UPGRADE_REQUIRED"
            305 -> "HTTP_USE_PROXY"
            506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
            505 -> "HTTP_VERSION"
            423 -> "HTTP_LOCKED"
            424 -> "HTTP_FAILED_DEPENDENCY"
            418 -> "HTTP_I_AM_A_TEAPOT"
            507 -> "HTTP_INSUFFICIENT_STORAGE"
            else -> "$statusCode"
        }
    }
}
