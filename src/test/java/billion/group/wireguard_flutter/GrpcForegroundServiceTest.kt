/*
 * Robolectric tests that start GrpcForegroundService against a local VpnControllerStandIn server.
 * They check what reaches Dart, the broadcasts and the notification. The plugin is attached and
 * given a sink that records main-thread events into dart, and broadcasts are read from the shadow
 * application. await polls for results while running the main looper, because both the plugin's
 * posts and the broadcasts are delivered there.
 */
package billion.group.wireguard_flutter

import android.app.Notification.*
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import billion.group.wireguard_flutter.grpc.Connection.Stream
import billion.group.wireguard_flutter.grpc.Connection.Stream.Action.*
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.grpc.Status
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.*
import vpncontroller.VpnControllerStandIn

@RunWith(RobolectricTestRunner::class)
class GrpcForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only events delivered on the main thread are recorded here.
     */
    private val dart = mutableListOf<Map<*, *>>()
    private val plugin = GrpcStreamPlugin()
    private val intent = Intent().putExtra("grpcHost", "127.0.0.1")
    private lateinit var controller: VpnControllerStandIn
    private lateinit var service: GrpcForegroundService

    @Before
    fun attach() {
        plugin.onAttachedToEngine(FlutterPluginBinding(object : BinaryMessenger {}))
        // The EventChannel stub registers nothing, so the test hands the sink to onListen
        // directly.
        plugin.onListen(null) { if (Looper.getMainLooper().isCurrentThread) dart += it as Map<*, *> }
    }

    @After
    fun detach() {
        // runCatching covers a service that is still uninitialized or already destroyed. The
        // cached channel is dropped so that the next test builds one to its own server port.
        runCatching { service.onDestroy() }
        VirtualNetworkService.getInstance().getSimpleGrpcApiClient().shutdown()
        controller.server.shutdownNow()
    }

    /**
     * putExtra changes the shared intent, so the grpcPort added here stays on it for the later
     * onStartCommand call.
     */
    private fun start(vararg messages: Stream.Builder, status: Status? = null) {
        controller = VpnControllerStandIn(messages.map { it.build() }, status)
        service = Robolectric.buildService(GrpcForegroundService::class.java, intent.putExtra("grpcPort", "${controller.server.port}"))
            .create().startCommand(0, 1).get()
    }

    private fun message(action: Stream.Action) = Stream.newBuilder().setAction(action)

    /**
     * Up to 400 rounds, each sleeping 50 ms on a miss, so about 20 seconds. If nothing is found,
     * firstNotNullOf throws and the test fails.
     */
    private fun <T> await(find: () -> T?) = (1..400).firstNotNullOf {
        shadowOf(Looper.getMainLooper()).idle()
        find() ?: null.also { Thread.sleep(50) }
    }

    /**
     * Waits for at least count broadcasts and joins each one's non-null fields with spaces. An
     * empty STOP_REASON leaves a double space, as in "GRPC_FORCE_STOP  2". sent(0) returns at
     * once.
     */
    private fun sent(count: Int) = await { shadowOf(app).broadcastIntents.toList().takeIf { it.size >= count } }.map {
        listOfNotNull(it.action, it.`package`, it.getStringExtra("STOP_REASON"), it.extras?.get("MESSAGE_CODE"), it.getStringExtra("VPN_PORT")).joinToString(" ")
    }

    private fun notification(key: String) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10016)?.extras?.getString(key)

    @Test
    fun eachActionReachesItsListeners() {
        val setup = message(ACTION_SETUP).setOnlineConfig(Stream.OnlineConfig.newBuilder().setEndpoint("vpn:51820"))
        // Action value 99 is unknown. Together with the port change and the heartbeat, it produces
        // no Dart event under the assertion below.
        start(setup, message(ACTION_DISCONNECT).setMessageCode(7), message(ACTION_LOGOUT), Stream.newBuilder().setActionValue(99),
            message(ACTION_PORT_CHANGE).setNewPort(51821), message(ACTION_UPDATE_TRAFFIC_STATS)
            .setTrafficStats(Stream.TrafficStats.newBuilder().setRecvIncr(2048).setSentIncr(512)), message(ACTION_HEARTBEAT))
        assertEquals("VPN connecting", shadowOf(service).lastForegroundNotification.extras.getString(EXTRA_TITLE))
        assertEquals(listOf("setUp org.robolectric.default", "GRPC_FORCE_STOP grpc stream notification 7", "GRPC_FORCE_STOP grpc stream notification",
            "PORT_NUMBER_CHANGE 51821", "GRPC_FORCE_STOP heartbeat_received 0"), sent(5))
        // The setUp broadcast carries the raw OnlineConfig bytes, while Dart receives the whole
        // setup Stream as bytes.
        assertArrayEquals(setup.onlineConfig.toByteArray(), shadowOf(app).broadcastIntents[0].getByteArrayExtra("setUp"))
        assertEquals(setup.build(), Stream.parseFrom(dart[0]["data"] as ByteArray))
        assertEquals(listOf("disconnect {messageCode=7}", "logout null", "updateTrafficStats {trafficUsed=0, recvIncr=2048, sentIncr=512}"),
            dart.drop(1).map { "${it["action"]} ${it["data"]}" })
        assertEquals("VPN connected", notification(EXTRA_TITLE))
        assertEquals("↑ 512 B  ↓ 2.00 KB", notification(EXTRA_TEXT))
    }

    @Test
    fun streamErrorReconnectsAnd303017Disconnects() {
        // An error with description "303017" is expected to produce a stop broadcast and a Dart
        // disconnect with code 2, then a reconnect broadcast and a second server call.
        start(status = Status.UNKNOWN.withDescription("303017"))
        assertEquals(listOf("GRPC_FORCE_STOP  2", "GRPC_FORCE_STOP grpc_stream_reconnect -1"), sent(2).take(2))
        assertEquals(mapOf("messageCode" to 2), await { dart.firstOrNull() }["data"])
        await { controller.calls.getOrNull(1) }
    }

    @Test
    fun reconnectDelayDoublesUpToTheMaximum() {
        // No messages ever arrive, so the backoff never resets. Six ends give five gaps of about
        // 100, 200, 200, 200 and 200 ms, with 800 ms of slack.
        controller = VpnControllerStandIn(listOf(), Status.OK)
        val ends = java.util.Vector<Long>()
        ResilientGrpcStream("false", "127.0.0.1", controller.server.port, 100, 200).apply {
            onNeedReconnect = { ends += System.currentTimeMillis() }
            start()
            await { ends.getOrNull(5) }
            stop()
        }
        ends.zipWithNext { a, b -> b - a }.zip(listOf(100, 200, 200, 200, 200)) { gap, delay -> assertTrue(gap in delay..delay + 800) }
    }

    @Test
    fun stopRestartAndDestroyWithoutAnEngine() {
        // Runs without an attached engine, so the service gets a plugin that was never listened
        // to.
        plugin.onDetachedFromEngine(FlutterPluginBinding(object : BinaryMessenger {}))
        start(message(ACTION_PORT_CHANGE))
        val first = await { controller.calls.firstOrNull() }
        // Stop should cancel the first call, restart should open a second, and a new start command
        // should cancel the second and open a third.
        app.sendBroadcast(Intent("STOP_GRPC_STREAM"))
        await { first.isCancelled.takeIf { it } }
        app.sendBroadcast(Intent("RESTART_GRPC_STREAM"))
        val second = await { controller.calls.getOrNull(1) }
        service.onStartCommand(intent, 0, 2)
        await { controller.calls.getOrNull(2)?.takeIf { second.isCancelled } }
        // The arguments are ignored because a channel is already cached, so this returns the
        // service's live channel.
        val channel = service.virtualNetworkService.getSimpleGrpcApiClient().getChannel("", 0, false)
        service.onDestroy()
        await { channel.isTerminated.takeIf { it } }
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        // Waits past any scheduled reopen. It then checks that the only broadcasts are the two the
        // test sent: the port change without a port, the stop, the restart and the destroy add
        // none.
        Thread.sleep(1500)
        assertEquals(listOf("STOP_GRPC_STREAM", "RESTART_GRPC_STREAM"), sent(0))
    }
}
