package com.eltevia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Plays the app's Dart side, in tests and in the start example: launches MainActivity and calls its channel. */
public class Dart {
    public static final Object NO_REPLY = "no reply";
    public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    public final DartExecutor executor = activity.get().getFlutterEngine().getDartExecutor();
    /** The calls that the activity made to the Dart side. */
    public final List<MethodCall> pushes = new CopyOnWriteArrayList<>();

    public Dart() {
        this(call -> {
        });
    }

    /** onPush hears each call that the activity makes to the Dart side, as it comes. */
    public Dart(Consumer<MethodCall> onPush) {
        executor.dartSide = new BinaryMessenger() {
            @Override
            public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            }

            @Override
            public void send(String channel, MethodCall call) {
                pushes.add(call);
                onPush.accept(call);
            }
        };
    }

    /** Sends the call and idles until its reply comes, or NO_REPLY after a few seconds. */
    public Object call(String method, Object arguments) {
        Object[] reply = {NO_REPLY};
        executor.dispatch("com.eltevia", new MethodCall(method, arguments), r -> reply[0] = r);
        idleUntil(() -> reply[0] != NO_REPLY, 3000);
        return reply[0];
    }

    /** The value at path in the app's realtime database. */
    public static Object rtValue(String path) {
        Object[] value = {NO_REPLY};
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil(() -> value[0] != NO_REPLY, 1000);
        return value[0];
    }

    /** Plays the device's video decoder, which Robolectric lacks: the video at path gets a plain frame. */
    public static void feedVideo(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(path, 1000 * 1000 / 2, frame);
    }

    /** Runs the main looper, in step with the clock, until the condition holds or ms have passed. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
