// Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: an anonymous
// sign-in always succeeds and makes a user current.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser

class FirebaseAuth private constructor() {
    companion object {
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Completes at once, whereas Firebase signs in over the network.
     */
    fun signInAnonymously(): Task<FirebaseUser> = Tasks.forResult(FirebaseUser().also { currentUser = it })
}
