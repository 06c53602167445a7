/*
 * Starts a call through the shared POST request and routes the result. A nonzero "codigo" shows
 * the server's "desc" in the dialer's error dialog, and zero opens AnswerCallActivity. The
 * constructor also stores the activity in a static field that getStaticActivity exposes.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.content.Intent;

import lorbenix.alpha.cabinavirtual.aplicacion.AnswerCallActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CallTask extends SuperAsyncTask{ 

	private Activity activity;
	private static Activity staticActivity;
	
	public CallTask(Activity activity){
		super();
		this.activity = activity;
		staticActivity = activity;
	}

	public static Activity getStaticActivity() {
		return staticActivity;
	}

	@Override
	protected void onPostExecute(JSONObject result){
		try {
			if ( result.getInt("codigo") != 0) {
				((DialerPadActivity)activity).callBackErrorDialog(result.getString("desc"));
			} else {
				// accion cuando la llamada se ha establecido correctamente
				Intent intent = new Intent(activity, AnswerCallActivity.class);
				activity.startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
