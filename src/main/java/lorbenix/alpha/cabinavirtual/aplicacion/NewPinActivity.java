package lorbenix.alpha.cabinavirtual.aplicacion;

import android.os.Bundle;

import lorbenix.alpha.cabinavirtual.modelo.User;

/**
 * The same customer on a new phone: a new security code goes by SMS to the number in the extras,
 * and it is checked as LoginPinActivity does, which also records this device on the server.
 */
public class NewPinActivity extends LoginPinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		User user = User.getInstance();
		user.setUserTlf(getIntent().getStringExtra("phoneNumber"));
		sendSecurityCode(user);
	}
}
