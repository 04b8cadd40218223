/*
 * Drives MainActivity under Robolectric and checks what it shows, loads, shares and opens, without
 * a device or network. Each test builds a fresh activity through launch, then reaches into the
 * activity's WebView shadow for the client, the chrome client and the JavaScript interface it
 * registered. Where the client's own effect on a page must be seen, a RecordingWebView is passed
 * in place of the real view so injected scripts are captured rather than run. Dialogs, started
 * activities and log lines are read back from Robolectric's shadows after the call under test.
 */
package com.lanvotec.lbi

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	/**
	 * Shared by the network tests. Robolectric resets its shadow state between tests, so changes
	 * made here do not leak into other tests.
	 */
	private val connectivity = RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

	/**
	 * setup() runs create, start, resume and the first layout, so a test sees the activity exactly
	 * as it stands after launch.
	 */
	private fun launch(intent: Intent? = null) =
			Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

	private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
	private fun MainActivity.client() = shadowOf(webView()).webViewClient
	/**
	 * The page reaches the app through the object registered under the name MyHandler. Casting it
	 * to JSHandler lets a test make the same setResult calls a page script would.
	 */
	private fun MainActivity.handler() = shadowOf(webView()).getJavascriptInterface("MyHandler") as JSHandler

	/** A WebView that records what the app loads into it and whether it was stopped. */
	private class RecordingWebView(context: Context) : WebView(context) {
		val loaded = ArrayList<String>()
		var stopped = false
		/**
		 * Records the URL instead of loading it, so the scripts the client injects on page events
		 * can be inspected as text.
		 */
		override fun loadUrl(url: String) { loaded.add(url) }
		override fun stopLoading() { stopped = true }
	}

	/**
	 * single throws if no alert, or more than one, carries the title. A test therefore also fails
	 * when the same dialog shows twice.
	 */
	private fun alertTitled(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
			.single { shadowOf(it).title == title }

	/**
	 * Clicks the floating share button and unwraps the chooser it starts. Each call consumes one
	 * started activity, so two calls in one test see two separate shares.
	 */
	private fun sharedIntent(activity: MainActivity): Intent {
		activity.findViewById<View>(R.id.floatingShare).performClick()
		val chooser = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		assertEquals(activity.getString(R.string.cpt_share), chooser.getStringExtra(Intent.EXTRA_TITLE))
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
	}

	@Test
	fun opensTheSite() {
		val activity = launch()
		val wv = activity.webView()
		assertEquals(activity.getString(R.string.url_string), shadowOf(wv).lastLoadedUrl)
		assertTrue(wv.settings.javaScriptEnabled && wv.settings.domStorageEnabled)
		assertTrue(activity.handler().parentActivity === activity)
		assertTrue(activity.findViewById<View>(R.id.floatingShare).hasOnClickListeners())
		val channel = activity.getSystemService(NotificationManager::class.java)
				.getNotificationChannel(activity.getString(R.string.default_notification_channel_id))
		assertEquals(activity.getString(R.string.default_notification_channel_name), channel.name)
	}

	@Test
	fun opensOnePostFromANotification() {
		val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("post_id", "42")
		// The notification's post_id replaces the home page: the id 42 must load the site's
		// android-h42.html page.
		assertEquals("https://example.com/android-h42.html", shadowOf(launch(intent).webView()).lastLoadedUrl)
	}

	@Test
	fun offlineLoadsNothingAndSaysSo() {
		// With no active network the activity must skip loading altogether and show only the
		// no-network alert with its single negative button.
		shadowOf(connectivity).setActiveNetworkInfo(null)
		val activity = launch()
		assertNull(shadowOf(activity.webView()).lastLoadedUrl)
		val dialog = alertTitled(activity.getString(R.string.str_no_network))
		assertEquals(activity.getString(R.string.str_no_net_msg), shadowOf(dialog).message)
		assertEquals(activity.getString(R.string.str_tamam), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
	}

	@Test
	fun onlyCellularWifiAndEthernetCountAsOnline() {
		val activity = launch()
		// The check goes by transport type, not by whether a network exists: a Bluetooth-only
		// network counts as offline.
		for ((transport, online) in listOf(NetworkCapabilities.TRANSPORT_BLUETOOTH to false,
				NetworkCapabilities.TRANSPORT_CELLULAR to true, NetworkCapabilities.TRANSPORT_WIFI to true,
				NetworkCapabilities.TRANSPORT_ETHERNET to true)) {
			val capabilities = ShadowNetworkCapabilities.newInstance()
			shadowOf(capabilities).addTransportType(transport)
			shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
			assertEquals("transport $transport", online, activity.isNetworkAvailable())
		}
	}

	@Test
	fun pageLoadLocksThenInjects() {
		val activity = launch()
		val view = RecordingWebView(activity)
		val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
		// Kotlin binds the infix and tighter than ==, so this is (flags and FLAG_NOT_TOUCHABLE) ==
		// 0, meaning the window takes touches.
		fun touchable() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0

		// While a page loads, rotation is fixed and touches are blocked. onPageFinished must undo
		// both and hide the progress bar.
		activity.client().onPageStarted(view, "https://example.com/post", null)
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.requestedOrientation)
		assertFalse(touchable())
		assertEquals(View.VISIBLE, progressBar.visibility)

		activity.client().onPageFinished(view, "https://example.com/post")
		assertEquals(View.GONE, progressBar.visibility)
		assertTrue(touchable())
		assertEquals("https://example.com/post", activity.webviewURL)
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
		// Each injected script names an element class inside Name("..."). Cutting the text between
		// Name(" and the next quote gives, in order, the three classes the client hides or moves.
		assertEquals(listOf("marginbottom15", "tebag", "footer-up-icon"), view.loaded.map { it.substringAfter("Name(\"").substringBefore('"') })
		assertTrue(view.loaded[2].contains("style.bottom = \"80px\""))
		// The og:title reader goes to the activity's own WebView, not to the view passed in. It
		// reports its value back under the key title.
		assertTrue(shadowOf(activity.webView()).lastLoadedUrl.contains("og:title\"]')['content'],'title')"))
	}

	@Test
	fun fragmentAndBlankPagesAreNotInjected() {
		val activity = launch()
		// URLs with a fragment, and about:blank, are still recorded as the current URL but get
		// none of the scripts.
		for (url in listOf("https://example.com/post#comments", "about:blank")) {
			val view = RecordingWebView(activity)
			activity.client().onPageFinished(view, url)
			assertEquals(url, activity.webviewURL)
			assertTrue(url, view.loaded.isEmpty())
		}
		// The activity's view still shows only the home load, so no meta reader was sent for these
		// URLs either.
		assertEquals(activity.getString(R.string.url_string), shadowOf(activity.webView()).lastLoadedUrl)
	}

	@Test
	fun pageReportsItsMetaValuesAndAnEmptyTitleClears() {
		val activity = launch()
		activity.handler().setResult("https://example.com/p/7", "url")
		activity.handler().setResult("7", "postid")
		activity.handler().setResult("A post", "title")
		assertEquals("https://example.com/p/7", activity.urlGUI)
		assertEquals("7", activity.postID)
		assertEquals("A post", activity.postTitle)
		// Both an empty string and null clear a title that was set. An empty url instead falls
		// back to "#".
		for (title in listOf("", null)) {
			activity.handler().setResult("A post", "title")
			activity.handler().setResult(title, "title")
			assertNull(activity.postTitle)
		}
		activity.handler().setResult("", "url")
		assertEquals("#", activity.urlGUI)
	}

	@Test
	fun sharesThePageUrlAndTitle() {
		val activity = launch()
		val before = sharedIntent(activity)
		// Before the page has reported anything, the share text is "#" and no subject is attached.
		assertEquals("#", before.getStringExtra(Intent.EXTRA_TEXT))
		assertFalse(before.hasExtra(Intent.EXTRA_SUBJECT))

		activity.handler().setResult("https://example.com/p/7", "url")
		activity.handler().setResult("A post", "title")
		val shared = sharedIntent(activity)
		assertEquals(Intent.ACTION_SEND, shared.action)
		assertEquals("text/plain", shared.type)
		assertEquals("https://example.com/p/7", shared.getStringExtra(Intent.EXTRA_TEXT))
		assertEquals("A post", shared.getStringExtra(Intent.EXTRA_SUBJECT))
	}

	@Test
	fun linksStayInsideGoToMailOrAsk() {
		val activity = launch()
		val client = activity.client()
		val view = RecordingWebView(activity)
		// Links to the site's own host, with or without www, return false and stay in the WebView.
		// The android scheme is consumed and opens nothing.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/a"))
		assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/a"))
		assertTrue(client.shouldOverrideUrlLoading(view, "android://menu"))
		assertNull(shadowOf(activity).nextStartedActivity)

		// A mailto link is consumed and handed to an email chooser as a SENDTO intent carrying the
		// same address.
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com"))
		val chooser = shadowOf(activity).nextStartedActivity
		assertEquals(activity.getString(R.string.str_send_email), chooser.getStringExtra(Intent.EXTRA_TITLE))
		val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		assertEquals(Intent.ACTION_SENDTO, mail.action)
		assertEquals("mailto:info@example.com", mail.dataString)

		assertTrue(client.shouldOverrideUrlLoading(view, "https://other.org/x"))
		val ask = alertTitled(activity.getString(R.string.str_dialog_title))
		assertEquals(activity.getString(R.string.str_dialog_text), shadowOf(ask).message)
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		// The dialog's click reaches its listener through the main looper. Idling the looper lets
		// the positive action start the VIEW intent before it is checked.
		shadowOf(Looper.getMainLooper()).idle()
		val opened = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, opened.action)
		assertEquals("https://other.org/x", opened.dataString)
	}

	@Test
	fun requestLinksAndHostlessLinksAskToo() {
		val activity = launch()
		val view = RecordingWebView(activity)
		// WebResourceRequest is an interface, so a dynamic proxy can supply one whose getUrl
		// returns a tel: URI with no host. Every other method returns null.
		val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
			if (method.name == "getUrl") Uri.parse("tel:123") else null
		} as WebResourceRequest
		assertTrue(activity.client().shouldOverrideUrlLoading(view, request))
		alertTitled(activity.getString(R.string.str_dialog_title)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
		shadowOf(Looper.getMainLooper()).idle()
		// Declining the hostless link stops the page load and starts no activity.
		assertTrue(view.stopped)
		assertNull(shadowOf(activity).nextStartedActivity)
	}

	@Test
	fun backWalksWebViewHistoryOnly() {
		val activity = launch()
		// With no history, back does nothing: the activity neither navigates back nor finishes.
		activity.onBackPressed()
		assertEquals(0, shadowOf(activity.webView()).goBackInvocations)
		assertFalse(activity.isFinishing)
		shadowOf(activity.webView()).setCanGoBack(true)
		activity.onBackPressed()
		assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
	}

	@Test
	fun missingPlayServicesShowTheirErrorDialog() {
		launch()
		val dialogs = ShadowDialog.getShownDialogs()
		// Under Robolectric the launch must leave exactly two shown dialogs, each mentioning
		// Google Play services.
		assertEquals(2, dialogs.size)
		assertTrue(dialogs.all { it.isShowing && "Google Play services" in shadowOf(it as AlertDialog).message })
	}

	@Test
	fun registersForPush() {
		val activity = launch()
		val messages = ShadowLog.getLogsForTag("MainActivity").map { it.msg }
		// Formatting the token message with an empty argument gives its fixed prefix. A longer
		// line that starts with that prefix shows a non-empty token was logged.
		val tokenPrefix = activity.getString(R.string.msg_token_fmt, "")
		assertTrue(messages.any { it.startsWith(tokenPrefix) && it.length > tokenPrefix.length })
		assertTrue(messages.contains(activity.getString(R.string.msg_subscribed) + " -> "
				+ activity.getString(R.string.topic_subscribe)))
	}

	@Test
	fun pageAlertsAreLoggedAndConfirmed() {
		val activity = launch()
		val dialogs = ShadowDialog.getShownDialogs().size
		var confirmed = false
		// JsResult calls its receiver when the result completes. result is true only after
		// confirm, so confirmed shows the alert was accepted.
		val result = JsResult { confirmed = it.result }
		assertTrue(shadowOf(activity.webView()).webChromeClient.onJsAlert(activity.webView(), "https://example.com", "hello", result))
		assertTrue(confirmed)
		assertEquals("hello", ShadowLog.getLogsForTag("alert").single().msg)
		// The page alert is logged once under the tag alert and never shown as a dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
	}

	@Test
	fun reloads() {
		val activity = launch()
		activity.relodWebView()
		assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
	}

	@Test
	fun opensAnotherAppOrItsStorePage() {
		val activity = launch()
		// startNewActivity is declared on BaseActivity and is reached by reflection. It opens an
		// installed package's launch intent, or that package's market details page when nothing
		// resolves, in both cases as a new task.
		val startNewActivity = BaseActivity::class.java.getDeclaredMethod("startNewActivity", Context::class.java, String::class.java)
		startNewActivity.isAccessible = true
		startNewActivity.invoke(activity, activity, activity.packageName)
		val app = shadowOf(activity).nextStartedActivity
		assertEquals(MainActivity::class.java.name, app.component!!.className)
		assertTrue(app.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

		startNewActivity.invoke(activity, activity, "org.example.missing")
		val store = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, store.action)
		assertEquals("market://details?id=org.example.missing", store.dataString)
		assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
	}

	@Test
	fun longPressIsConsumed() {
		val activity = launch()
		val dialogs = ShadowDialog.getShownDialogs().size
		// Returning true consumes the long press, so the WebView shows no menu of its own, and the
		// app adds no dialog or activity.
		assertTrue(shadowOf(activity.webView()).onLongClickListener.onLongClick(activity.webView()))
		assertNull(shadowOf(activity).nextStartedActivity)
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
	}
}
