package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;

import java.util.Locale;

/**
 * Language choice, saved as "Language" in the "CommonPrefs" preferences that
 * PreLoginActivity.loadLocale reads at start, and applied at once. It also opens the shop's data.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.spanishButton).setOnClickListener(this);
		findViewById(R.id.englishButton).setOnClickListener(this);
		findViewById(R.id.copyrightButton).setOnClickListener(this);
		PreLoginActivity.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// Any other view id falls through and does nothing.
		switch (v.getId()) {
			case R.id.spanishButton:
				saveLocale("es");
				break;
			case R.id.englishButton:
				saveLocale("en");
				break;
			case R.id.copyrightButton:
				Intent copyrightIntent = new Intent(this, CopyrightActivity.class);
				// Reads the stored user each time the button is tapped, so the CLID is the one
				// currently saved.
				copyrightIntent.putExtra("CLID", GestorUser.getInstance(this).getUser().getClid());
				startActivity(copyrightIntent);
				break;
		}
	}

	private void saveLocale(String lang) {
		// MODE_PRIVATE keeps the preferences to this app.
		SharedPreferences.Editor editor = getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit();
		editor.putString("Language", lang);
		// commit writes synchronously, so the choice is on disk before recreate rebuilds the
		// screen.
		editor.commit();
		// Applied as PreLoginActivity.changeLang does, then the screen is built again in it.
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		// A fresh Configuration carrying only the locale is passed to updateConfiguration.
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		// Without this the screen keeps the strings it already loaded until it is rebuilt.
		recreate();
	}
}
