/*
 * Checks how the activity works with the engine, through the engine's logged calls and the host's
 * shadows. It covers setup and teardown across the lifecycle, the delayed ad, the GL and touch
 * hand-off, tilt, the back key, audio mixing, music, levels, links and app launching. Each test
 * launches the game through Host and finishes it if it is still alive. Some tests call
 * DrainworksJNILib methods such as playTrack or loadLevel directly and check the activity's
 * response. What reaches the engine is read back from the dwjni log tag.
 */
package com.brivarix.dwlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.google.ads.AdView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrainworksTest {
    private ActivityController<Drainworks> controller;
    private Drainworks game;

    @Before
    public void launch() throws Exception {
        // Set up before the launch, so the accelerometer and the media player behaviour are in
        // place when the activity starts.
        Host.setUp();
        controller = Host.launch();
        game = controller.get();
    }

    @After
    public void finish() {
        if (!game.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startSetsUpTheGameAndPauseStopAndDestroyUndoIt() throws Exception {
        SensorManager sensors = game.getSystemService(SensorManager.class);
        assertTrue(game.mView.isShown());
        assertTrue(game.mAudio.isAlive());
        assertTrue(shadowOf(sensors).hasListener(game));
        // Kept before destroy, which is expected to unbind it. With store and context cleared,
        // bind can't reconnect, so requestPurchase returns false.
        BillingService billing = ReflectionHelpers.getField(game, "mBillingService");

        // Pause alone ends audio and stops listening to the accelerometer; the music player is
        // only released at destroy.
        controller.pause();
        assertNull(game.mAudio);
        assertFalse(shadowOf(sensors).hasListener(game));
        controller.stop().destroy();
        assertNull(game.mMusicPlayer);
        assertFalse(billing.requestPurchase("time_warp", null));
    }

    @Test
    public void adShowsAfterFifteenSecondsAndDisableAdsRemovesIt() {
        AdView ad = game.findViewById(R.id.adView);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        // The ad stays invisible until 15 seconds of main-looper time pass; disableAds then takes
        // it out of layout with GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, ad.getVisibility());

        game.disableAds();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void rendererAndTouchesReachTheEngine() throws Exception {
        // The renderer is driven by hand here. The first onSurfaceChanged calls init then init2,
        // with depth 16 and stencil 8; the second, at 800x480, only calls reinit. The touch goes
        // through queueEvent, so the test waits for its log line: action 0 (ACTION_DOWN), pointer
        // 0, x 10, y 20.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(game.mView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        game.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));

        assertTrue(Host.await(() -> Host.logged("dwjni").contains("touch 0 0 10 20")));
        assertEquals(List.of("init " + game + " 16 8 " + game.getApplicationInfo().sourceDir + " "
                + game.getFilesDir() + " 480 800", "init2", "reinit 800 480", "step",
                "touch 0 0 10 20"), Host.logged("dwjni"));
    }

    @Test
    public void tiltFollowsTheScreenRotation() {
        // At ROTATION_90 the reading (1, 2, 9.8) is expected as tilt -2 -1 9.8: x becomes minus y,
        // y becomes minus x, and z stays.
        shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorManager sensors = game.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { 1, 2, 9.8f }).setTimestamp(0).build());

        assertEquals(List.of("tilt -2 -1 9.8"), Host.logged("dwjni"));
    }

    @Test
    public void backGoesToTheEngineThenToTheActivity() {
        // Down and up give the engine a single back, after which the activity finishes.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of("back"), Host.logged("dwjni"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void audioMixesWhileResumedAndEndsOnPause() throws Exception {
        AtomicReference<byte[]> written = new AtomicReference<>();
        // compareAndSet keeps only the first buffer written, which is expected to be m_buffer_size
        // bytes, all zero.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.compareAndSet(null, data));
        DrainworksAudio audio = game.mAudio;
        assertTrue(Host.await(() -> written.get() != null));
        assertArrayEquals(new byte[audio.m_buffer_size], written.get());

        // Pause ends the audio thread; resume starts a new DrainworksAudio rather than reusing the
        // old one.
        controller.pause();
        assertFalse(audio.isAlive());
        controller.resume();
        assertTrue(game.mAudio.isAlive());
        assertNotSame(audio, game.mAudio);
    }

    @Test
    public void musicPlaysTheEnginesTrackLoopingAndComesBackWithTheActivity() throws Exception {
        // Makes a descriptor data source equal to any other at the same offset, so asset() can
        // build the expected value.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DrainworksJNILib engine = new DrainworksJNILib();

        // Track 7 maps to Title.ogg and track 2 to World03.ogg; the last track set is the one
        // played, looping.
        engine.playTrack(7);
        assertEquals(asset("Title.ogg"), shadowOf(game.mMusicPlayer).getDataSource());
        engine.playTrack(2);
        engine.setMusicVolume(0.5f);
        assertEquals(asset("World03.ogg"), shadowOf(game.mMusicPlayer).getDataSource());
        assertTrue(game.mMusicPlayer.isLooping());
        assertTrue(game.mMusicPlayer.isPlaying());

        // Recreate builds a new activity, which is expected to bring back the track, the 0.5
        // volume and playback.
        game = controller.recreate().get();
        ShadowMediaPlayer player = shadowOf(game.mMusicPlayer);
        assertEquals(asset("World03.ogg"), player.getDataSource());
        assertEquals(0.5f, player.getLeftVolume(), 0);
        assertTrue(game.mMusicPlayer.isPlaying());
    }

    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor fd = game.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void loadLevelKeepsTheLastLevel() {
        // The level lands in a static field, so it outlives the activity.
        new DrainworksJNILib().loadLevel(5);
        assertEquals(5, Drainworks.s_last_level);
    }

    @Test
    public void openURLOpensTheBrowserFromAnyThread() throws Exception {
        // Called from a plain thread, the browser intent only appears after the main looper idles.
        Thread engine = new Thread(() -> game.openURL("https://example.com/news"));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/news"), browser.getData());
    }

    @Test
    public void openAppLinkStartsAnInstalledAppElseItsStorePage() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(game.getPackageManager()).installPackage(other);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, launcher);

        game.openAppLink("com.example.other");
        assertEquals(main, shadowOf(game).getNextStartedActivity().getComponent());

        game.openAppLink("com.example.missing");
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.missing"), store.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY,
                store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
}
