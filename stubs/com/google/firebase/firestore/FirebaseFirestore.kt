// Replacement for Cloud Firestore, a server that can't be had here. A collection's documents
// are read from <name>.json, a JSON array of objects, in the folder that the system property
// firestore.dir names; a missing or unreadable file fails the read.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.io.File

class FirebaseFirestore private constructor() {
    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance() = instance
    }

    fun collection(name: String) = CollectionReference(name)
}

class CollectionReference(private val name: String) {
    /**
     * A missing file fails the task here, whereas Firestore gives an empty snapshot for a
     * collection with no documents.
     */
    fun get(): Task<QuerySnapshot> = try {
        val file = File(System.getProperty("firestore.dir") ?: "", "$name.json")
        Tasks.forResult(QuerySnapshot(Gson().fromJson(file.readText(), JsonArray::class.java)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class QuerySnapshot(private val documents: JsonArray) {
    /**
     * Maps each document as Firestore does: the class's no-argument constructor, then the setter
     * of each field; a field with no setter keeps its default.
     */
    fun <T> toObjects(type: Class<T>): List<T> = documents.map { document ->
        type.getDeclaredConstructor().newInstance().also { item ->
            document.asJsonObject.entrySet().forEach { (field, value) ->
                type.methods.find { it.name == "set" + field.replaceFirstChar(Char::uppercase) && it.parameterCount == 1 }
                    ?.let { it.invoke(item, Gson().fromJson(value, it.genericParameterTypes[0])) }
            }
        }
    }
}
