/*
 * Decides whether a download link may be fetched. It parses the link with android.net.Uri and
 * rejects anything other than HTTPS, as well as links with user info or an explicit port. It then
 * reads the bucket name from a string resource and extracts the object path in a way that depends
 * on the host. HOSTS is shared with ApkDownloader.openDownload, which repeats the host check
 * before connecting.
 */
package com.evnenor.appupdate

import android.content.Context
import android.net.Uri

/**
 * Which links the app opens downloads from.
 *
 * A node document may name any HTTPS URL as its APK link. Before the app
 * fetches anything from it, the link must lead to a file that was uploaded
 * to **this app's** storage bucket. Without a configured bucket no link is
 * allowed at all.
 *
 * Two storage front-ends are recognised:
 *
 *  - the Firebase download URL
 *    (`https://firebasestorage.googleapis.com/v0/b/<bucket>/o/<object>`,
 *    object path percent-encoded)
 *  - the plain Google Cloud Storage URL
 *    (`https://storage.googleapis.com/<bucket>/<object path>`, object path
 *    in the clear)
 *
 * Any object outside the `releases/android/` prefix, or not ending in
 * `.apk`, is rejected in both forms.
 */
internal object ApkUrlPolicy {

    private const val FIREBASE_STORAGE_HOST = "firebasestorage.googleapis.com"
    private const val CLOUD_STORAGE_HOST = "storage.googleapis.com"
    private const val RELEASES_FOLDER = "releases/android/"

    /** The hosts downloads may come from. */
    val HOSTS: Set<String> = setOf(FIREBASE_STORAGE_HOST, CLOUD_STORAGE_HOST)

    fun isAllowed(context: Context, url: String): Boolean {
        val parsed = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }
        if (parsed.scheme != "https" || parsed.userInfo != null || parsed.port != -1) {
            return false
        }
        val bucket = storageBucket(context) ?: return false
        // pathSegments are decoded, so a Firebase object written as "releases%2Fandroid%2Fa.apk"
        // arrives as the single segment "releases/android/a.apk".
        val segments = parsed.pathSegments ?: return false
        val objectPath = when (parsed.host?.lowercase()) {
            // /v0/b/<bucket>/o/<object>
            FIREBASE_STORAGE_HOST -> segments.takeIf {
                // Exactly five segments are required, so an extra slash or a trailing segment
                // rejects the link.
                it.size == 5 && it[0] == "v0" && it[1] == "b" &&
                    it[2] == bucket && it[3] == "o"
            }?.get(4)
            // /<bucket>/<object path>
            CLOUD_STORAGE_HOST -> segments.takeIf {
                // Example: "/bucket/releases/android/a.apk" gives [bucket, releases, android,
                // a.apk], which joins to "releases/android/a.apk".
                it.size >= 2 && it[0] == bucket
            }?.drop(1)?.joinToString("/")
            else -> return false
        } ?: return false
        return objectPath.startsWith(RELEASES_FOLDER) &&
            objectPath.endsWith(".apk") &&
            ".." !in objectPath
    }

    private fun storageBucket(context: Context): String? {
        val id = context.resources.getIdentifier("google_storage_bucket", "string", context.packageName)
        // getIdentifier returns 0 when the resource is missing; a missing or blank bucket makes
        // every link fail.
        if (id == 0) return null
        return context.getString(id).takeIf { it.isNotBlank() }
    }
}
