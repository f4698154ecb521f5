/*
 * Reads the app's installed version name. It also decides whether a server version string is newer
 * by turning both strings into lists of integers and comparing them from left to right.
 */
package alterio.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * App version helpers.
 */
object BaseVolume {

    /** The installed versionName, or "" when it can't be read. */
    fun getVersion(context: Context): String {
        return try {
            // A null versionName also gives "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * True when server is a newer version than installed. Versions are compared part by part as
     * numbers ("1.10.0" is newer than "1.9.3"); a missing part counts as 0 and a leading "V" is
     * ignored.
     */
    fun contrastVersion(installed: String?, server: String?): Boolean {
        // When either side is null or empty, no update is reported.
        if (installed.isNullOrEmpty() || server.isNullOrEmpty()) return false
        val a = parts(installed)
        val b = parts(server)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first differing part decides. For "2.0" against "2.0.0", the missing part pads
            // to 0, the two end equal, and the result is false.
            if (x != y) return y > x
        }
        return false
    }

    /**
     * Each dot-separated part keeps only its digits, so "3b" gives 3. A part with no digits, or
     * one too large for an Int, gives 0.
     */
    private fun parts(version: String): List<Int> =
        version.trim().removePrefix("V").removePrefix("v").split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
}
