package com.obnerex.community.uri

import android.net.Uri
import java.net.URI
import java.net.URISyntaxException

/**
 * Goes through the string form, so the Android Uri holds the same encoded text.
 */
fun URI.getAndroidUri(): Uri = Uri.parse(toString())

/**
 * An Android Uri may hold characters that java.net.URI refuses (spaces, for one); those are
 * quoted by rebuilding it from its parts.
 */
fun Uri.getJavaUri(): URI = try {
    URI(toString())
} catch (e: URISyntaxException) {
    // The three-part constructor quotes illegal characters, so "a b" becomes "a%20b".
    URI(scheme, schemeSpecificPart, fragment)
}
