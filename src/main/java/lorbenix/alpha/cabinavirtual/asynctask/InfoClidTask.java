/*
 * Runs the shared POST request of SuperAsyncTask and discards its reply, since onPostExecute does
 * nothing.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;

import org.json.JSONObject;

public class InfoClidTask extends SuperAsyncTask{

	Activity activity;
	
	public InfoClidTask(Activity activity){
		this.activity = activity;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
	}

}
