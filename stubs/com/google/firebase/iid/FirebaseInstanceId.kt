// Stand-in for Firebase Instance ID (firebase-iid), which needs Google Play services and Google's
// servers: it makes a token for this app instance and hands it on in a completed Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

class FirebaseInstanceId private constructor() {

	private val token = UUID.randomUUID().toString()

	val instanceId: Task<InstanceIdResult>
		get() = Tasks.forResult(InstanceIdResult(token))

	companion object {
		private val instance = FirebaseInstanceId()

		@JvmStatic
		fun getInstance() = instance
	}
}

class InstanceIdResult(val token: String)
