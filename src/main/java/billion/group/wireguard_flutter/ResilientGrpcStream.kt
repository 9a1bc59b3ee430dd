/*
 * Keeps one server-streaming connect call open and reopens it after every end, waiting longer each
 * time. start cancels any live call, resets the delay and opens; open takes the channel cached by
 * SimpleGrpcApiClient and runs connect inside a cancellable context stored in call. The observer
 * reports connected on the first message and forwards every message. When the call ends, ended
 * clears it, fires the callbacks and schedules open again. Every method is synchronized on the
 * instance, so call, running and the delay change under one lock, and the callbacks run while it
 * is held.
 */
package billion.group.wireguard_flutter

import billion.group.wireguard_flutter.grpc.Connection
import billion.group.wireguard_flutter.grpc.ConnectionServiceGrpc
import com.google.protobuf.Empty
import io.grpc.Context
import io.grpc.stub.StreamObserver
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Shared by all instances: on its single thread, scheduled reopens run one at a time.
 */
private val scheduler = Executors.newSingleThreadScheduledExecutor()

class ResilientGrpcStream(
    private val useTls: String,
    private val grpcHost: String,
    private val grpcPort: Int,
    private val initialDelayMillis: Long,
    private val maxDelayMillis: Long
) {
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onData: ((Connection.Stream) -> Unit)? = null
    var onNeedReconnect: (() -> Unit)? = null
    var onError: ((Throwable) -> Unit)? = null
    private var call: Context.CancellableContext? = null
    private var running = false
    private var delayMillis = initialDelayMillis

    @Synchronized
    fun start() {
        stop()
        running = true
        delayMillis = initialDelayMillis
        open()
    }

    @Synchronized
    fun stop() {
        running = false
        call?.cancel(null)
        call = null
    }

    @Synchronized
    private fun open() {
        // Makes a reopen that was scheduled before stop, or while another call is already live, do
        // nothing.
        if (!running || call != null) return
        // Only the exact string "true" selects TLS. Once a channel is cached, host, port and TLS
        // here are ignored.
        val channel = VirtualNetworkService.getInstance().getSimpleGrpcApiClient().getChannel(grpcHost, grpcPort, useTls == "true")
        // call is set before connect starts, so ended can tell this call from a later one by
        // identity.
        val context = Context.current().withCancellation().also { call = it }
        context.run {
            ConnectionServiceGrpc.newStub(channel).connect(Empty.getDefaultInstance(), object : StreamObserver<Connection.Stream> {
                private var connected = false

                override fun onNext(value: Connection.Stream) {
                    if (!connected) onConnected?.invoke()
                    connected = true
                    // Any message restarts the backoff, so a stream that connected waits only the
                    // initial delay after it drops.
                    delayMillis = initialDelayMillis
                    onData?.invoke(value)
                }

                override fun onError(t: Throwable) = ended(context, t)

                override fun onCompleted() = ended(context, null)
            })
        }
    }

    @Synchronized
    private fun ended(context: Context.CancellableContext, error: Throwable?) {
        // A call cancelled by stop or start still ends with an error. Because call no longer holds
        // its context, that end is ignored and schedules no reopen.
        if (call !== context) return
        call = null
        error?.let { onError?.invoke(it) }
        onDisconnected?.invoke()
        onNeedReconnect?.invoke()
        // The wait uses the delay from before the doubling. With 100 and a maximum of 200, the
        // waits run 100, 200, 200 and so on.
        scheduler.schedule({ open() }, delayMillis, TimeUnit.MILLISECONDS)
        delayMillis = minOf(delayMillis * 2, maxDelayMillis)
    }
}
