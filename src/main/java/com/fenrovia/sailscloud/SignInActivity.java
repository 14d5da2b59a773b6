package com.fenrovia.sailscloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovia.mymap.R;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * The cloud sign-in screen. The credentials are checked with the cloud off
 * the UI thread; once accepted they are saved in the "signin" preferences and
 * the screen closes with RESULT_OK. A refused login shows the server's reason.
 */
public class SignInActivity extends Activity implements View.OnClickListener, Handler.Callback {
	EditText usernameText;
	EditText passwordText;
	TextView messageText;
	Button signInButton;
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch the views.
	 */
	final Handler handler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		usernameText = (EditText) findViewById(R.id.username);
		passwordText = (EditText) findViewById(R.id.password);
		messageText = (TextView) findViewById(R.id.signinMessage);
		signInButton = (Button) findViewById(R.id.signin);

		// Mode 0 is MODE_PRIVATE; with nothing saved, both fields start empty.
		SharedPreferences prefs = getSharedPreferences("signin", 0);
		usernameText.setText(prefs.getString("username", ""));
		passwordText.setText(prefs.getString("password", ""));

		signInButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The button stays off until the answer arrives, so one login runs at a time.
		signInButton.setEnabled(false);
		messageText.setText(R.string.processing);
		// The field texts are read here on the UI thread; the task gets plain strings only.
		new Thread(new SignInTask(handler, usernameText.getText().toString(),
				passwordText.getText().toString())).start();
	}

	/**
	 * Receives the name/value pairs of MapClient.login on the UI thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Enabled again for every answer, so a refused login can be retried.
		signInButton.setEnabled(true);
		String success = null;
		String response = null;

		// msg.obj must be the list MapClient.login returned; other names are ignored, and a
		// repeated name keeps its last value.
		for (Object pair : (List) msg.obj) {
			if (((NameValuePair) pair).getName().equals("success")) {
				success = ((NameValuePair) pair).getValue();
			} else if (((NameValuePair) pair).getName().equals("response")) {
				response = ((NameValuePair) pair).getValue();
			}
		}

		// Only the exact text "true" counts; a missing or other value falls through to the
		// messages.
		if ("true".equals(success)) {
			// commit writes before the screen finishes, so whoever reads "signin" next sees the
			// new values.
			getSharedPreferences("signin", 0).edit()
					.putString("username", usernameText.getText().toString())
					.putString("password", passwordText.getText().toString())
					.commit();
			setResult(RESULT_OK);
			finish();
		} else if (response == null) {
			// No answer came back at all.
			messageText.setText(R.string.dg_internet_no_network);
		} else {
			messageText.setText(serverMessage(response));
		}
		return true;
	}

	/**
	 * A refusal carries its reason as the JSON field "message"; any other body is shown as it is.
	 */
	static String serverMessage(String response) {
		try {
			// For example {"message":"Wrong password"} shows Wrong password; a JSON object without
			// "message" shows the whole body.
			return new JSONObject(response).optString("message", response);
		} catch (Exception e) {
			// Bodies that are not a JSON object, plain text among them, end up here.
			return response;
		}
	}
}
