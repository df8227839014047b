// Stand-in for Flutter's BinaryMessenger: carries method calls between the platform's channels and the Dart side.
package io.flutter.plugin.common;

/**
 * Passes MethodCall objects; Flutter's messenger sends ByteBuffer messages.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
