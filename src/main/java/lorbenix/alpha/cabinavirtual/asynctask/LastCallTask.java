/*
 * Sends a form POST built the same way as in SuperAsyncTask, but without the DialerPadActivity
 * hand-off, and does nothing with the reply. The constructor keeps the activity in a static field
 * exposed by getStaticActivity. Callers can use it to reach the activity that most recently
 * created one of these tasks.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LastCallTask extends SuperAsyncTask {

	private Activity activity;
	private static Activity staticActivity;
	
	public LastCallTask (Activity activity){
		this.activity = activity;
		staticActivity = activity;
	}
	public static Activity getStaticActivity() {
		return staticActivity;
	}

	@Override
	protected JSONObject doInBackground(ArrayList<NameValuePair>... args) {
		ArrayList<NameValuePair> listParams = args[0];
		
		HttpClient httpclient = new DefaultHttpClient();
		// The first two pairs are joined into the URL and both are removed from the caller's list,
		// which must hold at least two pairs. Removing index 0 twice drops the second pair too,
		// because it shifts down after the first removal.
		String URL = listParams.get(0).getValue()+listParams.get(1).getValue();
		listParams.remove(0);
		listParams.remove(0);
		HttpPost httppost = new HttpPost(URL);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		JSONObject json = null;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(listParams));
			HttpResponse response = httpclient.execute(httppost);
			String jsonResult = EntityUtils.toString(response.getEntity());
			json = new JSONObject(jsonResult);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException jse){
			jse.printStackTrace();
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (Throwable t) {
			// cualquier otro error se ignora y se devuelve lo obtenido
		}

		return json;
	}
	@Override
	protected void onPostExecute(JSONObject result){
	}

}
