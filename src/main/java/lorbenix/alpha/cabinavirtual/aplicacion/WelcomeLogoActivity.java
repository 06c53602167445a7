package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the home-screen shortcut: it opens the start screen.
 */
public class WelcomeLogoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, PreLoginActivity.class));
		finish();
	}
}
