/*
 * Loads radio lists over HTTP and country lists from Firestore, and hands each result to a
 * callback that receives null on failure. getRadios parses the JSON body with Gson into
 * RadiosResult and passes on its items. getCountries first makes sure a Firebase user exists,
 * signing in anonymously when there is none, before it queries the countries collection. One
 * shared instance is exposed as service.
 */
package team.ggc.batr.global.radio.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import team.ggc.batr.global.radio.data.models.Country
import team.ggc.batr.global.radio.data.models.Radio
import team.ggc.batr.global.radio.data.models.RadiosResult
import java.io.Reader

class Api {

    companion object {
        val service = Api()
    }

    fun getRadios(link: String, finished: (List<Radio>?) -> Unit) {
        link.httpGet().response(object: ResponseDeserializable<RadiosResult> {
            override fun deserialize(reader: Reader): RadiosResult? = Gson().fromJson(reader, object : TypeToken<RadiosResult>(){}.type)
        }) { _, _, result ->
            val (data, _) = result
            finished(data?.items)
        }
    }

    fun getCountries(finished: (List<Country>?) -> Unit) {
        val auth = FirebaseAuth.getInstance()
        // Firestore is read only with a signed-in user, so a failed anonymous sign-in ends with
        // null instead of a query.
        if (auth.currentUser == null) {
            auth.signInAnonymously()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        this.authedGetCountries(finished)
                    } else finished(null)
                }
        } else this.authedGetCountries(finished)
    }

    private fun authedGetCountries(finished: (List<Country>?) -> Unit) {
        Firebase.firestore.collection("countries").get()
            .addOnSuccessListener { result -> finished(result.toObjects(Country::class.java)) }
            .addOnFailureListener { finished(null) }
    }
}
