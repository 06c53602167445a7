package lorbenix.alpha.cabinavirtual.aplicacion;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Help page on a new phone or PIN.
 */
public class HelpPinActivity extends HelpSaldoActivity {

	@Override
	protected int helpText() {
		return R.string.help_pin;
	}
}
