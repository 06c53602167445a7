/*
 * Sends a form POST to check a user and, on the login screen, hides the progress indicator when
 * the reply arrives. doInBackground takes the URL from the first pair, removes that pair from the
 * caller's list and sends the rest as the form body. It then logs the raw reply under CHECK_USER
 * and parses it; any failure leaves the result null.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import lorbenix.alpha.cabinavirtual.aplicacion.LoginActivity;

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
import org.json.JSONObject;

public class CheckUserTask extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {
	private Activity activity; 
	public CheckUserTask (Activity activity){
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
			listParams.remove(0);
			httppost.setEntity(new UrlEncodedFormEntity(listParams));
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			HttpResponse response = httpclient.execute(httppost);
			String jsonResult = EntityUtils.toString(response.getEntity());
			Log.i("CHECK_USER", jsonResult);
			json = new JSONObject(jsonResult);
	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result){
		// The parsed reply is not read here. The class-name check limits the cast to
		// LoginActivity, so the task has no visible effect on any other host.
		if (this.activity.getClass().getName().equals("lorbenix.alpha.cabinavirtual.aplicacion.LoginActivity")){
			((LoginActivity)this.activity).showProgress(false);
		} 
	}

}
