package com.fenrovia.mymap;

import android.app.Activity;
import android.os.Bundle;

/**
 * The main screen: its layout holds the container that MapFragment goes into.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
