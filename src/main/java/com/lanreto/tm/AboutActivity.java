/*
 * Shows the about layout; its back button only finishes the activity, which returns to the screen
 * that started it.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
