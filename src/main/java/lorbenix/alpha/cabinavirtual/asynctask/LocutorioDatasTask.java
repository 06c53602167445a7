/*
 * Background HTTP form post: the first map given has its "url" entry taken out as the target, and
 * every remaining pair is sent URL-encoded in UTF-8. The body of the reply comes back as text to
 * the task's result, and null stands for any failure while building or sending.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts the map's pairs as a form to the map's "url" and returns the response body as text, or
 * null when the request fails.
 */
public class LocutorioDatasTask extends AsyncTask<HashMap<String, String>, Void, String> {

	private Activity activity;

	public LocutorioDatasTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(HashMap<String, String>... args) {
		// Copied so that removing "url" leaves the caller's map unchanged; only the first map
		// passed is used.
		HashMap<String, String> params = new HashMap<String, String>(args[0]);
		String url = params.remove("url");
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		// HashMap order is unspecified, so the form fields may go out in any order.
		for (Map.Entry<String, String> param : params.entrySet()) {
			listParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
