/*
 * Runs a foreground Android service that keeps a retrying gRPC stream open and turns each server
 * message into local broadcasts, plugin events and notification updates. onStartCommand puts the
 * service in the foreground with the speed notification. It then reads host, port and TLS settings
 * from the intent on an IO coroutine, stops any earlier stream and builds a new one with retry
 * delays from 1 to 30 seconds. Stream callbacks send data to handleStreamResponse, which acts on
 * the message's action code. A receiver registered in onCreate lets the app restart or stop the
 * current stream, and onDestroy tears down the receiver, client, notification and stream.
 */
package billion.group.wireguard_flutter

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

import billion.group.wireguard_flutter.grpc.Connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.GrpcStreamPlugin
import unnamed.TrafficUtils

class GrpcForegroundService : Service() {
    private val tag = "GrpcForegroundService"
    /**
     * Replaced on every start command and null before the first one, so the receiver and onDestroy
     * always act on whichever instance is current.
     */
    var grpcStream: ResilientGrpcStream? = null
    private val notificationId = 10016

    val virtualNetworkService = VirtualNetworkService.getInstance()
    /**
     * Assigned in onStartCommand before the stream is created, because the stream callbacks and
     * onDestroy use it.
     */
    private lateinit var vpnSpeedNotificationHelper: VpnSpeedNotificationHelper
    /**
     * Only acts on an existing stream; if no start command has built one yet, both actions do
     * nothing.
     */
    private val configUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(tag, "收到配置更新广播: ${intent?.action}")
            when (intent?.action) {
                AppConstants.RESTART_GRPC_STREAM -> {
                    handleRestartGrpcStream()
                }
                AppConstants.STOP_GRPC_STREAM -> {
                    grpcStream?.stop()
                }
            }
        }
    }

    private fun handleRestartGrpcStream() {
        Log.d(tag, "处理重启gRPC stream请求")
        // Restarts the same instance, so it reuses the host, port and TLS values from the last
        // start command.
        grpcStream?.start()
    }

    override fun onCreate() {
        super.onCreate()
        val configIntentFilter = IntentFilter().apply {
            addAction(AppConstants.RESTART_GRPC_STREAM)
            addAction(AppConstants.STOP_GRPC_STREAM)
        }

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; ContextCompat applies the
        // flag across API levels.
        ContextCompat.registerReceiver(
            this,
            configUpdateReceiver,
            configIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        vpnSpeedNotificationHelper = VpnSpeedNotificationHelper.getInstance(this)
        // From Android 14 a foreground service type must be passed, so the special-use type is
        // given there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId, vpnSpeedNotificationHelper.getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(notificationId, vpnSpeedNotificationHelper.getNotification())
        }
        // Stream setup runs off the main thread that calls onStartCommand.
        CoroutineScope(Dispatchers.IO).launch {
            startGrpcConnection(intent)
        }
        Log.d(tag, "前台服务已启动")
        // With START_STICKY the system may restart the service with a null intent;
        // startGrpcConnection then builds no stream.
        return START_STICKY
    }

    private fun startGrpcConnection(intent: Intent?) {
        // A null intent skips setup entirely, leaving any existing stream untouched.
        intent?.let { intent ->
            val host = intent.getStringExtra(AppConstants.GRPC_HOST) ?: ""
            // A missing port falls back to 7926, while a non-numeric value throws
            // NumberFormatException inside the coroutine.
            val port = (intent.getStringExtra(AppConstants.GRPC_PORT) ?: "7926").toInt()
            val useTls = intent.getStringExtra(AppConstants.USE_TLS) ?: "false"
            Log.d(tag, "host =$host,port =$port")
            // The old stream is stopped before its reference is overwritten, so no earlier
            // connection keeps running unreachable.
            grpcStream?.stop()
            grpcStream = ResilientGrpcStream(
                useTls = useTls,
                grpcHost = host,
                grpcPort = port,
                initialDelayMillis = 1000L,    // 初始重试延迟 1秒
                maxDelayMillis = 30000L        // 最大重试延迟 30秒
            )

            // 设置事件监听器
            grpcStream?.onConnected = {
                onGrpcConnected()
            }

            grpcStream?.onDisconnected = {
                onGrpcDisconnected()
            }

            grpcStream?.onData = {
                handleStreamResponse(it)
            }

            // Asks the app to tear down the tunnel, using message code -1 and the reason
            // "grpc_stream_reconnect".
            grpcStream?.onNeedReconnect = {
                Log.d(tag, "gRPC stream需要重连")
                val intent = Intent(AppConstants.GRPC_FORCE_STOP)
                intent.putExtra(AppConstants.STOP_REASON, "grpc_stream_reconnect")
                intent.putExtra(AppConstants.MESSAGE_CODE, -1)
                sendBroadcast(intent)
            }

            // Only errors whose text contains this code cause a disconnect event with code 2 and a
            // force stop; other errors are ignored here.
            grpcStream?.onError = {
                if (it.toString().contains("303017")) {
                    GrpcStreamPlugin.getInstance().sendMapEvent(AppConstants.ACTION_DISCONNECT, mapOf("messageCode" to 2))
                    forceStopFromProvider("", 2)
                }
            }

            grpcStream?.start()
            // The notification shows CONNECTING until an ACTION_SETUP message sets it to
            // CONNECTED.
            vpnSpeedNotificationHelper.updateStatus(VpnStatus.CONNECTING)
        }
    }

    fun handleStreamResponse(response: Connection.Stream) {
        Log.d(tag, "grpc stream: data $response")
        val instance = GrpcStreamPlugin.getInstance()
        // When the plugin is not initialized, the whole message is dropped, including actions that
        // would only send broadcasts.
        if (!GrpcStreamPlugin.isInitialized()) {
            Log.e(tag, "GrpcStreamPlugin 未初始化")
            return
        }
        // Matching on the raw action number sends unknown values to the else branch instead of
        // failing.
        when (response.actionValue) {
            Connection.Stream.Action.ACTION_HEARTBEAT.number -> {
                Log.d(tag, "grpc stream: ACTION_HEARTBEAT")
                val intent = Intent(AppConstants.GRPC_FORCE_STOP)
                intent.putExtra(AppConstants.STOP_REASON, "heartbeat_received")
                intent.putExtra(AppConstants.MESSAGE_CODE, 0)
                sendBroadcast(intent)
            }
            Connection.Stream.Action.ACTION_SETUP.number -> {
                Log.d(tag, "grpc stream: ACTION_SETUP")
                // The online config is broadcast to this app first, and then the full message is
                // passed to the plugin as bytes.
                setUpIntentFun(response.onlineConfig)
                val bytes = response.toByteArray()
                instance.sendProtobufBinary(AppConstants.ACTION_SETUP, bytes)
                vpnSpeedNotificationHelper.updateStatus(VpnStatus.CONNECTED)
            }
            Connection.Stream.Action.ACTION_DISCONNECT.number -> {
                Log.d(tag, "grpc stream: need to disconnect, stopping tunnel")
                // The same message code goes into both the broadcast and the plugin event.
                forceStopFromProvider("grpc stream notification", response.messageCode)
                instance.sendMapEvent(AppConstants.ACTION_DISCONNECT, mapOf("messageCode" to response.messageCode))
            }
            Connection.Stream.Action.ACTION_LOGOUT.number -> {
                Log.d(tag, "grpc stream: need to logout, stopping tunnel")
                // Passing null leaves out the MESSAGE_CODE extra, so receivers can tell a logout
                // from a disconnect.
                forceStopFromProvider("grpc stream notification", null)
                instance.sendMapEvent(AppConstants.ACTION_LOGOUT)
            }
            Connection.Stream.Action.ACTION_PORT_CHANGE.number -> {
                Log.d(tag, "grpc stream: ACTION_PORT_CHANGE")
                forceChangeVpnPortProvider(response.newPort.toString())
            }
            Connection.Stream.Action.ACTION_UPDATE_TRAFFIC_STATS.number -> {
                Log.d(tag, "grpc stream: ACTION_UPDATE_TRAFFIC_STATS")
                instance.sendMapEvent(AppConstants.ACTION_UPDATE_TRAFFIC_STATS, mapOf(
                    "trafficUsed" to response.trafficStats.trafficUsed,
                    "recvIncr" to response.trafficStats.recvIncr,
                    "sentIncr" to response.trafficStats.sentIncr
                ))
                // The plugin always gets the stats, but the notification changes only when an
                // increment is non-zero; sent 0 and received 0 leave it as it was.
                if (response.trafficStats.recvIncr.toInt() != 0 || response.trafficStats.sentIncr.toInt() != 0) {
                    val (sent, recv) = TrafficUtils.calculateFormattedTraffic(response.trafficStats.sentIncr, response.trafficStats.recvIncr)
                    vpnSpeedNotificationHelper.updateTrafficStats(sent, recv)
                }
            }
            else -> {
                Log.d(tag, "grpc stream: UNRECOGNIZED")
            }
        }
    }

    fun setUpIntentFun(config: Connection.Stream.OnlineConfig) {
        // broadcast the online config
        Log.d(tag, "setUp: start connect VPN")
        // setPackage limits this broadcast to this app, while the port-change and force-stop
        // broadcasts carry no package.
        val intent = Intent(AppConstants.ACTION_SETUP).setPackage(packageName).apply {
            putExtra(AppConstants.ACTION_SETUP, config.toByteArray())
        }
        sendBroadcast(intent)
    }

    fun forceChangeVpnPortProvider(port: String) {
        Log.d(tag, "forceChangeVpnPortProvider: port number change")
        val intent = Intent(AppConstants.PORT_NUMBER_CHANGE).apply {
            putExtra(AppConstants.VPN_PORT, port)
        }
        sendBroadcast(intent)
    }

    fun forceStopFromProvider(reason: String, messageCode: Int?) {
        Log.d(tag, "forceStopFromProvider: stopping due to $reason")
        val intent = Intent(AppConstants.GRPC_FORCE_STOP).apply {
            putExtra(AppConstants.STOP_REASON, reason)
            // A null code adds no extra, so receivers must treat the extra as optional.
            messageCode?.let { putExtra(AppConstants.MESSAGE_CODE, it) }
        }
        sendBroadcast(intent)
    }

    private fun onGrpcConnected() {
        Log.d(tag, "✅ gRPC stream connected")
    }

    private fun onGrpcDisconnected() {
        Log.d(tag, "🔴 gRPC stream disconnected")
    }

    override fun onDestroy() {
        // The receiver is unregistered first, so no restart or stop broadcast reaches a stream
        // that is being torn down.
        unregisterReceiver(configUpdateReceiver)
        Log.d(tag, "前台服务已死掉")
        virtualNetworkService.getSimpleGrpcApiClient().shutdown()
        vpnSpeedNotificationHelper.removeNotification()
        grpcStream?.stop()
        grpcStream = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind to this service and can only start it.
        return null
    }
}
