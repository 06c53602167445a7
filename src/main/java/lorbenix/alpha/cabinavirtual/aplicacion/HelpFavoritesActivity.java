/*
 * Help page whose only difference from the balance help is the favourites text it shows.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import lorbenix.alpha.cabinavirtual.R;

/**
 * Help page on favourites.
 */
public class HelpFavoritesActivity extends HelpSaldoActivity {

	@Override
	protected int helpText() {
		return R.string.help_favorites;
	}
}
