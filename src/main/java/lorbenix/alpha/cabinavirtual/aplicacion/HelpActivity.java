/*
 * Help menu screen that links to one help page per topic. onCreate sets the layout, lets this
 * activity handle the clicks of six buttons, and registers itself through
 * PreLoginActivity.addActivity. onClick starts the help activity that matches the clicked view's
 * id and ignores any other id. The options menu does nothing: onCreateOptionsMenu adds no items,
 * and the settings id is consumed without any action.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import lorbenix.alpha.cabinavirtual.R;

public class HelpActivity extends ActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // This must run after setContentView. findViewById only searches the inflated layout, so
        // calling it earlier would return null and the setOnClickListener calls would throw.
        initViews();

        // Adds this screen to the activity list kept by PreLoginActivity, in the same way as the
        // other screens.
        PreLoginActivity.addActivity(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled but triggers nothing. All other items go to
            // the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews(){
        View saldoButton = findViewById(R.id.helpBalanceButton);
        saldoButton.setOnClickListener(this);

        View favoriteButton = findViewById(R.id.helpFavoriteButton);
        favoriteButton.setOnClickListener(this);

        View historyButton = findViewById(R.id.helpHistoryButton);
        historyButton.setOnClickListener(this);

        View languagesButton = findViewById(R.id.helpLanguagesButton);
        languagesButton.setOnClickListener(this);

        View exitButton = findViewById(R.id.helpExitButton);
        exitButton.setOnClickListener(this);

        // The helpNewPhone view is the one that onClick sends to HelpPinActivity.
        View newPinButton = findViewById(R.id.helpNewPhone);
        newPinButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each case starts exactly one help activity and then breaks. Note that
        // helpLanguagesButton opens HelpSettingsActivity, and ids not listed fall through with no
        // effect.
        switch (v.getId()){
            case R.id.helpBalanceButton:{
                Intent saldoIntent = new Intent(HelpActivity.this,
                        HelpSaldoActivity.class);

                startActivity(saldoIntent);
                break;
            }

            case R.id.helpFavoriteButton:{
                Intent favoritesIntent = new Intent(HelpActivity.this,
                        HelpFavoritesActivity.class);

                startActivity(favoritesIntent);
                break;
            }

            case R.id.helpLanguagesButton:{
                Intent settingsIntent = new Intent(HelpActivity.this,
                        HelpSettingsActivity.class);

                startActivity(settingsIntent);
                break;
            }

            case R.id.helpHistoryButton:{
                Intent historyIntent = new Intent(HelpActivity.this,
                        HelpHistoryActivity.class);

                startActivity(historyIntent);
                break;
            }

            case R.id.helpExitButton:{
                Intent exitIntent = new Intent(HelpActivity.this,
                        HelpExitActivity.class);

                startActivity(exitIntent);
                break;
            }

            case R.id.helpNewPhone:{
                Intent pinIntent = new Intent(HelpActivity.this,
                        HelpPinActivity.class);

                startActivity(pinIntent);
                break;
            }
        }
    }

}
