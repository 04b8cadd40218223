package com.lanvotec.lbi

import android.app.AlertDialog
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start, not a test: under Robolectric (Android's stand-in host) it starts MainActivity as Android
 * does, from the launcher, or with the post_id extra of a notification tap when -Dpost_id is given,
 * and prints the URL that the WebView loaded and the text of each dialog shown. Surefire's default
 * includes pass this name over; the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

	@Test
	fun start() {
		val context = RuntimeEnvironment.getApplication()
		val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
		System.getProperty("post_id")?.let { intent.putExtra("post_id", it) }
		val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
		println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
		for (dialog in ShadowDialog.getShownDialogs()) {
			if (dialog is AlertDialog)
				println("Dialog: " + shadowOf(dialog).title + " / " + shadowOf(dialog).message)
		}
	}
}
