/*
 * Welcome screen reusing the generic message layout, with its button relabelled to start
 * registration.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;

/**
 * First-run screen: what the app does, and a button on to the registration.
 */
public class WelcomExplainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same layout as the help pages, but here the button is kept and given a purpose.
		setContentView(R.layout.activity_message);
		((TextView) findViewById(R.id.messageText)).setText(R.string.welcome_explain);
		Button start = (Button) findViewById(R.id.messageButton);
		start.setText(R.string.start_button);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The welcome screen is not finished, so Back from LoginActivity returns here.
				startActivity(new Intent(WelcomExplainActivity.this, LoginActivity.class));
			}
		});
		PreLoginActivity.addActivity(this);
	}
}
