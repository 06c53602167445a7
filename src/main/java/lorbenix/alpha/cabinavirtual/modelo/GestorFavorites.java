/*
 * Reads the favourites table into a list of Contacto sorted by name. getInstance returns one
 * shared instance built from the first context it receives, though the public constructor also
 * allows separate ones. Each getFavorites call opens its own adapter and connection and closes
 * both before returning.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import lorbenix.alpha.cabinavirtual.database.DBAdapter;

import java.util.ArrayList;
import java.util.List;

public class GestorFavorites {

	private List<Contacto> favoritos;
	private static GestorFavorites ourInstance;
	private Context context;
	private DBAdapter mDbAdapter;
	private SQLiteDatabase mSqLiteDatabase;


	public GestorFavorites(Context context) {
		this.context = context;
		favoritos = new ArrayList<Contacto>();
	}

	public static GestorFavorites getInstance(Context context) {

		if(ourInstance == null){
			ourInstance =  new GestorFavorites(context);
		}

		return ourInstance;
	}


	public void addFavorite(Contacto c){


	}

	/**
	 * Return the favorites List
	 * @return The List with the favorites contacts
	 */
	public ArrayList<Contacto> getFavorites(){

		ArrayList<Contacto> favoritos = new ArrayList<>();

		mDbAdapter = new DBAdapter(context);
		mSqLiteDatabase = mDbAdapter.getDbHelper().getReadableDatabase();

		// The orderBy argument sorts rows by the nombre column in ascending order.
		Cursor cursor = mSqLiteDatabase.query(DBAdapter.TB_FAVORITOS, null, null, null, null, null, DBAdapter.Columns.NOMBRE_COL, null);

		// A new cursor starts before the first row, so this loop visits every row; an empty table
		// gives an empty list.
		while (cursor.moveToNext()){

			String name = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.NOMBRE_COL));
			String num = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.NUM_COL));
			String stringPicURI = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.PHOTO_URI_COL));
			Uri picUri = Uri.parse(stringPicURI);

			// numeroTlf is NOT NULL in the table, so the constructor gets a number; a null name
			// becomes that number.
			favoritos.add(new Contacto(name,num,picUri));
		}

		cursor.close();
		mSqLiteDatabase.close();
		mDbAdapter.close();

		return favoritos;
	}

	public void clearFavorites(){
		
	}
}
