package com.lanvotec.lbi

import android.webkit.JavascriptInterface

class JSHandler
    (internal var parentActivity: MainActivity) {

    //"strVal" parameter value = the value found in the webpage for the requested meta tag
    //"strID" parameter value = The meta tag key we search for  ("postid" or "url" or "title")
    @JavascriptInterface
    fun setResult(strVal: String?, strID: String) {
        // Runs on a WebView background thread, not the Android main thread, when page JavaScript
        // calls it.
        parentActivity.javascriptCallFinished(strVal, strID)
    }
}
