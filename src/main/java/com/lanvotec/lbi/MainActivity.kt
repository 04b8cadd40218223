/*
 * Shows a site in a WebView and keeps navigation, page tweaks and a few page values under the
 * activity's control. onCreate configures the view, registers JSHandler as "MyHandler" and loads
 * either the base URL or a post page built from a "post_id" extra, or shows a dialog when there is
 * no network. While a page loads, MyWebViewClient locks orientation and touch. When it finishes,
 * the client hides page elements and injects scripts that send meta values back through MyHandler,
 * which javascriptCallFinished stores in BaseActivity fields. Link taps pass through handleUri,
 * which keeps theHosts inside the WebView and asks before opening anything else externally.
 */
package com.lanvotec.lbi

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import java.net.MalformedURLException

class MainActivity : BaseActivity() {

	private val TAG = "MainActivity"

	/**
	 * Gives the inner WebView clients and the dialogs an explicit Activity reference.
	 */
	internal val thisActivity: Activity = this

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		// The Boolean result is not used here, so loading continues even when Play services are
		// missing.
		checkPlayServices()

		setContentView(R.layout.activity_main)

		val url = thisActivity.resources.getString(R.string.url_string)

		// Called before any page loads: handleUri later reads theHosts, and
		// callDocumentGetMetaValue reads assoc.
		createHostsArray()
		createAssocArray()

		val floatingShare = findViewById<FloatingActionButton>(R.id.floatingShare)
		floatingShare.setOnClickListener { shareURL() }

		val wv = findViewById<WebView>(R.id.webView)
		/* ------------------------------------------------- */
		wv.settings.run {
			javaScriptEnabled = true
			domStorageEnabled = true
			allowFileAccess = false // no file system access
			loadsImagesAutomatically = true
			// The setter exists only from API 26, so older devices keep the WebView default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setSafeBrowsingEnabled(true)
		}
		wv.apply {
			fitsSystemWindows = true
			scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
			isScrollbarFadingEnabled = true
		}
		wv.webViewClient = MyWebViewClient()
		wv.webChromeClient = MyWebChromeClient()

		//----------------------------------------------------------------//
		// Expose JSHandler to page scripts and pick the rendering layer by API level
		wv.addJavascriptInterface(JSHandler(this), "MyHandler")
		// API 20 and above get a hardware layer; KitKat (19) and below render in software.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
			wv.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
		else
			wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)

		//----------------------------------------------------------------//
		// Android O requires a Notification Channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// An existing channel id is updated rather than duplicated, so repeating this on every
			// onCreate is harmless.
			val channelId = getString(R.string.default_notification_channel_id)
			val channelName = getString(R.string.default_notification_channel_name)
			val notificationManager = getSystemService(NotificationManager::class.java)
			notificationManager?.createNotificationChannel(NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT))

		}

		//----------------------------------------------------------------//
		var postIDintent: String? = null

		intent.extras?.let {

			Log.d(TAG, "handle_data_extras")

			// A "post_id" extra switches the first load from the base URL to that post's page.
			postIDintent = intent.getStringExtra("post_id")
			Log.d(TAG, "post_id: " + postIDintent)
		}
		/* ------------------------------------------------- */
		if (isNetworkAvailable()) {
			try {
				GetTokenAndSubscribeToTopic()

				// For post_id "123" this loads the base URL plus "/android-h123.html"; Uri.encode
				// escapes characters such as "/" or spaces so the id stays in one path segment.
				if (postIDintent != null)
					wv.loadUrl(thisActivity.resources.getString(R.string.url_string)
					+ "/android-h" + Uri.encode(postIDintent) + ".html")
				else
					wv.loadUrl(url)

			} catch (e: MalformedURLException) {
				e.printStackTrace()
			}
		} else {
			// The dialog cannot be cancelled, and its only button just dismisses it, leaving the
			// WebView empty.
			val dialogTitle = thisActivity.resources.getString(R.string.str_no_network)
			val dialogText = thisActivity.resources.getString(R.string.str_no_net_msg)
			val dialogBtnText = thisActivity.resources.getString(R.string.str_tamam)
			val builder = AlertDialog.Builder(thisActivity)
			builder.setTitle(dialogTitle).setMessage(dialogText).setCancelable(false)
					.setIcon(android.R.drawable.stat_notify_error)
					.setNegativeButton(dialogBtnText) { dialog, _ -> dialog.dismiss() }
			builder.create().show()
		}

		//----------------------------------------------------------------//
		wv.setOnLongClickListener {
			// Returning true consumes the long press, so the WebView shows no selection or context
			// menu.
			true
		}
		/* ------------------------------------------------- */
	}

	//----------------------------------------------------------------//
	// WebView integration
	//----------------------------------------------------------------//
	private fun callDocumentGetMetaValue(theMeta: String) {
		// For theMeta "title", this reads the content of the meta tag whose property is
		// assoc["title"] and passes it with the key "title" to MyHandler.setResult; a key missing
		// from assoc is inserted as the text null.
		val jsFunction = "document.querySelector('meta[property=\"" +
		assoc[theMeta] + "\"]')['content']"
		findViewById<WebView>(R.id.webView).loadUrl("javascript:window.MyHandler.setResult("
				+ jsFunction + ",'" +theMeta + "')")
	}

	/**
	 * With is_id false, only the first element of that class is hidden; if nothing matches, the
	 * page script fails and nothing changes.
	 */
	private fun hideElement(view: WebView, theSelector: String, is_id: Boolean) {
		view.loadUrl(
			if (is_id)
			"javascript:(function() {" +
			"document.getElementById(\"" + theSelector + "\")" +
			".style.display = \"none\";" +
			"})();"
			else
			"javascript:(function() {" +
			"document.getElementsByClassName(\"" + theSelector + "\")" +
			"[0].style.display = \"none\";" +
			"})();"
		)
	}
	//----------------------------------------------------------------//
	private inner class MyWebChromeClient : WebChromeClient() {
		/**
		 * Confirms at once and returns true, so no native dialog appears and the page script
		 * continues with only a log entry.
		 */
		override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
			Log.d("alert", message)
			result.confirm()
			return true
		}
	}
	//----------------------------------------------------------------//
	internal inner class MyWebViewClient : WebViewClient() {

		/**
		 * Looked up when the client is built, which happens after setContentView in onCreate.
		 */
		private val progressBar: ProgressBar = findViewById(R.id.progressBar)

		override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {

			// Fixed orientation and an untouchable window last until onPageFinished clears both.
			thisActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
			progressBar.visibility = View.VISIBLE
		}

		override fun onPageFinished(view: WebView, url: String) {

			val uriData = Uri.parse(url)

			//--------------------------------------------------------//
			progressBar.visibility = View.GONE

			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

			// Records the last finished URL in the BaseActivity field.
			webviewURL = url

			// Skips the injections for anchor navigations such as "page.html#top" (fragment "top")
			// and for about:blank.
			if (uriData.fragment == null && url !=  "about:blank") {

				hideElement(view, "marginbottom15", false)
				hideElement(view, "tebag", false)
				callDocumentGetMetaValue("url")
				callDocumentGetMetaValue("title")

				// Raises the first footer-up-icon element to 80px from the bottom.
				view.loadUrl("javascript:(function() {" +
					"document.getElementsByClassName(\"footer-up-icon\")" +
					"[0].style.bottom = \"80px\";" +
					"})();")

			}

			thisActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
		}

		/**
		 * The String overload serves older Android versions, the request overload API 24 and
		 * above; both share handleUri.
		 */
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

			return handleUri(view, Uri.parse(url))
		}
		override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
			return handleUri(view, request.url)
		}

		/**
		 * Returning false lets the WebView load the URI; true means the app handled it. Mail links
		 * open a chooser, ownProtocol is swallowed, listed hosts load in place, and everything
		 * else asks the user first.
		 */
		private fun handleUri(view: WebView, theURI: Uri): Boolean {

			// A URI without a host becomes "", so it falls through to the confirmation dialog
			// unless "" is listed.
			val host: String = theURI.host ?: ""

			val theURIstr = theURI.toString()
			if (theURIstr.startsWith(mailProtocol)) {

				this@MainActivity.startActivity(Intent
				.createChooser(Intent(Intent.ACTION_SENDTO, theURI), thisActivity.resources
						.getString(R.string.str_send_email)))
				return true
			} else if (theURI.scheme == ownProtocol) {
				// your protocol -> your actions!
				return true
			}

			if (theHosts.contains(host)) {
				return false
			}

			val dialogTitle = thisActivity.resources.getString(R.string.str_dialog_title)
			val dialogText = thisActivity.resources.getString(R.string.str_dialog_text)

			AlertDialog.Builder(thisActivity, R.style.MyDialogTheme)
					.setTitle(dialogTitle).setMessage(dialogText)
					.setPositiveButton(android.R.string.yes) { _, _ ->
						this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, theURI))
					}
					.setNegativeButton(android.R.string.no) { _, _ -> view.stopLoading() }
					.setIcon(android.R.drawable.ic_dialog_alert).show()

			// Returns before the user answers; Yes opens the URI in an external app, No stops the
			// WebView's loading.
			return true
		}
	}

	fun javascriptCallFinished(strVal: String?, strID: String) {

		// Null and empty values are both stored as null, so a missing or empty meta value clears
		// the stored field (urlGUI goes back to "#").
		val strValToID = if (strVal != null && strVal.isNotEmpty()) strVal else null

		// valueOf throws IllegalArgumentException when strID names no divID constant; other
		// constants are ignored by else.
		when (BaseActivity.divID.valueOf(strID)) {

			BaseActivity.divID.postid -> {
				postID = strValToID
				Log.d("postid---->", ""+strValToID)
			}
			BaseActivity.divID.url    -> {
				urlGUI = strValToID ?: "#"
				Log.d("url/urlGUI---->", urlGUI)
			}
			BaseActivity.divID.title  -> postTitle = strValToID
			else -> {}
		}
	}
	//----------------------------------------------------------------//
	fun relodWebView() {
		// Reloads the current page, which runs onPageFinished and its injections again.
		findViewById<WebView>(R.id.webView).reload()
	}
	//----------------------------------------------------------------//
	private fun checkPlayServices(): Boolean {
		val apiAvailability = GoogleApiAvailability.getInstance()
		val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
		// Any non-SUCCESS result returns false; only user-resolvable errors show Google's dialog,
		// with request code 9000.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 9000).show()
			}
			return false
		}
		return true
	}
	//----------------------------------------------------------------//
	private fun GetTokenAndSubscribeToTopic() {
		// Get token
		FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
			if (!task.isSuccessful) {
				// On failure the token is neither read nor logged.
				Log.w(TAG, "getInstanceId failed", task.exception)
				return@addOnCompleteListener
			}

			// Get new Instance ID token
			val token = task.result!!.token

			// Log
			val msg = getString(R.string.msg_token_fmt, token)
			Log.d(TAG, msg)
		}
		// Subscribe to the configured topic
		FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_subscribe))
				.addOnCompleteListener { task ->
					var msg = getString(R.string.msg_subscribed) + " -> " + getString(R.string.topic_subscribe)
					if (!task.isSuccessful) {
						// A failed subscription replaces the success text, so exactly one message
						// is logged.
						msg = getString(R.string.msg_subscribe_failed)
					}
					Log.d(TAG, msg)
				}
	}
	//----------------------------------------------------------------//
	override fun onBackPressed() {
		// if your webview can go back it will go back
		if (findViewById<WebView>(R.id.webView).canGoBack())
			// Without history nothing happens: super is not called, so Back never closes the
			// activity.
			findViewById<WebView>(R.id.webView).goBack()
	}
	//----------------------------------------------------------------//
	override fun onStart() {
		super.onStart()
	}
	//----------------------------------------------------------------//
	override fun onResume() {
		super.onResume()
		// Checked again on every resume, so the Play services dialog can reappear after the user
		// returns.
		checkPlayServices()
	}
	//----------------------------------------------------------------//
	public override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
	}
}
