/*
 * Publishes events to Dart on the "grpc_stream" event channel as maps of the form {action, data}.
 * Each send is posted to the main looper and is dropped if no listener is attached when it runs.
 * The static instance is set on attach and cleared on detach. Without one, getInstance returns a
 * new plugin that was never listened to, so its sends go nowhere.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

class GrpcStreamPlugin : FlutterPlugin, EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        EventChannel(binding.binaryMessenger, "grpc_stream").setStreamHandler(this)
        instance = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        instance = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun sendMapEvent(event: String, data: Map<String, Any>? = null) = send(event, data)

    fun sendProtobufBinary(action: String, bytes: ByteArray) = send(action, bytes)

    private fun send(action: String, data: Any?) =
        Handler(Looper.getMainLooper()).post { eventSink?.success(mapOf("action" to action, "data" to data)) }

    companion object {
        private var instance: GrpcStreamPlugin? = null

        fun getInstance() = instance ?: GrpcStreamPlugin()

        fun isInitialized() = instance != null
    }
}
