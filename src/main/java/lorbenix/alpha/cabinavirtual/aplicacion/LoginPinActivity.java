/*
 * Second login step, reusing LoginActivity's screen with a different hint and a different tap
 * handler. The typed code is compared with the one kept in the shared User. A match asks
 * SecurityPinTask for the account pin, stores the user through GestorUser and opens
 * DialerPadActivity with pin and number. A mismatch counts towards the limit that triggers
 * BlockUserTask.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.BlockUserTask;
import lorbenix.alpha.cabinavirtual.asynctask.SecurityPinTask;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Asks for the security code sent by SMS. The right code fetches the account's pin, stores the
 * user and opens the dial pad; the third wrong code blocks the user.
 */
public class LoginPinActivity extends LoginActivity {

	/**
	 * The wrong try that triggers blocking.
	 */
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * Per instance, so it starts again at 0 whenever the activity is created anew.
	 */
	private int wrongAttempts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already set the phone hint and this click listener; only the hint is
		// swapped.
		field.setHint(R.string.code_hint);
	}

	@Override
	public void onClick(View v) {
		User user = User.getInstance();
		if (!field.getText().toString().trim().equals(user.getSecurityPin())) {
			field.setError(getString(R.string.wrong_code));
			// Equality, not >=, so the block request is sent once, on the third miss; a fourth or
			// later miss only shows the error again.
			if (++wrongAttempts == MAX_ATTEMPTS) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("url", getString(R.string.db_host)));
				params.add(new BasicNameValuePair("phoneNumber", user.getUserTlf()));
				params.add(new BasicNameValuePair("block-user", "1"));
				showProgress(true);
				new BlockUserTask(this).execute((ArrayList) params);
			}
			return;
		}
		// Only reached with the right code.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("url", getString(R.string.db_host)));
		params.add(new BasicNameValuePair("phoneNumber", user.getUserTlf()));
		params.add(new BasicNameValuePair("imei", Utils.sha1(getPhoneDeviceId())));
		params.add(new BasicNameValuePair("security-pin", "1"));
		try {
			// Waits for the answer; a reply without "pin" throws a JSONException, which the catch
			// below only prints.
			JSONObject result = (JSONObject) new SecurityPinTask(this).execute((ArrayList) params).get();
			if (result == null) {
				Toast.makeText(this, R.string.noConnection, Toast.LENGTH_LONG).show();
				return;
			}
			user.setPin(result.getString("pin"));
			// Must come before the read-back below, so that what is read is the row just stored.
			GestorUser.getInstance(this).addUser(user);
			// Read back as stored, so the user carries the clid the table gives it.
			User.setInstance(null);
			user = GestorUser.getInstance(this).getUser();
			Intent intent = new Intent(this, DialerPadActivity.class);
			intent.putExtra("pin", user.getPin());
			intent.putExtra("phoneNumber", user.getUserTlf());
			// Pin and number travel as extras taken from the stored user.
			startActivity(intent);
			// Finishing keeps Back from returning to the code screen.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
