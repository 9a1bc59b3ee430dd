/*
 * A single process-wide VirtualNetworkService holds one SimpleGrpcApiClient. That client builds
 * one OkHttp channel the first time it is asked and keeps it; shutdown drops the channel, so the
 * next getChannel builds a new one.
 */
package billion.group.wireguard_flutter

import io.grpc.ManagedChannel
import io.grpc.okhttp.OkHttpChannelBuilder

class VirtualNetworkService private constructor() {
    private val simpleGrpcApiClient = SimpleGrpcApiClient()

    fun getSimpleGrpcApiClient() = simpleGrpcApiClient

    companion object {
        private val instance = VirtualNetworkService()

        fun getInstance() = instance
    }
}

class SimpleGrpcApiClient {
    private var channel: ManagedChannel? = null

    /**
     * Once a channel exists, every later call returns it whatever host, port or TLS flag it
     * passes.
     */
    @Synchronized
    fun getChannel(host: String, port: Int, useTls: Boolean): ManagedChannel = channel
        ?: OkHttpChannelBuilder.forAddress(host, port)
            .apply { if (useTls) useTransportSecurity() else usePlaintext() }
            .build().also { channel = it }

    @Synchronized
    fun shutdown() {
        // A graceful shutdown: calls already running may finish, but the channel is no longer
        // handed out.
        channel?.shutdown()
        channel = null
    }
}
