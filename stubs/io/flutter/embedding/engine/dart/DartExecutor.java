// Stand-in for Flutter's DartExecutor: it carries method calls between the Java side and the Dart side
// in the same process. The Dart side (played by the start example) sets dartSide and sends with dispatch.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** Receives the calls that the Java side makes with invokeMethod, with their channel. */
    public volatile BinaryMessenger dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        BinaryMessenger dart = dartSide;
        if (dart != null) dart.send(channel, call);
    }

    /** A call from the Dart side; as in Flutter, its Result takes one reply and refuses a second. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return;
        AtomicBoolean done = new AtomicBoolean();
        handler.onMethodCall(call, result -> {
            if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
            reply.success(result);
        });
    }
}
