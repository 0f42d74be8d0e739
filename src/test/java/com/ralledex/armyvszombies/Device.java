/*
 * Runs the game's render thread in lock step with the test thread. The render thread blocks in
 * lockCanvas until frame() moves the main looper's clock forward and lets exactly one drawing
 * through. Input is sent through the view root between frames. A custom runner and a SurfaceView
 * shadow give the game a real bitmap to draw on. Tests call launch, then the frame and input
 * helpers, then close, all from the test thread.
 */
package com.ralledex.armyvszombies;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device that the game runs on, with Robolectric as the host: an 800x480
 * screen whose surface gives a Canvas over a screen bitmap, the audio, the clock, the finger,
 * the keys and the window's focus. The clock moves 30 ms a frame, and the game draws a frame
 * only when the device asks for one, so a run is the same every time.
 */
public class Device {
    public static final int FRAME_MS = 30;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public GameScreen screen;
    public Surface surface;

    /** The surface's holder: lockCanvas waits until the device asks for a frame. */
    public static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        public final Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        private final Canvas canvas = new Canvas(bitmap);
        /**
         * waiting means the render thread is blocked in lockCanvas, permitted is a one-shot grant
         * from frame(), and gone is set by destroy and never cleared.
         */
        private boolean waiting, permitted, gone;
        private long frames;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            synchronized (this) {
                waiting = true;
                // This wakes a frame() call that is waiting for the render thread to reach this
                // point.
                notifyAll();
                // The loop re-checks after every wake, so a notify meant for someone else does not
                // let a frame through.
                while (!permitted && !gone)
                    pause();
                // Both flags are cleared together, so each grant admits exactly one lock.
                waiting = permitted = false;
            }
            // Once the surface is gone, the device's time goes on by itself.
            if (gone)
                SystemClock.sleep(FRAME_MS);
            return gone ? null : canvas;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // The count of posted frames tells frame() when the granted drawing is finished.
            frames++;
            notifyAll();
        }

        /** Moves the clock on by one frame and lets the game draw it. */
        synchronized void frame() {
            // The clock moves only while the render thread is blocked, never in the middle of a
            // frame.
            while (!waiting)
                pause();
            // idleFor advances Robolectric's clock by one frame and runs the main-looper tasks
            // that fall due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            // The count is taken before the grant, so the loop below waits for this frame's post
            // and not an earlier one.
            long drawn = frames;
            permitted = true;
            notifyAll();
            while (frames == drawn)
                pause();
        }

        synchronized void destroy() {
            // This wakes a render thread blocked in lockCanvas so that it can return null and stop
            // waiting for grants.
            gone = true;
            notifyAll();
        }

        private void pause() {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt becomes unchecked, so the synchronized methods need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The view's shadow, whose holder is the device's surface. */
    @Implements(SurfaceView.class)
    public static class ShadowScreen extends ShadowSurfaceView {
        /**
         * Each shadowed view gets its own surface, so every launch starts with a fresh bitmap.
         */
        final Surface surface = new Surface();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return surface;
        }
    }

    /**
     * Robolectric's runner, which loads javax.microedition.lcdui with the app: Robolectric leaves
     * every javax class to the JVM, where android.graphics has no native code.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder b =
                    new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            // The configuration is rebuilt from every builder field, so only shouldAcquire
            // changes.
            return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                    b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
                    b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
                    b.classesToNotInstrumentRegex) {
                @Override
                public boolean shouldAcquire(String name) {
                    // Acquired classes are loaded inside Robolectric's sandbox, so these classes
                    // link against the sandbox's android.graphics.
                    return name.startsWith("javax.microedition.lcdui.") || super.shouldAcquire(name);
                }
            };
        }
    }

    /** Launches MainActivity as the launcher does, with its surface and window focus. */
    public static Device launch() {
        Device device = new Device();
        // The device's audio: MediaPlayer.create gives players. Each medium lasts an hour, as
        // Robolectric's player doubles its pending events each time a looping one starts over.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // setup() takes the activity through create, start and resume, so the layout and
        // GameScreen exist afterwards.
        device.controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.activity = device.controller.get();
        device.screen = device.activity.findViewById(R.id.gamescreen);
        device.surface = ((ShadowScreen) Shadow.extract(device.screen)).surface;
        // The callbacks are called by hand with an 800x480 RGBA surface, as a window would call
        // them when its surface appears.
        for (SurfaceHolder.Callback callback : device.surface.getCallbacks()) {
            callback.surfaceCreated(device.surface);
            callback.surfaceChanged(device.surface, PixelFormat.RGBA_8888, 800, 480);
        }
        // One frame is drawn before focus arrives, so the render thread is running and has drawn
        // when the window gains focus.
        device.frame();
        device.focus(true);
        return device;
    }

    public void frame() {
        surface.frame();
    }

    /** The game runs on for ms milliseconds of its clock. */
    public void waitMs(long ms) {
        // This runs in whole frames and rounds up. For example, 2100 ms is 70 frames and 100 ms is
        // 4 frames (120 ms).
        for (long t = 0; t < ms; t += FRAME_MS)
            frame();
    }

    /** Sends an input event through the window, as the device's input does. */
    private void send(InputEvent event) {
        screen.getViewRootImpl().dispatchInputEvent(event);
        // Idling the main looper lets the view handle the event before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the shadowed clock's now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        send(event);
    }

    /** Down, held until the game has drawn a frame, then up. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frame();
        for (int i = 1; i <= 4; i++) {
            // There are four evenly spaced moves using integer division. From y 300 to 200 they go
            // to 275, 250, 225 and 200.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frame();
    }

    /** Presses a key until the game has drawn a frame, then releases it. */
    public void key(int keyCode) {
        send(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
        send(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frame();
    }

    public void focus(boolean hasFocus) {
        controller.windowFocusChanged(hasFocus);
    }

    /** Saves the screen as a PNG file. */
    public void shot(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Closes the app as a device does: the surface goes, then the activity. */
    public void close() {
        focus(false);
        // The surface is marked gone before the callbacks and teardown, so a render thread blocked
        // in lockCanvas is released.
        surface.destroy();
        for (SurfaceHolder.Callback callback : surface.getCallbacks())
            callback.surfaceDestroyed(surface);
        controller.pause().stop().destroy();
    }

    /** Closes the app and launches it again; the saved preferences stay. */
    public Device restart() {
        close();
        // The returned Device is a new one; the old one is closed and its surface is gone.
        return launch();
    }
}
