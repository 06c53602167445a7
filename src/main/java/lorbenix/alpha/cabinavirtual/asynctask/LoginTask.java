/*
 * Runs the shared POST request for the login and, once it finishes, hides the progress indicator
 * of the host, which must be a LoginActivity.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;

import lorbenix.alpha.cabinavirtual.aplicacion.LoginActivity;

import org.json.JSONObject;

public class LoginTask extends SuperAsyncTask {

	private Activity activity;
	
	public LoginTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		
		
	}

	@Override
	protected void onPostExecute(JSONObject result) {
			((LoginActivity)activity).showProgress(false);
			
	}
}
