/*
 * Runs as its own thread that repeatedly has the native mixer fill a byte buffer and streams it to
 * an AudioTrack as 22050 Hz stereo 16-bit PCM. The constructor sizes the buffer and starts
 * playback; run loops until requestExitAndWait sets m_done, then stops and releases the track on
 * this thread.
 */
package com.brivarix.dwlite;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class DrainworksAudio extends Thread {

	int m_buffer_size;
	AudioTrack mAudioTrack;
	byte[] m_buffer;
	volatile Boolean m_done;
	
	DrainworksAudio( int priority ) {
		setPriority(priority);
		int min_size = AudioTrack.getMinBufferSize(
	 			22050,
	 			AudioFormat.CHANNEL_OUT_STEREO,
	 			AudioFormat.ENCODING_PCM_16BIT
	 			);
		// round up to the next multiple of 112 bytes
		m_buffer_size = 112 - (min_size % 112) + min_size;
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
	 			22050,
	 			AudioFormat.CHANNEL_OUT_STEREO,
	 			AudioFormat.ENCODING_PCM_16BIT, 
	 			m_buffer_size,
	 			AudioTrack.MODE_STREAM);
	 	mAudioTrack.play();
	 	
	 	m_buffer = new byte[m_buffer_size];
	 	m_done = false;
	}
	
	@Override
	public void run() {

	 	while (!m_done) {
	 		DrainworksJNILib.mix( m_buffer, m_buffer_size );
	 		
		 	// In stream mode write blocks until the track takes the data, which paces the loop to
		 	// playback, and m_done is only checked between writes.
		 	mAudioTrack.write(m_buffer, 0, m_buffer_size);
	 	}
        mAudioTrack.stop();
		mAudioTrack.release();
	}
	
	/**
	* Requests that the audio thread exit and waits for it to finish.
	*/
	public void requestExitAndWait() {
		synchronized(this) {
		 m_done = true;
		 notify();
		}
		try {
		join();
		} catch (InterruptedException ex) {
		 Thread.currentThread().interrupt();
		}
	}
}
