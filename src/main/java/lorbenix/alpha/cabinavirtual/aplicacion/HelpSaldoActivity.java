package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Help page on the balance. The other help pages extend it and only name their own text.
 */
public class HelpSaldoActivity extends Activity {

	protected int helpText() {
		return R.string.help_balance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		((TextView) findViewById(R.id.messageText)).setText(helpText());
		findViewById(R.id.messageButton).setVisibility(View.GONE);
		PreLoginActivity.addActivity(this);
	}
}
