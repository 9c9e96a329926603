package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient

object BrandInteractor {
    val siteApiClient = VimeoOTTApiClient.SiteApiClient()
}
