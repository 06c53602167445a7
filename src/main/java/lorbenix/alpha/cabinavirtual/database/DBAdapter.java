/*
 * Defines the app's SQLite schema, database cabinaVirtualDB at version 2, with three tables: dates
 * of hidden calls, favourite contacts and the user's account record. The schema is opened through
 * an inner SQLiteOpenHelper. Callers create a DBAdapter, take connections from getDbHelper() and
 * close the adapter when done. The Columns constants supply the column names that the create
 * statements and the query and insert code share. Any version change drops all three tables and
 * recreates them empty, so stored rows are lost.
 */
package lorbenix.alpha.cabinavirtual.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import lorbenix.alpha.cabinavirtual.modelo.User;

public class DBAdapter {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database file, which wipes
     * every table.
     */
    private static final int DB_VERSION = 2;
    public static final String DB_NAME = "cabinaVirtualDB";
    public static final String TB_LLAMADAS_OCULTAS = "llamadasTable";
    public static final String TB_FAVORITOS = "favoritosTable";
    public static final String TB_USER = "userTable";
    public static final String CHECK_DELETED_CALLS = "SELECT COUNT(*) FROM " + TB_LLAMADAS_OCULTAS + " WHERE fechaLlamada LIKE '" ;

    /**
     * Projection with only the call-date column of the hidden-calls table.
     */
    public static final String[] COLUMNS_REG = new String[]{
            Columns.FECHA_COL,
    };
    /**
     * Projection for the favourites table; its order matches the create statement below.
     */
    public static final String[] COLUMNS_FAV = new String[]{
            Columns.ID,
            Columns.NOMBRE_COL,
            Columns.NUM_COL,
            Columns.PHOTO_URI_COL
    };
    /**
     * Projection for the user table, covering every column it has.
     */
    public static final String[] COLUMNS_USER = new String[]{
            Columns.USER_TLF,
            Columns.USER_CLID,
            Columns.API_KEY,
            Columns.PIN,
            Columns.SIM_SERIAL,
            Columns.IS_ACTIVE
    };
    /**
     * Dates are stored as text and matched with LIKE by GestorLlamadas.isDeleted.
     */
    private static final String CR_TABLE_LLAMADAS_OCULTAS = "CREATE TABLE " + TB_LLAMADAS_OCULTAS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, fechaLlamada VARCHAR) " ;
    /**
     * numeroTlf is NOT NULL, so inserting a favourite without a number fails, while name and photo
     * may be null.
     */
    private static final String CR_TABLE_FAV = "CREATE TABLE " + TB_FAVORITOS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, numeroTlf TEXT NOT NULL, uriPhoto TEXT)" ;
    /**
     * Keyed by the user's phone number, so inserting a second row with the same user_tlf violates
     * the primary key, and GestorUser.addUser then returns false. is_active defaults to 0 when not
     * given.
     */
    private static final String CR_TABLE_USER = "CREATE TABLE " + TB_USER + "(" + Columns.USER_TLF + " VARCHAR PRIMARY KEY," +
            Columns.USER_CLID + " VARCHAR," + Columns.API_KEY + " TEXT," +
            Columns.PIN + " VARCHAR," + Columns.SIM_SERIAL + " VARCHAR," +
            Columns.IS_ACTIVE + " TINYINT NOT NULL DEFAULT 0" +
            ")";



    /**
     * ID has the same value as BaseColumns._ID, which this class also inherits.
     */
    public class Columns implements BaseColumns {
        public static final String NUM_COL = "numeroTlf";
        public static final String FECHA_COL = "fechaLlamada";
        public static final String IMPORTE_MIN = "importeMin";
        public static final String DURACION_COL = "duracionLlamada";
        public static final String NOMBRE_COL = "nombre";
        public static final String FAVORITE_COL = "isFavorite";
        public static final String PHOTO_URI_COL = "uriPhoto";
        public static final String ID = "_id";
        public static final String DESTINO = "destino";

        public static final String USER_TLF = "user_tlf";
        public static final String API_KEY = "api_key";
        public static final String USER_CLID = "clid";
        public static final String SIM_SERIAL = "simSerial";
        public static final String IS_ACTIVE = "is_active";
        public static final String PIN = "pin";
    }

    /**
     * One helper per adapter; close() closes the connections it opened.
     */
    private DBHelper dbHelper;

    public DBAdapter(Context context) {
        dbHelper = new DBHelper(context);
    }

    public DBHelper getDbHelper() {
        return dbHelper;
    }

    public void close() {
        dbHelper.close();
    }

    public class DBHelper extends SQLiteOpenHelper {


        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Called by SQLiteOpenHelper only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CR_TABLE_LLAMADAS_OCULTAS);
            db.execSQL(CR_TABLE_FAV);
            db.execSQL(CR_TABLE_USER);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop every table and create the schema again
            db.execSQL("DROP TABLE IF EXISTS " + TB_LLAMADAS_OCULTAS);
            db.execSQL("DROP TABLE IF EXISTS " + TB_FAVORITOS);
            db.execSQL("DROP TABLE IF EXISTS " + TB_USER);
            // oldVersion and newVersion are ignored, so every version change takes this same
            // drop-and-create path.
            onCreate(db);
        }

        /**
         * Fills the shared User instance from the first row of the user table; if the table is
         * empty, the instance comes back unchanged. The API key is not read here.
         */
        public User getUser() {

            User user = User.getInstance();
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = readableDatabase.query(TB_USER, null, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {

                user.setClid(cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.USER_CLID)));
                // is_active is stored as TINYINT: 1 gives true, and any other value, including the
                // default 0, gives false.
                user.setActive(cursor.getInt(cursor.getColumnIndex(DBAdapter.Columns.IS_ACTIVE)) == 1);
                user.setPin(cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.PIN)));
                user.setUserTlf(cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.USER_TLF)));
                user.setSimSerial(cursor.getString(cursor.getColumnIndex(DBAdapter.Columns.SIM_SERIAL)));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }

            return user;
        }
    }




}
