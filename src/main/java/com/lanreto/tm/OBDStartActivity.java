package com.lanreto.tm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Splash screen that shows for 2.5 seconds and then opens the main screen.
 */
public class OBDStartActivity extends Activity {
	
	
	
/** Called when the activity is first created. */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.obd_start_activity);
        
        // The wait runs on a worker thread so the splash layout can draw; finish() takes it off
        // the back stack.
        new Thread(){

			@Override
			public void run() {
				try {
					sleep(2500);
					// Left with the back key during the wait: the main screen is not opened.
					if (isFinishing()) return;
			    	Intent intent= new Intent(OBDStartActivity.this, OBDScanMainActivity.class);
			        startActivity(intent);
			        finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        	
        }.start();
    }
}
