package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Says there is no network. Once it is back, the retry button goes on to DialerPadActivity when a
 * call ended offline (CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK), or to the start again.
 */
public class NoNetworkActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		((TextView) findViewById(R.id.messageText)).setText(R.string.noNetWorkMessage);
		Button retry = (Button) findViewById(R.id.messageButton);
		retry.setText(R.string.retry);
		retry.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!Utils.isOnline(this)) {
			Toast.makeText(this, R.string.noNetWorkMessage, Toast.LENGTH_LONG).show();
			return;
		}
		Intent next;
		if ("CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK".equals(getIntent().getAction())) {
			next = new Intent(this, DialerPadActivity.class);
			next.setAction(getIntent().getAction());
		} else {
			next = new Intent(this, PreLoginActivity.class);
		}
		startActivity(next);
		finish();
	}
}
