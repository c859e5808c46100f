// Replacement for the parts of Anko that the app calls (Anko is not served here): starting an
// activity by its class, and running a block on the main thread.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

inline fun <reified T : Any> Context.intentFor(): Intent = Intent(this, T::class.java)

inline fun <reified T : Any> Context.startActivity() = startActivity(intentFor<T>())

/**
 * Runs f at once on the main thread, else posts it there.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
