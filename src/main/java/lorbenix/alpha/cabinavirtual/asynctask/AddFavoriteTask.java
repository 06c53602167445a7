/*
 * Adds a contact to the favourites table on a background thread, unless a row with the same name
 * and number already exists, and then refreshes the favourites screen. doInBackground runs a count
 * query on a readable database. Only when it finds no match does it insert on a writable database
 * and call FavoriteActivity.addFavorite. onPostExecute then notifies the adapter and reloads the
 * list, but only when the host is a FavoriteActivity.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import lorbenix.alpha.cabinavirtual.aplicacion.FavoriteActivity;
import lorbenix.alpha.cabinavirtual.database.DBAdapter;
import lorbenix.alpha.cabinavirtual.modelo.Contacto;

public class AddFavoriteTask extends AsyncTask<Contacto, Void, Integer> {
	Activity activity;
	
	public AddFavoriteTask(Activity act){
		this.activity = act;
	}
	@Override
	protected Integer doInBackground(Contacto... params) {
		
		DBAdapter dbAdapter = new DBAdapter(activity);
		Contacto c = params[0];
		
		SQLiteDatabase db = dbAdapter.getDbHelper().getReadableDatabase();
		
		String sql = "select count(*) from favoritosTable where nombre like ? and numeroTlf like ?";
		Cursor mCount= db.rawQuery(sql, new String[]{String.valueOf(c.getNombre()), String.valueOf(c.getNumeroTelf())});
		mCount.moveToFirst();
		int count= mCount.getInt(0);
		mCount.close();
		db.close();
		
		// Any positive count skips the insert, so running the task twice with the same contact
		// adds only one row.
		boolean existeContacto = (count>0)? true: false;
		
		if (!existeContacto){
			db = dbAdapter.getDbHelper().getWritableDatabase();
			sql = "INSERT INTO favoritosTable(nombre, numeroTlf, uriPhoto) VALUES (? , ? , ?)";
			// The contact's photo URI must not be null, because toString is called on it.
			db.execSQL(sql, new Object[]{String.valueOf(c.getNombre()), String.valueOf(c.getNumeroTelf()), c.getUriPhoto().toString()});
			db.close();
			FavoriteActivity.addFavorite(c);
		}
		
		dbAdapter.close();
		return 1;
		
	}
	@Override
	protected void onPostExecute(Integer result){
		//funciona para llamadas desde FavoriteActivity.
		try{
			((FavoriteActivity)activity).getFavoriteAdapter().notifyDataSetChanged();
			((FavoriteActivity)activity).cargarLista();
		} catch(ClassCastException cce){
			
		}
	}

}
