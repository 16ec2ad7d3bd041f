// Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry serves at a usable
// version. A small working replacement: Firebase.firestore.collection(c).document(id) is the JSON file
// <folder>/<c>/<id>.json, where <folder> is the Java system property "firestore.dir" (default
// "stubs/firestore", relative to the working directory). get() of a missing file gives a snapshot
// that does not exist; set() replaces the file. Values read from JSON are those Firestore gives:
// objects as Map<String, Any>, arrays as List, whole numbers as Long, other numbers as Double,
// String, Boolean and null. A timestamp is the JSON object {"seconds": N, "nanoseconds": M} (exactly
// these two keys), read as com.google.firebase.Timestamp; set() writes Timestamps and java.util.Dates
// that way. toObject maps fields onto a class as described in DocumentMapper.kt.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.io.File

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance

class FirebaseFirestore private constructor() {

    /**
     * The path is not checked here. Firestore throws for a collection path with an even number of
     * segments.
     */
    fun collection(path: String): CollectionReference = CollectionReference(path)

    internal companion object {
        const val DIR_PROPERTY = "firestore.dir"
        const val DEFAULT_DIR = "stubs/firestore"
        const val TAG = "Firestore"
        val instance = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val path: String) {

    fun document(id: String): DocumentReference = DocumentReference(path, id)
}

class DocumentReference internal constructor(private val collection: String, private val id: String) {

    private fun file(): File {
        val dir = System.getProperty(FirebaseFirestore.DIR_PROPERTY, FirebaseFirestore.DEFAULT_DIR)
        return File(File(dir, collection), "$id.json")
    }

    /**
     * This reads the file at once and returns a finished Task. Firestore's own get() completes
     * later, off the caller's thread.
     */
    fun get(): Task<DocumentSnapshot> = try {
        val file = file()
        val data = if (file.isFile) DocumentMapper.parse(file.readText()) else null
        Log.i(FirebaseFirestore.TAG, "get ${file.path}: ${if (data == null) "missing" else "found"}")
        Tasks.forResult(DocumentSnapshot(id, data))
    } catch (e: Exception) {
        Log.e(FirebaseFirestore.TAG, "get $collection/$id failed: $e")
        Tasks.forException(e)
    }

    fun set(data: Any): Task<Void> = try {
        val file = file()
        file.parentFile?.mkdirs()
        file.writeText(DocumentMapper.format(data))
        Log.i(FirebaseFirestore.TAG, "set ${file.path}")
        Tasks.forResult(null)
    } catch (e: Exception) {
        Log.e(FirebaseFirestore.TAG, "set $collection/$id failed: $e")
        Tasks.forException(e)
    }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?) {

    fun exists(): Boolean = data != null

    /** Null when the document does not exist; throws when a field cannot be converted. */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { DocumentMapper.toObject(it, valueType) }
}

/** Names the document field of a getter (for example a Kotlin `isX` property, whose getter is isX()). */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
