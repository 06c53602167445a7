/*
 * Base class for tasks that POST form parameters and hand the parsed JSON reply to a subclass's
 * onPostExecute. doInBackground joins the first two pairs into the URL, removes them from the
 * caller's list, encodes the rest as the form body and parses the reply. If the activity given to
 * the constructor is a DialerPadActivity, that activity also receives the object through
 * setJsonObject. Failures before parsing leave the result null.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;

import java.io.IOException;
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

/**
 * Clase padre de la mayoria de las tareas.
 */
public abstract class SuperAsyncTask extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {

	/**
	 * Only the one-argument constructor sets this field; subclasses that use the no-argument
	 * constructor leave it null.
	 */
	private Activity activity;
	
	/**
	 * Constructor con un solo argumento que contiene la actividad llamante
	 * @param activity
	 */
	protected SuperAsyncTask(Activity activity) {
		super();
		this.activity = activity;
	}

	protected SuperAsyncTask() {
		super();
	}

	
	@Override
	protected JSONObject doInBackground(ArrayList<NameValuePair>... args) {

		ArrayList<NameValuePair> listParams = args[0];

		HttpClient httpclient = new DefaultHttpClient();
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
			
			// setJsonObject runs on the background thread, before onPostExecute. With a null
			// activity this line throws, the Throwable catch absorbs the error, and the already
			// parsed reply is still returned.
			if (this.activity.getClass().getName().equals("lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity"))
				((DialerPadActivity)activity).setJsonObject(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException jse){
			jse.printStackTrace();
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Throwable t) {
			// actividad nula: se devuelve lo obtenido hasta ahora
		}
		return json;
	
	}
	
	@Override
	protected abstract void onPostExecute(JSONObject result);
	
}
