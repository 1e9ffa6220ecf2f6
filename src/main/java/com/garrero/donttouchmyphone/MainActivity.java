package com.garrero.donttouchmyphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void onClick(View v) {
        // Finishes as StartActivity does when it hands on, so back doesn't stack copies of this.
        startActivity(new Intent(MainActivity.this, StartActivity.class));
        finish();
    }
}
