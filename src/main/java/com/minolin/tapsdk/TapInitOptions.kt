package com.minolin.tapsdk

/** Optional settings of [app.minolin.MinoLin.initialize]; user attributes reach the page as JSON. */
class TapInitOptions(val userAttributes: HashMap<String, Any>? = null)

/** The kind of window the page last opened. */
enum class WebViewTypeOpen { NONE, CONTENT, MESSAGE }
