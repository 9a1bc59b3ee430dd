/*
 * Formats byte increments for display. For example, 512 gives "512 B" and 2048 gives "2.00 KB".
 */
package unnamed

import java.util.Locale

object TrafficUtils {
    fun calculateFormattedTraffic(sentIncr: Long, recvIncr: Long) = Pair(format(sentIncr), format(recvIncr))

    private fun format(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = "KB"
        // Each step divides again only while the value is still at least 1024. GB is the last
        // unit, so 2048 GB stays "2048.00 GB".
        for (next in listOf("MB", "GB")) if (value >= 1024) {
            value /= 1024
            unit = next
        }
        return "%.2f %s".format(Locale.US, value, unit)
    }
}
