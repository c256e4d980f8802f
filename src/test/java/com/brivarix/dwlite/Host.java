package com.brivarix.dwlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of a run, what a phone gives the game: a media player that goes to its error
 * state as a phone's does, media that plays, and an accelerometer. Then the launcher activity.
 */
class Host {
    static void setUp() {
        // Applies to each player created after this call.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Every source reports a 1000 ms duration and is ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Gives getDefaultSensor an accelerometer to return.
        shadowOf(context.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The activity that the manifest names as launcher, created, started and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class is taken from the manifest's launcher entry, so renaming the activity needs no
        // change here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the activity.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main thread's posted work until done is true, for up to five seconds. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make about five seconds, plus the time the looper takes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition met on the last round still counts.
        return done.getAsBoolean();
    }

    /** What the stand-in logged under tag, each line as it came. */
    static List<String> logged(String tag) {
        // Only the messages, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
