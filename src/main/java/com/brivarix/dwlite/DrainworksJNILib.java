/*
 * Declares the entry points into the native library dwjni, which is loaded when the class is first
 * initialized, and holds a static Drainworks reference. The instance methods forward music, level
 * and purchase requests to that activity, so mActivity must be set before any of them runs.
 */
package com.brivarix.dwlite;

import android.app.Activity;
import android.util.Log;

public class DrainworksJNILib
{
    static {
        System.loadLibrary("dwjni");
    }
	
    public static native void init(Activity ac, int depth, int stencil, String path, String save_path, int screen_w, int screen_h);
    public static native void init2();
    public static native void reinit( int screen_w, int screen_h );
    public static native void step( );
    public static native void   tilt(float x, float y, float z);
    public static native void bought(String itemId);
    public static native void touch(int action, int index, float x, float y);
    public static native void mix( byte buffer[], int length );
    /**
     * Drainworks.onKeyDown consumes the back key when this returns 0.
     */
    public static native int back();
    
    static int s_cur_track = 0;
    
    // activity that receives calls from native code
    public static Drainworks mActivity;
    public void playTrack( int track ) {mActivity.playTrack(track); }
	public void setMusicVolume(float volume) {mActivity.setMusicVolume(volume);}
	public void loadLevel(int level) {mActivity.loadLevel(level);}
	public void makePurchase(int purchase_id) 
	{
		mActivity.makePurchase(purchase_id);
		Log.i("JNI", "Call to mActivity.makePurchase completed. Returning to Native Code\n");
	}
}
