// Part of the Firestore replacement (see com.google.firebase.firestore): the object that
// Firebase.firestore hangs on.
package com.google.firebase.ktx

object Firebase
