/*
 * Records the dates of calls hidden from the call log in llamadasTable and reports whether a given
 * date is hidden. getGestor keeps a single instance built from the first context, and its
 * constructor opens a writable connection. Both agregarLlamada and isDeleted reopen the connection
 * if it was closed and close it again when done, so each call opens a fresh connection.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import lorbenix.alpha.cabinavirtual.database.DBAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que sirve como proxy para el modelo, gestiona la
 * BDD SqLite que utilizara para almacenar el registro de llamadas
 */
public class GestorLlamadas {

	private List<Llamada> llamadas = new ArrayList<Llamada>();
	private static GestorLlamadas ourInstance;
	private Context context;
	private DBAdapter mDbAdapter;
	private SQLiteDatabase mSqLiteDatabase;


	/**
	 * This constructor opens a writable connection
	 * to the SQLite database
	 * @param context
	 */
	private GestorLlamadas(Context context){
		this.context = context;
		mDbAdapter = new DBAdapter(this.context);
		// The connection is opened once here but closed after every call below, hence the isOpen
		// checks there.
		mSqLiteDatabase = mDbAdapter.getDbHelper().getWritableDatabase();
	}

	public static GestorLlamadas getGestor(Context context) {

		if(ourInstance == null){
			ourInstance = new GestorLlamadas(context);
		}

		return ourInstance;	
	}

	public void borrarLlamada(Contacto contacto){
		
	}


	public void agregarLlamada(String fecha){

		ContentValues valuesToInsert = new ContentValues();
		valuesToInsert.put(DBAdapter.Columns.FECHA_COL, fecha);

		// An earlier call closed the connection, so it is reopened before use.
		if(!mSqLiteDatabase.isOpen()){
			mSqLiteDatabase = mDbAdapter.getDbHelper().getWritableDatabase();
		}

		try{
			// insertOrThrow turns a failed insert into an exception, which is logged; the
			// connection is closed either way.
			mSqLiteDatabase.insertOrThrow(DBAdapter.TB_LLAMADAS_OCULTAS, null, valuesToInsert);
		}catch (SQLiteException exception){

			Log.e("ERROR SQLITE","No se pudo insertar el valor:" + exception.getMessage());
		}

		mSqLiteDatabase.close();
	}

	public boolean isDeleted(String fecha){

		if(!mSqLiteDatabase.isOpen()){
			mSqLiteDatabase = mDbAdapter.getDbHelper().getWritableDatabase();
		}

		// The date is bound as a parameter to LIKE, so % and _ inside it act as wildcards; a value
		// without them matches only equal strings, ignoring ASCII case.
		Cursor mCount= mSqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + DBAdapter.TB_LLAMADAS_OCULTAS
				+ " WHERE " + DBAdapter.Columns.FECHA_COL + " LIKE ?", new String[]{fecha});
		// COUNT(*) always yields exactly one row, so moving to it succeeds even when nothing
		// matches, and the count is then 0.
		mCount.moveToFirst();

		int count= mCount.getInt(0);

		mCount.close();
		mSqLiteDatabase.close();

		return count > 0;
	}

	/**
	 * Borra el registro de llamadas
	 */
	public void borrarRegistro(){
		llamadas.clear();
	}
}
