// Stand-in for Firebase Cloud Messaging (firebase-messaging), which needs Google Play services and
// Google's servers: it records the topics subscribed to and hands on a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

	internal val topics: MutableSet<String> = HashSet()

	fun subscribeToTopic(topic: String): Task<Void> {
		topics.add(topic)
		return Tasks.forResult(null)
	}

	companion object {
		private val instance = FirebaseMessaging()

		@JvmStatic
		fun getInstance() = instance
	}
}
