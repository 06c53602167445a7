package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.AddFavoriteTask;
import lorbenix.alpha.cabinavirtual.asynctask.ClearFavoriteTask;
import lorbenix.alpha.cabinavirtual.modelo.Contacto;
import lorbenix.alpha.cabinavirtual.modelo.GestorFavorites;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.User;

import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;

// Esta clase controla la página de favoritos de la aplicación, la cual cargara todos los contactos
// favoritos que se hayan guardado, y se permitirá agregar y borrar todo lo relacionado con los
// contactos favoritos.

public class FavoriteActivity extends ListActivity {
    /**
     * Shared by every instance of this screen and by addFavorite. onCreate replaces it with the
     * list from GestorFavorites, so anything added through addFavorite before that is replaced.
     */
    private static ArrayList<Contacto> favoritos = new ArrayList<Contacto>();
    private static Contacto contact;
    private static boolean isFirstTime = true;
    /**
     * Must match the requestCode checked in onActivityResult. Results with any other code are
     * ignored there.
     */
    static final int PICK_CONTACT_REQUEST = 1; //Se le pasa un código de referencia para saber de
                                               // donde vino el intent
    private LinearLayout layoutVacio;
    private ListView listView;
    private FavoriteAdapter favoriteAdapter;
    private static User user;

    public static void setContact(Contacto contact) {
        FavoriteActivity.contact = contact;
    }

    public static Contacto getContact() {
        return contact;
    }

    public FavoriteAdapter getFavoriteAdapter() {
        return favoriteAdapter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Registra el manejador de excepciones de la aplicación
        ExceptionHandler.register(this, getString(R.string.tracePath));

        //Aqui, me aseguro que se pueda retornar una instancia de usuario que más adelante se
        // pueda relacionar con el que tiene el gestor de Favoritos.
        if(user == null || User.getInstance() == null || User.getInstance().getPin() == null) {
            // Reloads the user when the cached field, the User singleton or its pin is missing,
            // then sets it as the singleton so both refer to the same object. dialFromFavorite
            // reads the pin from this field.
            user = GestorUser.getInstance(this).getUser();
            User.setInstance(user);
        }

        setContentView(R.layout.history_custom_list_favorites);

        // Must run before cargarLista, because the adapter is built on this exact list object and
        // mostrarOcultarLayout checks its size.
        favoritos = GestorFavorites.getInstance(this).getFavorites();

        // layoutVacio has to be found before cargarLista, which changes its visibility.
        layoutVacio = (LinearLayout) findViewById(R.id.layout_vacio);
        listView = getListView();
        cargarLista();

        ImageButton favoriteButtonFavorite = (ImageButton) findViewById(R.id.favoriteButtonFavorite);
        ImageButton binButtonFavorite = (ImageButton) findViewById(R.id.binButtonFavorite);

        favoriteButtonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactToFavorite();
            }
        });

        binButtonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFavorites(null);       //Al introducir un null como parámetro, sabré que
                                            //debo borrar todos los elementos
            }
        });

        PreLoginActivity.addActivity(this);   //Actualizando la variable que maneja el
                                              // listado de actividades

        isFirstTime = false;
    }

    /**
     * Builds a new adapter over favoritos each time, so it follows the current list object, then
     * updates the empty-list layout.
     */
    public void cargarLista() {
        favoriteAdapter = new FavoriteAdapter(this,R.layout.favorite_layout,favoritos);
        setListAdapter(favoriteAdapter);
        mostrarOcultarLayout();
    }

    /**
     * Adds to the shared list without notifying the adapter or updating the empty layout. The
     * screen only changes after notifyDataSetChanged or cargarLista runs.
     */
    public static void addFavorite(Contacto c) {
        favoritos.add(c);
    }

    //Este método muestra el layout de lista vacía cuando no hay favoritos
    public void mostrarOcultarLayout() {
        // An empty list shows layoutVacio. One or more favorites hide it with GONE, so it takes no
        // space.
        if (favoritos.size() == 0) {
            layoutVacio.setVisibility(View.VISIBLE);
        } else layoutVacio.setVisibility(View.GONE);
    }

    public void dialFromFavorite(Contacto contact) {
        // Kept static so getContact still returns the last dialed favorite after this screen is
        // left.
        FavoriteActivity.contact = contact;

        // The action and extra keys are plain strings. Renaming them here needs the same change
        // wherever DialerPadActivity reads them.
        Intent dialerPadIntent = new Intent(this, DialerPadActivity.class);
        //Aqui le paso el valor del número del contacto para poder introducirlo en el campo de texto
        dialerPadIntent.putExtra("destinationNumber", contact.getNumeroTelf());
        // Relies on user having been loaded in onCreate or onResume.
        dialerPadIntent.putExtra("pin",user.getPin());
        dialerPadIntent.setAction("CALL_FAVORITE");
        startActivity(dialerPadIntent);
    }

    //Este método es el que se encarga de añadir contactos a tu base de datos de favoritos.
    public void addContactToFavorite() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        // The phone content type limits the picker to phone entries, so the returned Uri points to
        // one number row that has Phone.NUMBER.
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); //Muestre
            //por pantalla solos los números telefónicos de la libreta

        //Se lanza el intent con un código de referencia para poder manejar el resultado de otra
        // forma
        startActivityForResult(pickContactIntent,PICK_CONTACT_REQUEST);
    }

    //Aqui se maneja el resultado que se obtuvo en el intent anterior, recibe el código de referencia y
    // el resultado.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ahora prestamos atención al codigo que se especifico en el intent["pickContactIntent"]
        // y a si la solicitud fue aceptada (RESULT_OK)
        if (requestCode == PICK_CONTACT_REQUEST) {
            // A cancelled pick is ignored, and data is only read in this branch.
            if (resultCode == RESULT_OK) {

                Uri contactUri = 	data.getData();//Obtiene el Uri que apunta al contacto

                //Definir las columnas que nos interesan. En este caso: Número Telefónico, Nombre Contacto y URI de su foto
                String[] projection = {
                        Phone.NUMBER,
                        Contacts.DISPLAY_NAME,
                        Contacts.PHOTO_URI,
                };

                //Para android-2.3
                String[] projection_gingerbread = {
                        Phone.NUMBER,
                        Contacts.DISPLAY_NAME,
                };

                //Se usa un thread aparte para obtener los contactos
                Thread mQueryThread = new Thread(new Runnable() {
                    // The query runs off the main thread. Only the first row is read, since the
                    // picked Uri names a single phone entry.
                    public void run() {

                        String photo_uri_string = null;
                        Cursor cursor;
                        //Para android-2.3
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
                            cursor = getContentResolver().query(contactUri, projection_gingerbread,null, null, null);
                            cursor.moveToFirst();
                        } else {
                            cursor = getContentResolver().query(contactUri, projection, null, null, null);
                            cursor.moveToFirst();
                            //Recuper valores
                            int photo_uri = cursor.getColumnIndex(Contacts.PHOTO_URI);
                            photo_uri_string = cursor.getString(photo_uri);
                        }

                        //Recuperar Número Telefónico
                        int column_number = cursor.getColumnIndex(Phone.NUMBER);
                        String phone_number = cursor.getString(column_number);

                        //Recuperar Nombre Contacto
                        int column_name = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
                        String contact_name = cursor.getString(column_name);

                        Resources r = getResources();

                        //Foto de Contacto por defecto
                        Uri contact_photo_uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" + r.getResourcePackageName(R.drawable.ic_contact_picture) + '/' +
                                r.getResourceTypeName(R.drawable.ic_contact_picture) + '/' +
                                r.getResourceEntryName(R.drawable.ic_contact_picture));

                        // A null photo column, meaning no photo is set or the device is below API
                        // 11, keeps the default picture.
                        if(photo_uri_string != null){
                            contact_photo_uri = Uri.parse(photo_uri_string);
                        }

                        final Contacto c = new Contacto(contact_name,phone_number,contact_photo_uri);

                        // Saving is handed to AddFavoriteTask, started on the UI thread as older
                        // platforms require. This thread neither adds the contact to favoritos nor
                        // refreshes the list.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AddFavoriteTask(FavoriteActivity.this).execute(c);
                            }
                        });

                        cursor.close();
                    }
                });
                mQueryThread.start();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        //Aqui, me aseguro que se pueda retornar una instancia de usuario que más adelante se
        // pueda relacionar con el que tiene el gestor de Favoritos.
        if(user == null || User.getInstance() == null || User.getInstance().getPin() == null) {
            // Same check as in onCreate, repeated on resume so dialFromFavorite finds a user with
            // a pin after returning to this screen.
            user = GestorUser.getInstance(this).getUser();
            User.setInstance(user);
        }
    }

    /**
     * Este método borrara todos los favoritos que se encuentran registrados
     * @param contact Si es null se borran todos los favoritos; en otro caso no se hace nada.
     */
    public void clearFavorites(final Contacto contact) {
        // A non-null contact does nothing.
        if (contact == null) {      //Aqui, borraremos todos los contactos guardados.

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Clears the stored table "favoritosTable" in the background, while
                            // the in-memory list is emptied right away.
                            new ClearFavoriteTask(FavoriteActivity.this).execute("favoritosTable");

                            // Emptying the same list object keeps the adapter bound to it.
                            // cargarLista then rebuilds the adapter and shows the empty layout.
                            favoritos.removeAll(favoritos);
                            favoriteAdapter.notifyDataSetChanged();

                            cargarLista();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = getString(R.string.clear_all_favorites);
            // Both buttons share one listener, but only BUTTON_POSITIVE acts. Cancel, back or a
            // touch outside just close the dialog.
            builder.setMessage(msg).setPositiveButton("Ok",dialogClickListener)
                    .setNegativeButton(R.string.cancel, dialogClickListener).
                    setCancelable(true).show();
        }
    }
}
