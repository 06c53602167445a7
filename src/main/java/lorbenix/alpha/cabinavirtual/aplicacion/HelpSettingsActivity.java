package lorbenix.alpha.cabinavirtual.aplicacion;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Help page on the language setting.
 */
public class HelpSettingsActivity extends HelpSaldoActivity {

	@Override
	protected int helpText() {
		return R.string.help_settings;
	}
}
