/*
 * Shows the fiscal details for the CLID passed in the intent. onCreate sets the layout and finds
 * the three text views. When online, it runs LocutorioDatasTask with the url_datos_locutorios
 * address and the CLID and waits for its string result. The result is unwrapped into a JSONObject,
 * and when its "codigo" is "0" its values fill the three views; offline, a toast is shown instead.
 * Any failure along the way leaves the views as the layout set them.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.LocutorioDatasTask;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyrightActivity extends ActionBarActivity{

    private TextView fiscalName;
    private TextView CIF;
    private TextView address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // null when the extra is missing; it is put into the request map as is.
        String CLID = getIntent().getStringExtra("CLID");
        setContentView(R.layout.activity_copyright);
        // Must follow setContentView, since findViewById looks in that layout.
        initViews();
        if(Utils.isOnline(this)) {

            HashMap<String, String> mapParams = new HashMap<String, String>();
            mapParams.put("url", getString(R.string.url_datos_locutorios));
            mapParams.put("clid", CLID);
            String result = null;
            LocutorioDatasTask locutorioDatasTask = new LocutorioDatasTask(this);
            try {
                // get() blocks the UI thread until the task finishes, with null when the request
                // fails. Stripping backslashes and the outer characters turns
                // "{\"codigo\":\"0\"}" into {"codigo":"0"}.
                result = locutorioDatasTask.execute(mapParams).get();
                if (result != null) {
                    result = result.replace("\\", "");
                    result = result.substring(1, result.length() - 1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Each step checks for null, so a failed request or an unparsable string skips the
            // filling below.
            JSONObject locutorioObj = null;
            try {
                if (result != null) {
                    locutorioObj = new JSONObject(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A missing key throws JSONException, caught below; values set before it stay, so
                // a response lacking direccion_fiscal still fills the first two views.
                if(null != locutorioObj && locutorioObj.getString("codigo").equals("0")) {
                    getFiscalName().setText(locutorioObj.getString("nombre_fiscal"));
                    getCIF().setText(locutorioObj.getString("telefono"));
                    getAddress().setText(locutorioObj.getString("direccion_fiscal"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            Toast.makeText(this, getString(R.string.noNetWorkMessage), Toast.LENGTH_LONG).show();
        }


        // Registered on both the online and the offline path.
        PreLoginActivity.addActivity(this);
    }

    private void initViews() {

        fiscalName = (TextView) findViewById(R.id.fiscalNameField);
        CIF = (TextView) findViewById(R.id.cifField);
        address = (TextView) findViewById(R.id.addressField);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so the menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_copyright) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by onCreate to fill the views; null before initViews.
     */
    public TextView getFiscalName() {
        return fiscalName;
    }

    public TextView getCIF() {
        return CIF;
    }

    public TextView getAddress() {
        return address;
    }
}
