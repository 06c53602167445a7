/*
 * Hands the first string parameter to GestorLlamadas.agregarLlamada on a background thread. It
 * then notifies the call-log adapter of RegistroActivity, which the host is cast to, so the list
 * redraws.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import lorbenix.alpha.cabinavirtual.aplicacion.RegistroActivity;
import lorbenix.alpha.cabinavirtual.modelo.GestorLlamadas;

public class ClearTask extends AsyncTask<String, Void, Integer>{

	private Activity activity;
	
	public ClearTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {

		String toInsert = params[0];
		
		GestorLlamadas.getGestor(activity).agregarLlamada(toInsert);
		
		return 1;
	}
	
	@Override
	protected void onPostExecute (Integer result){
		((RegistroActivity)activity).getRegistroCursorAdapter().notifyDataSetChanged();
	}
	
}
