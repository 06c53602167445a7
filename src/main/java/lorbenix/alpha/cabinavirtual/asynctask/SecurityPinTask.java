/*
 * Posts form parameters for the security PIN step and returns the parsed JSON reply, or null if
 * the request or the parsing fails. The URL comes from the first pair, which is removed from the
 * caller's list before the rest is encoded as the form body. The raw reply is logged only after it
 * parses. No onPostExecute is overridden, so the task itself does nothing with the result.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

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

public class SecurityPinTask extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {

	Activity activity;
	public SecurityPinTask(Activity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	protected JSONObject doInBackground(ArrayList<NameValuePair>... args) {
		
		JSONObject json = null;
		List<NameValuePair> listParams = args[0];
		
		try {
			
			HttpClient httpClient = new DefaultHttpClient();
			String URL = listParams.get(0).getValue();
			HttpPost httpPost = new HttpPost (URL);
			listParams.remove(0);
			httpPost.setEntity(new UrlEncodedFormEntity(listParams));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpResponse response = httpClient.execute(httpPost);
			String jsonResult = EntityUtils.toString(response.getEntity());
			
			json = new JSONObject (jsonResult);
			
			Log.i("response security task", jsonResult);
			
			} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return json;
	}

}
