// Stand-in for Flutter's BinaryMessenger: method calls pass as objects, with no codec in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
