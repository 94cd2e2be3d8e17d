package com.garronex.dispatch

/** Default content type for the list items: none. */
object HomeNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // Returning null puts every item under one shared content type.
        return null
    }
}
