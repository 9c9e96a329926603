package tv.vhx.controllers

import tv.vhx.controllers.access.AccessResult

/** A product's extra files (documents, images) open for the viewers who hold the product. */
class ExtraFileController {
    /** Opening an extra file the viewer has no access to. */
    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied) : Exception()
}
