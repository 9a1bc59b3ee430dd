/*
 * Shows the VPN state in one notification, id 10016, on the low-importance "vpn" channel. Every
 * update changes one shared Builder and reposts it, so the title and the text persist separately:
 * updateStatus sets only the title and updateTrafficStats only the text. getNotification gives the
 * current state for a caller to post itself. A single instance is cached per application context.
 */
package billion.group.wireguard_flutter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class VpnSpeedNotificationHelper private constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val builder = Notification.Builder(context, "vpn")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("VPN connecting")

    init {
        // Android keeps a channel that already exists, so a new instance that creates it again
        // causes no harm.
        manager.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
    }

    fun getNotification(): Notification = builder.build()

    fun updateStatus(status: VpnStatus) {
        // For example, CONNECTED gives the title "VPN connected".
        builder.setContentTitle("VPN ${status.name.lowercase()}")
        manager.notify(10016, getNotification())
    }

    fun updateTrafficStats(sent: String, recv: String) {
        // Example: 512 sent and 2048 received, as formatted by TrafficUtils, gives "↑ 512 B  ↓
        // 2.00 KB".
        builder.setContentText("↑ $sent  ↓ $recv")
        manager.notify(10016, getNotification())
    }

    fun removeNotification() = manager.cancel(10016)

    companion object {
        private var instance: VpnSpeedNotificationHelper? = null

        // The cached helper is replaced only when the application context differs, so one
        // application always gets the same builder and its state.
        fun getInstance(context: Context) = instance?.takeIf { it.context == context.applicationContext }
            ?: VpnSpeedNotificationHelper(context.applicationContext).also { instance = it }
    }
}

enum class VpnStatus { CONNECTING, CONNECTED }
