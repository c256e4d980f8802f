package com.brivarix.dwlite;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game on its host, as the README's start command: the launcher activity through its
 * whole life, with what the game logs printed. The host also plays the GL thread, which Robolectric
 * doesn't run: a 1280x720 surface and one frame, then 15 seconds of play.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Logs are printed to standard output as they come.
        ShadowLog.stream = System.out;
        Host.setUp();
        ActivityController<?> game = Host.launch();
        GLSurfaceView.Renderer renderer =
                ReflectionHelpers.getField(game.get().findViewById(R.id.drainworks), "mRenderer");
        // The GL thread's part is played by hand: surface, size (init), then one step.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        // Advances Robolectric's clock, so the 15 seconds pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        game.pause().stop().destroy();
    }
}
