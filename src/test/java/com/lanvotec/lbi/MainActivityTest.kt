package com.lanvotec.lbi

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	@Test
	fun opensTheSite() {
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		val wv = activity.findViewById<WebView>(R.id.webView)
		assertEquals(activity.getString(R.string.url_string), shadowOf(wv).lastLoadedUrl)
	}
}
