package com.garrero.donttouchmyphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FinalActivity extends Activity {

    static boolean isLightOn = false;
    static boolean blinking = true;
     ImageView stopButton ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final);
        stopButton = (ImageView) findViewById(R.id.stopBtn);

        // Sizes scale from a 1080x1920 reference layout; multiplying before dividing keeps integer
        // precision. On a 720x1280 screen this gives 720*602/1080 = 401 px by 1280*162/1920 = 108
        // px.
        RelativeLayout.LayoutParams layoutP = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*602/1080,getResources().getDisplayMetrics().heightPixels*162/1920);
        layoutP.addRule(RelativeLayout.CENTER_IN_PARENT);
        stopButton.setLayoutParams(layoutP);

    }


    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.stopBtn:

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


                // A stored PIN is required only when it is non-empty. With no PIN, stopping
                // happens at once without a dialog.
                if (prefs.getString("PIN", "").length()>0 ){

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    final EditText edittext = new EditText(this);
                    edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Entry is limited to four numeric characters.
                    edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

                    alert.setMessage("Enter PIN:");
                    alert.setTitle("PIN Verification");

                    alert.setView(edittext);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The entry must match the stored PIN exactly; otherwise only a toast
                            // is shown and the service keeps running.
                            if(edittext.getText().toString().compareTo(prefs.getString("PIN", "")) == 0){

                                stopService(new Intent(FinalActivity.this, ShakeService.class) );

                                startActivity(new Intent(FinalActivity.this, PinSetupActivity.class));

                                RemoveNotification();

                                new MyUtils(FinalActivity.this);
                                boolean bflash =MyUtils.pref.getBoolean("flash", false);

                                if(bflash){
                                    // Clearing ShakeService.blinking ends the service's running
                                    // torch loop, which releases its camera on its next run (until
                                    // then it can't be opened here); clearing this class's own
                                    // blinking before the call means the runnable scheduled here
                                    // skips the toggle and releases the camera.
                                    ShakeService.blinking=blinking=false;

                                    try {
                                        Blink_Flash();
                                    } catch (RuntimeException e) {
                                        // the service's loop holds the camera and releases it
                                    }

                                }


                            }else
                                Toast.makeText(FinalActivity.this, R.string.incorrect_pin, Toast.LENGTH_SHORT).show();

                        }
                    });


                    alert.show();
                }else{
                    stopService(new Intent(FinalActivity.this, ShakeService.class) );
                    startActivity(new Intent(FinalActivity.this, PinSetupActivity.class));
                    RemoveNotification();
                }

                break;


        }
    }
    void RemoveNotification() {

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app posted, including the ongoing one that
        // PinSetupActivity posts with id 2.
        mNotifyMgr.cancelAll();

    }

    /**
     * Opens the camera and, every 500 ms, flips the torch while blinking is true; once it is
     * false, or the torch can't be set, the camera is released. new Handler() binds to the calling
     * thread's looper, so this must be called from a thread that has one.
     */
    public static void Blink_Flash(){
        final Camera camera = Camera.open();
        final Camera.Parameters finalP =camera.getParameters() ;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // toggle the torch every 500 ms while blinking is enabled
                if (blinking) {

                try{

                    // isLightOn is static, so the torch state carries over between successive
                    // scheduled runs.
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

                    handler.postDelayed(this, 500);

                } catch(Exception b){
                    camera.release();}
                } else camera.release();

            }
        }, 500);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();}
}
