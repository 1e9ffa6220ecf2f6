/*
 * Reads the PIN typed by the user and stores it in the default shared preferences under "PIN", the
 * key FinalActivity checks before it lets the alarm be stopped. It then opens PinSetupActivity and
 * finishes. An empty field shows an error instead, and back returns to MainActivity.
 */
package com.garrero.donttouchmyphone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class StartActivity extends Activity {

	ImageView backButton ;
    private EditText pinEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        
        ImageView start = (ImageView) findViewById(R.id.start);
        pinEditText = (EditText) findViewById(R.id.pinEditText);
        backButton = (ImageView) findViewById(R.id.back);

        // This scales from a 1080x1920 reference: the 70x70 back button is 46x46 px on a 720x1280
        // screen.
        RelativeLayout.LayoutParams layoutP = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*70/1080,getResources().getDisplayMetrics().heightPixels*70/1920);
        backButton.setLayoutParams(layoutP);
        RelativeLayout.LayoutParams layoutPa = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*602/1080,getResources().getDisplayMetrics().heightPixels*162/1920);
        start.setLayoutParams(layoutPa);

        backButton.setOnClickListener(new BackClickListener());
    }
   
    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
            
        }
        

    }
    private void savePinAndOpenSetup(){
        SharedPreferences.Editor edit= PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();
        // commit() stores the PIN synchronously, before the next screen opens.
        edit.putString("PIN", pinEditText.getText().toString());
        edit.commit();



        startActivity(new Intent(StartActivity.this, PinSetupActivity.class) );
        finish();
    }

    public void onClick(View v) {
        String pin = pinEditText.getText().toString();

        switch (v.getId()) {
            case R.id.start:

              
                // Only an empty field is refused. Any other non-empty text is stored as the PIN.
                if (pin.length()==0)
                {
                    pinEditText.requestFocus();
                    pinEditText.setError("FIELD CANNOT BE EMPTY");
                }else {
                    savePinAndOpenSetup();
                }

                break;
        }

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, MainActivity is opened explicitly.
        startActivity(new Intent(StartActivity.this,MainActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
