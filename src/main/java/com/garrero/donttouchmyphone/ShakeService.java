/*
 * Works as a movement alarm. onStartCommand registers for accelerometer readings, prepares a
 * looping alarm sound and sets the media volume to maximum. getAccelerometer compares each reading
 * with the previous one; when the change in x or y beats the other after noise is dropped, it
 * plays the sound, blinks the torch and vibrates as the stored "flash" and "vibration" flags say,
 * and stops listening, so the alarm fires once per start. FinalActivity clears the static blinking
 * flag to end the torch loop, and onDestroy unregisters the listener and stops and releases the
 * sound.
 */
package com.garrero.donttouchmyphone;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

public class ShakeService extends Service implements SensorEventListener {
	
	public ShakeService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * This holds the previous reading. mInitialized stays false until the first event has set it.
	 */
	private float mLastX, mLastY, mLastZ;
    private boolean mInitialized;

    SensorManager sensorManager;
    static boolean blinking = true;

    private MediaPlayer backgroundAlarm;
    /**
     * Per-axis changes below 2.0 (m/s², the accelerometer's unit) are treated as sensor jitter.
     */
    private final float NOISE = 2.0f;
    static boolean isLightOn = false;

	/**
	 * Same torch loop as in FinalActivity, but it is driven by this class's own static blinking
	 * and isLightOn.
	 */
	public static void Blink_Flash(){
		// Camera.open() throws a RuntimeException when another holder has the camera. It isn't
		// caught here, so it reaches the caller.
		final Camera camera = Camera.open();
		final Camera.Parameters finalP =camera.getParameters() ;
		// The Handler uses the looper of the calling thread. Sensor callbacks registered without a
		// handler arrive on the main thread, which has one.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// toggle the torch every 500 ms while blinking is enabled
				if (blinking) {

					try{

					if(isLightOn) {
						finalP.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(finalP );
						camera.stopPreview();
						isLightOn=false;
					} else {
						finalP.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(finalP);
						camera.startPreview();
						isLightOn=true;
					}
					
					// A toggle is rescheduled only after it succeeds. An exception releases the
					// camera and ends the loop.
					handler.postDelayed(this, 500);
					   
					} catch(Exception b){
					  camera.release();}
					} else camera.release();

			}
		}, 500);

	}
	
	/**
	 * Gives one 700 ms vibration pulse.
	 */
	public void startVibrate()
    {
        ((Vibrator)
        		getSystemService(Service.VIBRATOR_SERVICE))
        .vibrate(
        		700);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();

        sensorManager.unregisterListener(this);
        backgroundAlarm.stop();
        backgroundAlarm.release();
	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // can be safely ignored
	}

	
	 private void getAccelerometer(SensorEvent event) {
	        float[] values = event.values;
	        // Movement
	        float x = values[0];
	        float y = values[1];
	        float z = values[2];

	        // The first reading only sets the baseline, because there is nothing yet to compare it
	        // with.
	        if (mInitialized) {
	            float deltaX = Math.abs(mLastX - x);
	            float deltaY = Math.abs(mLastY - y);
	            float deltaZ = Math.abs(mLastZ - z);
	       
	        	
	            if (deltaX < NOISE) deltaX = 0f;
	            if (deltaY < NOISE) deltaY = 0f;
	            
	            // The z change is computed but never takes part in the trigger decision, and both
	            // branches store the same baseline.
	            if (deltaZ < NOISE){
            	deltaZ=0; 
            	mLastX = x;
	            mLastY = y;
	            mLastZ = z;
            	}
            else {
            	mLastX = x;
	            mLastY = y;
	            mLastZ = z;

            }

	            // This fires when one horizontal change beats the other. Example: x goes 0.2 to
	            // 3.9 (delta 3.7) while y moves 0.5 (zeroed), so 3.7 > 0 triggers. Equal deltas,
	            // including both zeroed, trigger nothing.
	            if ((deltaX > deltaY)) 
	            {
	            	
	            	backgroundAlarm.start();
	            	
	            	new MyUtils(this);
	        		  boolean bflash =MyUtils.pref.getBoolean("flash", false);
	        		  boolean bvibrate =MyUtils.pref.getBoolean("vibration", false);
	        		  
	        		  // blinking is set from the flag before Blink_Flash, so the torch loop keeps
	        		  // running only while flash is enabled.
	        		  blinking=bflash;
	        		  if(bflash)Blink_Flash();
	        		  
	        		  if(bvibrate) startVibrate();
	        		  
	        		 // After one trigger no more readings arrive. The looping sound keeps playing
	        		 // until the service is destroyed.
	        		 sensorManager.unregisterListener(this);
	            }
	             else if ((deltaY > deltaX)) {
	            	
	            	
	            	backgroundAlarm.start();
	            	
	            	new MyUtils(this);
	        		  boolean bflash =MyUtils.pref.getBoolean("flash", false);
	        		  boolean bvibrate =MyUtils.pref.getBoolean("vibration", false);
	        		  
	        		  blinking=bflash;
	        		  if(bflash)Blink_Flash();
	        		  
	        		  if(bvibrate) startVibrate();
	        		  
	        		 sensorManager.unregisterListener(this);
	            } 
	        } else {
	            mLastX = x;
	            mLastY = y;
	            mLastZ = z;
	            mInitialized = true;
	        }
	        // The baseline moves on every event, so only the change between consecutive readings
	        // counts, not the drift since arming.
	        mLastX = x;
	        mLastY = y;
	        mLastZ = z;
	    }

	/**
	 * Scans the running services and returns true when one has the same class name as the given
	 * class.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        // The looping alarm is prepared here but starts only when movement is detected.
        // A repeated start replaces the alarm, so an earlier one is released first.
        if (backgroundAlarm != null) backgroundAlarm.release();
        // Each start replaces the player. Looping keeps the alarm sounding until onDestroy stops
        // it.
        backgroundAlarm = MediaPlayer.create(this,R.raw.test);
        backgroundAlarm.setLooping(true) ;

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 raises the media volume to maximum without showing the volume UI.
        am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);
        
        // START_STICKY has the system recreate the service after killing it. onStartCommand then
        // runs again (with a null intent) and registers the listener again.
        return START_STICKY;
	}

	

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		getAccelerometer(event);
	}


	
}
