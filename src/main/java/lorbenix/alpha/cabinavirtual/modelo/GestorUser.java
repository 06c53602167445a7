/*
 * Stores the app's user record in userTable and reads it back as a User. getInstance keeps one
 * GestorUser built from the first context passed to it. addUser and getUser each open a fresh
 * DBAdapter and connection and close both before returning. addUser marks every stored user as
 * active. getUser passes the first stored row to User.getInstance, or calls User.getInstance()
 * with no arguments when the table is empty.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import lorbenix.alpha.cabinavirtual.database.DBAdapter;

public class GestorUser {

    private static GestorUser singleInstance;
    /**
     * Only the context from the first getInstance call is kept; later contexts are ignored.
     */
    private Context context;

    private DBAdapter mDbAdapter;
    private SQLiteDatabase mSqLiteDatabase;

    /**
     * Column names of userTable, listed in a different order than the create statement.
     */
    public String[] fromColumns = {
        DBAdapter.Columns.USER_TLF, DBAdapter.Columns.USER_CLID, DBAdapter.Columns.API_KEY, DBAdapter.Columns.PIN,
        DBAdapter.Columns.IS_ACTIVE, DBAdapter.Columns.SIM_SERIAL
    };

    private GestorUser(Context context) {
        this.context = context;
    }

    public static GestorUser getInstance(Context context){

        if (singleInstance == null){
            singleInstance = new GestorUser(context);
        }

        return  singleInstance;
    }


    /**
     * Add the user to the SQLite DB
     * @param user
     * @return true if the user was inserted, false otherwise
     */
    public boolean addUser(User user){

        ContentValues valuesToInsert = new ContentValues();
        // Stays true unless the insert throws.
        boolean response = true;

        // A new adapter and connection on every call. Both are closed whether the insert succeeds
        // or fails.
        mDbAdapter = new DBAdapter(context);
        mSqLiteDatabase = mDbAdapter.getDbHelper().getWritableDatabase();

        valuesToInsert.put(DBAdapter.Columns.USER_TLF, user.getUserTlf());
        valuesToInsert.put(DBAdapter.Columns.USER_CLID, user.getUserTlf());

        valuesToInsert.put(DBAdapter.Columns.API_KEY, user.getApiKey());
        valuesToInsert.put(DBAdapter.Columns.PIN, user.getPin());
        valuesToInsert.put(DBAdapter.Columns.SIM_SERIAL, user.getSimSerial());
        // Every user written here is stored as active, whatever the User object holds.
        valuesToInsert.put(DBAdapter.Columns.IS_ACTIVE,1);

        try{
                // A user_tlf that is already stored breaks the primary key, which throws a
                // constraint exception (a SQLiteException), so the method returns false.
                mSqLiteDatabase.insertOrThrow(DBAdapter.TB_USER, null, valuesToInsert);
                mSqLiteDatabase.close();
                mDbAdapter.close();

        }catch (SQLiteException exception){

            Log.e("ERROR SQLITE","No se pudo insertar el valor");
            Log.e("ERROR INSERT USER", exception.getMessage());

            // Checks isOpen before closing the connection on the failure path; the adapter is
            // closed in every case.
            if(mSqLiteDatabase.isOpen()){
                mSqLiteDatabase.close();
            }
            mDbAdapter.close();
            response = false;
        }

        return response;
    }

    /**
     * Return the user stored in the DB,
     * or the default user instance if there is none
     * @return
     */
    public User getUser(){

        // Opens the adapter with the application context rather than the stored one.
        Context mContext = context.getApplicationContext();
        DBAdapter mDbAdapter = new DBAdapter(mContext);
        SQLiteDatabase mDbSqLiteDatabase = mDbAdapter.getDbHelper().getReadableDatabase();

        Cursor cursor = mDbSqLiteDatabase.query(DBAdapter.TB_USER, null, null, null, null, null, null);
        User user;

        // A fresh cursor is before its first row; moveToFirst fails only when the table is empty,
        // which leads to the else branch. Only the first row is read, and the query sets no order.
        if(cursor.isBeforeFirst() && cursor.moveToFirst()) {

            String userTlf = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.USER_TLF));
            String userClid = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.USER_CLID));
            String apiKey = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.API_KEY));
            String pin = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.PIN));
            // The TINYINT is read as text, so a stored 1 reads as "1" and gives true, while 0
            // gives false.
            Boolean isActive = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.IS_ACTIVE)).equals("1");
            String simSerial = cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.SIM_SERIAL));

            // All values are copied out above because a closed cursor can no longer be read.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            mDbSqLiteDatabase.close();
            mDbAdapter.close();

            user = User.getInstance(userTlf, userClid, apiKey, pin, null, simSerial, isActive);

            return user;

        }else {

            if (!cursor.isClosed()) {
                cursor.close();
            }
            mDbSqLiteDatabase.close();
            mDbAdapter.close();

            user = User.getInstance();

            return user;
        }
    }


}
