/*
 * Sends a PIN by SMS through an HTTP service whose URL, credentials, sender and message text come
 * from string resources. doInBackground takes the PIN and the user's number. It builds a JSON body
 * holding an authentication object and a messages array with one message to one recipient. It then
 * posts the body and reads the reply only to consume it. The task returns null, so the result
 * tells callers nothing about success.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import lorbenix.alpha.cabinavirtual.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSTask extends AsyncTask<String, Void, JSONObject>{
	
	private Activity activity;

	public SMSTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		
		String pin = params [0];
		String userNumber = params [1];
		// A number without the 34 prefix gets it added, so "123456789" becomes "34123456789"; a
		// number already starting with 34 is sent unchanged.
		if (!userNumber.startsWith("34"))
			userNumber = "34".concat(userNumber);
		
		HttpClient httpclient = new DefaultHttpClient();
		String URL = activity.getString(R.string.SMSUrl);
		HttpPost httppost = new HttpPost (URL);
		httppost.setHeader("Content-Type", "application/json");

		JSONObject json = new JSONObject();
		try {
			JSONObject autentication = new JSONObject();
			autentication.put("username", activity.getString(R.string.SMSUser));
			autentication.put("password", activity.getString(R.string.SMSPswd));
			json.put("authentication", autentication);
			
			JSONObject sms = new JSONObject();
			sms.put("sender", activity.getString(R.string.SMSSender));
			// The PIN is appended directly to the resource text, with no separator added here.
			String textMessage = activity.getString(R.string.SMSText)+pin;
			sms.put("text", textMessage);
			JSONArray to = new JSONArray();
			JSONObject recipients = new JSONObject();
			recipients.put("gsm", userNumber);
			to.put(0,recipients);
			sms.put("recipients", to);
			
			JSONArray messages = new JSONArray();
			messages.put(0,sms);
			json.put("messages", messages);
			
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			httppost.setEntity(se);
			
			HttpResponse response = httpclient.execute(httppost);
			EntityUtils.toString(response.getEntity());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
