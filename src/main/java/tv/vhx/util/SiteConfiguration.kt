package tv.vhx.util

/** The site's settings that the API sends: which analytics the site uses. */
class SiteConfiguration(val facebook: Facebook? = null, val analytics: Analytics? = null) {

    class Facebook(val analyticsEnabled: Boolean? = null)

    class Analytics(val bigPictureEnabled: Boolean = true)
}
