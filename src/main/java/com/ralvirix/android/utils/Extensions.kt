/*
 * Provides helpers to read JSON replies without exceptions, show errors in a Snackbar, read a
 * stream into text, copy a content Uri into a local file and check runtime permissions. The JSON
 * helpers return a default in place of throwing when a key is missing or holds the wrong type.
 */
package com.ralvirix.android.utils

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the array order; an empty array gives an empty list.
 */
fun JSONArray.toStringList(): List<String> {
    val listdata: ArrayList<String> = ArrayList()
    for (i in 0 until length()) {
        listdata.add(getString(i))
    }
    return listdata
}

/**
 * Any exception, such as a missing key, gives def, which is null unless a value is passed.
 */
fun JSONObject.getStringOrDef(name: String, def: String? = null): String? {
    return try {
        this.getString(name)
    } catch (e: Exception) {
        def
    }
}

/**
 * Because def defaults to null, the result can be null even for a boolean field.
 */
fun JSONObject.getBooleanOrDef(name: String, def: Boolean? = null): Boolean? {
    return try {
        this.getBoolean(name)
    } catch (e: Exception) {
        def
    }
}

/**
 * Does not throw: a missing or non-object value gives a fresh empty object, so further lookups on
 * the result can go on.
 */
fun JSONObject.getObjectSafe(name: String): JSONObject {
    return try {
        this.getJSONObject(name)
    } catch (throwable: Throwable) {
        JSONObject("{}")
    }
}

/**
 * Показать ошибку с помощью Snackbar с текстом [toastMessage] и распечатать лог.
 */
fun Activity.showError(toastMessage: String, errorLog: String? = null) {
    // The Throwable is never thrown; it only prints errorLog together with the current stack
    // trace.
    Throwable(errorLog).printStackTrace()
    // The Snackbar is shown on the activity's content view.
    val view = findViewById<View>(android.R.id.content)
    if (view != null) {
        Snackbar.make(view, toastMessage, Snackbar.LENGTH_LONG).show()
    }
}

/**
 * Показать ошибку с помощью Snackbar с текстом [toastMessage] и распечатать лог.
 */
fun Fragment.showError(toastMessage: String, errorLog: String? = null) {
    Throwable(errorLog).printStackTrace()
    // view is null before the fragment creates its view or after it is destroyed, and then only
    // the log is printed.
    val view = this.view
    if (view != null) {
        Snackbar.make(view, toastMessage, Snackbar.LENGTH_LONG).show()
    }
}

fun InputStream.getString(): String {
    val sb = StringBuilder()
    var br: BufferedReader? = null
    var line: String? = null

    try {
        br = BufferedReader(InputStreamReader(this, "UTF-8"))

        // Lines are joined with no separator, so "a\nb" reads back as "ab".
        line = br.readLine()
        while (line != null) {
            sb.append(line)
            line = br.readLine()
        }
    } catch (e: IOException) {
        // After a read error, the text read up to that point is still logged and returned.
        e.printStackTrace()
    } finally {
        if (br != null) {
            try {
                br.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    Log.d("Okhttp", sb.toString())
    return sb.toString()
}

fun Uri.toRealFile(context: Context, cacheStorage: File): Uri {
    // Only content Uris are copied; file and other schemes come back unchanged.
    return if (this.scheme == ContentResolver.SCHEME_CONTENT) {
        val inputStream = context.contentResolver.openInputStream(this)

        if (!cacheStorage.exists()) {
            cacheStorage.mkdirs()
        }
        // The copy is named from the last path segment with a .jpeg suffix, and an existing file
        // of that name is overwritten.
        val fileCopy = File(
            cacheStorage,
            "copy_${this.lastPathSegment}.jpeg"
        )
        // If openInputStream returns null, the file is still created empty and its Uri is
        // returned.
        FileOutputStream(fileCopy).use { fos ->
            inputStream?.use { it.copyTo(fos) }
        }

        Uri.fromFile(fileCopy)
    } else {
        this
    }
}

/**
 * Each of these checks reports only the current grant state and never requests the permission.
 */
fun Context.isGrantedCameraPerm(): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.isGrantedMicroPerm(): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.isGrantedStoragePerm(): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED
}
