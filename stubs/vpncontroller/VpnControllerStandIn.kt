// Stand-in for the VPN controller: a local gRPC server sending its messages, then its status.
package vpncontroller

import billion.group.wireguard_flutter.grpc.Connection
import billion.group.wireguard_flutter.grpc.ConnectionServiceGrpc
import com.google.protobuf.Empty
import io.grpc.InsecureServerCredentials
import io.grpc.Status
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.ServerCallStreamObserver
import io.grpc.stub.StreamObserver

class VpnControllerStandIn(private val messages: List<Connection.Stream>, private val status: Status? = null) :
    ConnectionServiceGrpc.ConnectionServiceImplBase() {
    val calls = java.util.Vector<ServerCallStreamObserver<Connection.Stream>>()
    val server = OkHttpServerBuilder.forPort(0, InsecureServerCredentials.create())
        .addService(this).build().start()

    override fun connect(request: Empty, responseObserver: StreamObserver<Connection.Stream>) {
        calls += responseObserver as ServerCallStreamObserver
        messages.forEach(responseObserver::onNext)
        status?.let { responseObserver.onError(it.asRuntimeException()) }
    }
}
