/*
 * Fills the dynamicRateFld text view with the destination and per-minute price from the shared
 * POST reply. It passes its activity to the SuperAsyncTask constructor, so the parent's
 * DialerPadActivity hand-off can run.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicRateTask extends SuperAsyncTask{

	Activity activity;
	
	public DynamicRateTask(Activity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		TextView dynamicRateFld = (TextView) this.activity.findViewById(R.id.dynamicRateFld);
		
		try {
			// A "codigo" of "2" or a null reply clears the field, and a zero "importe" leaves it
			// unchanged. For example, destino "X" with importe "0.05" shows "X 0.05 €/min.".
			if (result != null && result.getString("codigo").equals("2")){
				dynamicRateFld.setText("");
			}
			else
				if (result != null ){
					if ((Float.parseFloat(result.getString("importe")) != 0)){
						String destination = result.getString("destino");
						String coste = result.getString("importe")+" €/min.";
						dynamicRateFld.setText(destination +" "+coste);
					}
				}
			else{
				dynamicRateFld.setText("");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}

}
