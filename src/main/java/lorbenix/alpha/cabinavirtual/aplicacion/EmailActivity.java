package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Hands an e-mail to the shop's support address to the system's mail app.
 */
public class EmailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_mail)));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		startActivity(emailIntent);
		finish();
	}
}
