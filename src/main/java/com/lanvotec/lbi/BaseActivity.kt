package com.lanvotec.lbi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import java.net.MalformedURLException

open class BaseActivity : AppCompatActivity() {
    @Volatile internal var postID: String? = null
    @Volatile internal var postTitle: String? = null
    internal var webviewURL: String? = null
    @Volatile internal var urlGUI = "#"

    internal var assoc:MutableMap<String, String> = HashMap()
    internal var theHosts : MutableList<String> = ArrayList()
    internal var ownProtocol = "android"
    internal var mailProtocol = "mailto:"

    internal enum class divID {
        postid,
        url,
        title
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // we are below Android 10
            try {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            } catch (e: Exception) {
                // Any exception while reading the legacy network info is logged, and the method
                // then returns false.
                Log.i("activeNetworkInfo", "" + e.message)
            }

            return false
        } else {    // we are on Android 10 or above
            // No active network, or no capabilities for it, counts as offline.
            val nc = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            // Only cellular, Wi-Fi and Ethernet transports count. A network with any other
            // transport alone reports false.
            return when {
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true

                else -> false
            }
        }
    }

    // maps each lookup key to the meta property name it is read from
    protected fun createAssocArray(){
        // Keys match the divID names. Repeated calls overwrite the same entries.
        assoc["postid"] = "lbi:postid"
        assoc["url"]    = "og:url"
        assoc["title"]  = "og:title"
    }

    protected fun createHostsArray(){
        // Appends on every call, so calling this twice leaves duplicate hosts.
        theHosts.add(resources.getString(R.string.url_host))
        theHosts.add(resources.getString(R.string.url_host_www))
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        invalidateOptionsMenu()
        return super.onPrepareOptionsMenu(menu)
    }

    private fun goToURL(url: String){
        try {
            val wv: WebView = findViewById(R.id.webView)
            wv.loadUrl(url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }

    //this method initialized an intent to webview
    private fun goToWebsite(landing_url: String){
        val websiteIntent = Intent(this, MainActivity::class.java)
        websiteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) /* clear top allows to use the
                                     existing activity from the stack without creating a new one */
        val b = Bundle()
        b.putString("landing_url",landing_url)
        websiteIntent.putExtras(b)
        startActivity(websiteIntent)
    }

    //this method opens a share chooser for the current URL
    fun shareURL(){
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type  = "text/plain"

        // FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21, so older versions fall back to
        // FLAG_ACTIVITY_NEW_TASK.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        }else{
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        Log.d("urlGUI",""+urlGUI)
        Log.d("postTitle",""+postTitle)

        // The subject is left out entirely when no title is known.
        if(postTitle != null) {
            Log.d("postTitle", ""+postTitle!!)
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, postTitle)
        }
        // The text is always sent, and it is "#" while no page URL is known.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, urlGUI)
        startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.cpt_share)))
    }

    // Launching a different app
    protected fun startNewActivity(context: Context, packageName: String) {
        var intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            // Bring user to the market or let them choose an app?
            intent = Intent(Intent.ACTION_VIEW).apply {
                // Used when the package has no launch intent. If no app handles market links,
                // startActivity throws ActivityNotFoundException.
                data = Uri.parse("market://details?id=$packageName")
            }
        }
        // This flag is required when context is not an Activity, and it starts the app in its own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
