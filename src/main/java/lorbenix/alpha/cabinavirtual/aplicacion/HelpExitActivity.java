package lorbenix.alpha.cabinavirtual.aplicacion;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Help page on closing the app.
 */
public class HelpExitActivity extends HelpSaldoActivity {

	@Override
	protected int helpText() {
		return R.string.help_exit;
	}
}
