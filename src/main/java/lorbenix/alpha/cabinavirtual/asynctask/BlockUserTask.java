/*
 * Posts form parameters to a URL taken from the parameter list and, on the login PIN screen,
 * closes the activity when the server reports the user as blocked. doInBackground builds the
 * request and parses the reply into a JSONObject, returning null on any failure. onPostExecute
 * hides the progress indicator. When "blocked-result" equals 1, it tags the activity's intent with
 * the action CABINA_VIRTUAL_BLOCKED_USER before finishing the activity.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import lorbenix.alpha.cabinavirtual.aplicacion.LoginPinActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUserTask  extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {

	private Activity activity;
	public BlockUserTask (Activity activity){
		this.activity = activity;
	}
	
	@Override
	protected JSONObject doInBackground(ArrayList<NameValuePair>... args) {

		List<NameValuePair> listParams = args[0];
		JSONObject json = null;
		
		try {

			HttpClient httpclient = new DefaultHttpClient();
			String URL = listParams.get(0).getValue();
			HttpPost httppost = new HttpPost(URL);
			// The first pair carries only the URL. It is removed from the caller's list before
			// encoding, so the list passed in is changed and the remaining pairs become the form
			// body.
			listParams.remove(0);
			httppost.setEntity(new UrlEncodedFormEntity(listParams));
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			HttpResponse response = httpclient.execute(httppost);
			String jsonResult = EntityUtils.toString(response.getEntity());
			json = new JSONObject(jsonResult);
	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (this.activity.getClass().getName().equals("lorbenix.alpha.cabinavirtual.aplicacion.LoginPinActivity")){
			((LoginPinActivity)this.activity).showProgress(false);
			// blocked-result igual a 1: el usuario se ha bloqueado
			try {
				if (result != null && result.getInt("blocked-result") == 1){
					activity.getIntent().setAction("CABINA_VIRTUAL_BLOCKED_USER");
					activity.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}


}
