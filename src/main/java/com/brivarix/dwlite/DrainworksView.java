package com.brivarix.dwlite;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view: hands the engine its surface, its frames and the user's touches.
 */
public class DrainworksView extends GLSurfaceView {
    // activity that native code calls back, set by Drainworks before the layout is inflated
    static Drainworks mActivity;

    private static final int DEPTH_SIZE = 16;
    private static final int STENCIL_SIZE = 8;

    public DrainworksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drainworks must set mActivity before inflating the layout, or the engine gets null.
        DrainworksJNILib.mActivity = mActivity;
        // RGBA 8888 with 16-bit depth and 8-bit stencil. The same two sizes go to init, so the
        // engine knows what it got.
        setEGLConfigChooser(8, 8, 8, 8, DEPTH_SIZE, STENCIL_SIZE);
        setRenderer(new Renderer());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the event is recycled once this returns, so the GL thread gets a copy
        final MotionEvent copy = MotionEvent.obtain(event);
        queueEvent(new Runnable() {
            public void run() {
                // Every pointer goes with the same masked action and its index, not its pointer
                // id.
                for (int i = 0; i < copy.getPointerCount(); i++) {
                    DrainworksJNILib.touch(copy.getActionMasked(), i, copy.getX(i), copy.getY(i));
                }
                copy.recycle();
            }
        });
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private class Renderer implements GLSurfaceView.Renderer {
        /**
         * Per renderer, so a new view runs init again.
         */
        private boolean mInitialized = false;

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Later size changes, such as a rotation from 480x800 to 800x480, only reinit. The
            // engine is never set up twice.
            if (mInitialized) {
                DrainworksJNILib.reinit(width, height);
                return;
            }
            mInitialized = true;
            DrainworksJNILib.init(mActivity, DEPTH_SIZE, STENCIL_SIZE,
                    getContext().getApplicationInfo().sourceDir,
                    getContext().getFilesDir().getPath(), width, height);
            DrainworksJNILib.init2();
        }

        public void onDrawFrame(GL10 gl) {
            DrainworksJNILib.step();
        }
    }
}
