/*
 * Lays out and tidies the cache subdirectory where update downloads land, naming each file by
 * version code as update-N.apk, update-N.apk.part and update-N.etag. The name builders are the
 * only source of these paths, and the regex parsing in downloadedVersionCode and deleteStale
 * matches only the complete-APK form, so a change to the naming must change both. Cleanup works by
 * comparing version codes with the installed one read from PackageManager. sha256Of streams a file
 * through a fixed buffer to hash it.
 */
package com.evnenor.appupdate

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Cache-directory layout for downloaded updates. */
internal object AppUpdateFiles {
    private const val DIRECTORY = "app-update"

    /** Read/hash buffer size. */
    const val BUFFER_SIZE = 64 * 1024

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val STALE_PARTIAL_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * Matches the whole name of a complete APK only, so update-42.apk yields 42 while
     * update-42.apk.part and update-42.etag do not match.
     */
    private val APK_NAME = Regex("""update-(\d+)\.apk""")

    fun directory(context: Context): File = File(context.cacheDir, DIRECTORY)
    fun apk(context: Context, versionCode: Int): File = File(directory(context), "update-$versionCode.apk")
    fun partial(context: Context, versionCode: Int): File = File(directory(context), "update-$versionCode.apk.part")
    fun entityTag(context: Context, versionCode: Int): File = File(directory(context), "update-$versionCode.etag")

    /**
     * The version code of the newest complete APK left behind by a download, if it is newer than
     * what is installed.
     */
    fun downloadedVersionCode(context: Context): Int? {
        val installed = installedVersionCode(context)
        // listFiles gives null when the directory is missing, and orEmpty turns that into a null
        // result instead of a crash. Example: installed 40 with update-39.apk, update-41.apk and
        // update-43.apk.part gives 41, since the partial never matches.
        return directory(context).listFiles()
            .orEmpty()
            .mapNotNull { file -> APK_NAME.matchEntire(file.name)?.groupValues?.get(1)?.toIntOrNull() }
            .filter { it > installed }
            .maxOrNull()
    }

    fun deleteOthers(context: Context, versionCode: Int) {
        // Keeps the complete APK, the partial and the entity tag of one version so its download
        // can finish or resume; every other file in the directory, whatever its name, is deleted.
        val keep = setOf(apk(context, versionCode).name, partial(context, versionCode).name, entityTag(context, versionCode).name)
        directory(context).listFiles().orEmpty()
            .filterNot { it.name in keep }
            .forEach { it.delete() }
    }

    /**
     * Removes APKs that are not newer than the installed version, and any other file
     * untouched for [STALE_PARTIAL_MS].
     */
    fun deleteStale(context: Context) {
        val installed = installedVersionCode(context)
        val now = System.currentTimeMillis()
        directory(context).listFiles().orEmpty().forEach { file ->
            val apkVersion = APK_NAME.matchEntire(file.name)?.groupValues?.get(1)?.toIntOrNull()
            val obsoleteApk = apkVersion != null && apkVersion <= installed
            // Partials, entity tags and any other non-APK file are judged by age alone, even for
            // versions newer than the installed one; an APK is judged by version alone, so a newer
            // APK never expires here.
            val abandonedPartial = apkVersion == null && now - file.lastModified() > STALE_PARTIAL_MS
            if (obsoleteApk || abandonedPartial) file.delete()
        }
    }

    /** Removes every file in the update directory: downloads, partials, entity tags. */
    fun deleteAll(context: Context) {
        directory(context).listFiles().orEmpty().forEach { it.delete() }
    }

    @Suppress("DEPRECATION")
    fun installedVersionCode(context: Context): Int = versionCodeOf(context.packageManager.getPackageInfo(context.packageName, 0))

    @Suppress("DEPRECATION")
    fun versionCodeOf(info: PackageInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode

    /** SHA-256 of [file], lowercase hex. */
    fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 only at end of stream; each pass hashes just the bytes read, not
                // the whole buffer.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Each byte is formatted as two lowercase hex digits, so -1 becomes ff and 10 becomes 0a,
     * giving 64 characters for a SHA-256 digest.
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
