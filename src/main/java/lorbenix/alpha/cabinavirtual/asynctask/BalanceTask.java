/*
 * Shows the account balance returned by the shared POST request of SuperAsyncTask on the dialer
 * screen. When the host is DialerPadActivity and the reply has a "saldo" value, onPostExecute
 * formats it, stores the number through setSaldoF and writes a labelled euro string into the
 * dialer. With a null reply it starts DialerPadActivity again instead.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTask extends SuperAsyncTask{
	private Activity activity;
	
	public BalanceTask(Activity activity){
		super();
		this.activity = activity;
	}

	@Override
	protected void onPostExecute(JSONObject result){
		try {
			if (this.activity.getClass().getName().equals("lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity")){
					String saldo = (result != null) ? result.getString("saldo") : null;
					if (saldo != null && result != null){
						DecimalFormat df = new DecimalFormat("#0.00");
						// The pattern #0.00 keeps two decimals, so "12.5" becomes "12.50".
						String saldoF = df.format(Float.parseFloat(saldo));
						DialerPadActivity.setSaldoF(Float.parseFloat(saldo));
						saldoF = activity.getString(R.string.initial_balance) + " "+saldoF+" €";
						((DialerPadActivity) activity).setBalance(saldoF);
						((DialerPadActivity) activity).setMDigits(((DialerPadActivity) activity).getBalance());
					}
					else{
						Intent intent = new Intent(activity, DialerPadActivity.class);
						activity.startActivity(intent);
					}
			}
			else if (this.activity.getClass().getName().equals("lorbenix.alpha.cabinavirtual.aplicacion.LoginPinActivity")){
			}
			
		} catch (JSONException jse) {
			Log.i("response obt. saldo. = ", jse.getMessage());
		}

	}

}
