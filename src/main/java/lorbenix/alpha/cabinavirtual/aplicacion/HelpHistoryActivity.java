package lorbenix.alpha.cabinavirtual.aplicacion;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Help page on recent calls.
 */
public class HelpHistoryActivity extends HelpSaldoActivity {

	@Override
	protected int helpText() {
		return R.string.help_history;
	}
}
