package tv.vhx.interactors.brand

import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient

object BrandInteractor {
    val siteApiClient = VimeoOTTApiClient.SiteApiClient()

    /** Loads the site's configuration and applies it to the analytics integrations. */
    fun loadSiteConfiguration() {
        RestClient.apiServices.siteConfiguration().subscribe({ AnalyticsClient.updateIntegrationsSettings(it) }, AnalyticsClient::logException)
    }
}
