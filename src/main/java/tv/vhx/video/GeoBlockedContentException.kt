package tv.vhx.video

/** The content is not offered in the viewer's country. */
class GeoBlockedContentException : Exception()
