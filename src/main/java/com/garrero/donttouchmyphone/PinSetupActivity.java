/*
 * Lets the user pick the flash and vibration options and then arms the movement alarm. Each option
 * button flips its boolean, swaps its image between the pressed and unpressed drawables and
 * commits the new value under "flash" or "vibration", the same keys ShakeService reads when it
 * fires. The start button runs StartServiceTask on a background thread, which waits one second,
 * starts ShakeService, posts an ongoing notification that opens FinalActivity, and then finishes
 * the activities of this task.
 */
package com.garrero.donttouchmyphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PinSetupActivity extends Activity {

    private EditText pinEditText;

    ImageView vibrateButton ;
    ImageView flashButton ;
    ImageView startButton ;

    boolean bflash ;
    boolean bvibrate ;

    // delay before the service is started
    public static final long SERVICE_START_DELAY_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_pin_setup);

        pinEditText = (EditText) findViewById(R.id.pinEditText);

        flashButton = (ImageView) findViewById(R.id.flasha);
        vibrateButton = (ImageView) findViewById(R.id.vibrata);
        startButton = (ImageView) findViewById(R.id.startBtn);

        new MyUtils(this);
        // Both flags default to false, so before anything is stored both buttons show the
        // unpressed image.
        bflash = MyUtils.pref.getBoolean("flash", false);
        bvibrate = MyUtils.pref.getBoolean("vibration", false);

        // Sizes are scaled from a 1080x1920 reference screen, multiplying before dividing so
        // integer division loses little: on 720x1280, 720*224/1080 = 149 px wide and 1280*105/1920
        // = 70 px tall. One params object is shared by both option buttons.
        LinearLayout.LayoutParams layoutPa = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*224/1080,getResources().getDisplayMetrics().heightPixels*105/1920);
        flashButton.setLayoutParams(layoutPa);
        vibrateButton.setLayoutParams(layoutPa);
        // The same scaling gives the start button 401x108 px on a 720x1280 screen (720*602/1080
        // and 1280*162/1920).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*602/1080,getResources().getDisplayMetrics().heightPixels*162/1920);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        startButton.setLayoutParams(layoutParams);



        int flashid = bflash?R.drawable.presed:R.drawable.unpresed;
        flashButton.setImageResource(flashid);

        int vibrateId= bvibrate?R.drawable.presed:R.drawable.unpresed;
        vibrateButton.setImageResource(vibrateId);

        flashButton.setOnClickListener(
        		new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								  	// The image is chosen from the old value before it is flipped,
								  	// so the button ends up showing the new state.
								  	if(bflash) flashButton.setImageResource(R.drawable.unpresed);
								  	else flashButton.setImageResource(R.drawable.presed);
								  	bflash=!bflash ;
								  	// commit() writes synchronously, so the value is stored by the
								  	// time the alarm reads it.
								  	MyUtils.editor.putBoolean("flash",bflash);
								    MyUtils.editor.commit();
								  	
							}
						}
        		
        		);
        
        vibrateButton.setOnClickListener(
        		new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								  if(bvibrate) vibrateButton.setImageResource(R.drawable.unpresed);
								  else vibrateButton.setImageResource(R.drawable.presed);
								  
								  bvibrate=!bvibrate ;
								  MyUtils.editor.putBoolean("vibration",bvibrate);
								  MyUtils.editor.commit();
							}
							
						}
        		
        		);


    }

    public void onClick(View v) {
        switch (v.getId()) {
             
		case R.id.startBtn :

            // Starting on a separate thread keeps the one-second sleep off the UI thread.
            new Thread(new StartServiceTask()).start();

            break;

        }
    }

    /**
     * The notification is ongoing, so the user can't swipe it away, and tapping it opens
     * FinalActivity in a fresh task. FinalActivity removes it again with cancelAll().
     */
    void createNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this);

        Intent notifyIntent = new Intent(this, FinalActivity.class);
        // NEW_TASK with CLEAR_TASK replaces whatever the task holds, so FinalActivity becomes its
        // only activity.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this,
                0, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);


        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.notifText));


        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setOngoing(true);

        builder.setContentIntent(notifyPendingIntent);

        NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed id 2, arming again replaces the earlier notification instead of adding a
        // second one.
        notificationmanager.notify(2, builder.build());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back finishes this screen and returns to the PIN entry screen.
        startActivity(new Intent(PinSetupActivity.this, StartActivity.class));

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * If the sleep is interrupted, the trace is printed and the service is still started.
     * finishAffinity closes this activity and those below it with the same affinity, so afterwards
     * FinalActivity is reached through the notification.
     */
    class StartServiceTask implements  Runnable{
        @Override
        public void run() {
            try {
                Thread.sleep(SERVICE_START_DELAY_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
             startService(new Intent(PinSetupActivity.this, ShakeService.class));
                createNotification();
                ActivityCompat.finishAffinity(PinSetupActivity.this);

        }
    }


}
