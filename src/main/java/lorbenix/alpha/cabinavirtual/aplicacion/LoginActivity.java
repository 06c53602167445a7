/*
 * Registration step of the login flow: a tap reads the typed phone number, posts it with the
 * hashed device id to the server through CheckUserTask, and waits for the JSON answer before going
 * on. A known customer has the number kept in the shared User singleton and gets a fresh security
 * code by SMS, then LoginPinActivity opens. LoginPinActivity extends this class, reusing its
 * layout, field, progress view and sendSecurityCode while replacing what a tap does.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.CheckUserTask;
import lorbenix.alpha.cabinavirtual.asynctask.SMSTask;
import lorbenix.alpha.cabinavirtual.modelo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registration: the user types the phone number, the server checks that it belongs to a customer,
 * and a security code is sent to it by SMS before LoginPinActivity asks for it.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Protected so that LoginPinActivity can change its hint and read the code typed into it.
	 */
	protected EditText field;
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Built here for every subclass, which then only changes the hint.
		field = (EditText) findViewById(R.id.loginField);
		field.setHint(R.string.phone_hint);
		progress = findViewById(R.id.loginProgress);
		findViewById(R.id.loginButton).setOnClickListener(this);
		PreLoginActivity.addActivity(this);
	}

	public void showProgress(boolean show) {
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Surrounding spaces are dropped, so a field holding only blanks counts as empty.
		String number = field.getText().toString().trim();
		if (number.isEmpty()) {
			field.setError(getString(R.string.field_required));
			return;
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("url", getString(R.string.db_host)));
		params.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
		params.add(new BasicNameValuePair("phoneNumber", number));
		// The device id goes only as a hash; a null id is hashed as the text "null", because
		// Utils.sha1 uses String.valueOf.
		params.add(new BasicNameValuePair("imei", Utils.sha1(getPhoneDeviceId())));
		params.add(new BasicNameValuePair("pin", ""));
		params.add(new BasicNameValuePair("check-user", "1"));
		showProgress(true);
		try {
			// get() waits for the task to finish, so the answer can be read right here; a null
			// result is taken to mean no connection.
			JSONObject result = (JSONObject) new CheckUserTask(this).execute((ArrayList) params).get();
			if (result == null) {
				Toast.makeText(this, R.string.noConnection, Toast.LENGTH_LONG).show();
			} else if (result.getInt("check-user") == -1) {
				field.setError(getString(R.string.not_customer));
			} else {
				// The number goes into the shared User before sendSecurityCode, which reads it
				// back with getUserTlf.
				User user = User.getInstance();
				user.setUserTlf(number);
				sendSecurityCode(user);
				startActivity(new Intent(this, LoginPinActivity.class));
			}
		} catch (Exception e) {
			// A JSON or task failure only prints its trace and leaves the user on this screen.
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a new random 4-digit code in the user and sends it by SMS to the user's number.
	 */
	protected void sendSecurityCode(User user) {
		// nextInt(10000) gives 0 to 9999, and "%04d" pads it to four digits, so 42 becomes "0042";
		// Locale.ROOT keeps the digits ASCII whatever the default locale.
		String code = String.format(Locale.ROOT, "%04d", new Random().nextInt(10000));
		user.setSecurityPin(code);
		new SMSTask(this).execute(code, user.getUserTlf());
	}

	protected String getPhoneDeviceId() {
		// Reads the telephony service's device id, which the callers pass to Utils.sha1.
		return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
}
