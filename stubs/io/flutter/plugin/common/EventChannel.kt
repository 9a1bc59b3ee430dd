// Stand-in for Flutter's EventChannel and BinaryMessenger.
package io.flutter.plugin.common

interface BinaryMessenger

class EventChannel(messenger: BinaryMessenger, name: String) {
    /**
     * Registers nothing, unlike Flutter, so onListen must be called directly.
     */
    fun setStreamHandler(handler: StreamHandler?) {}

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}
