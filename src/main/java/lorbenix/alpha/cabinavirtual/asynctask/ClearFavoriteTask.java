/*
 * Deletes every row of the table whose name is passed as the first parameter, then asks the
 * favourites adapter to redraw. A null where clause makes SQLiteDatabase.delete remove all rows,
 * and onPostExecute requires the host to be a FavoriteActivity.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import lorbenix.alpha.cabinavirtual.aplicacion.FavoriteActivity;
import lorbenix.alpha.cabinavirtual.database.DBAdapter;

public class ClearFavoriteTask extends AsyncTask<String, Void, Integer>{
	
	private Activity activity;
	
	public ClearFavoriteTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		DBAdapter dba = new DBAdapter(activity);
		SQLiteDatabase db = dba.getDbHelper().getWritableDatabase();
		db.delete(params[0], null, null);
		dba.close();
		
		return 1;
	}
	
	@Override
	protected void onPostExecute (Integer result){
		((FavoriteActivity)activity).getFavoriteAdapter().notifyDataSetChanged();
	}

}
