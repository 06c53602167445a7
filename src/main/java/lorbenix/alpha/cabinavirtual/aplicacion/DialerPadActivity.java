/*
 * Runs the dial-pad screen of a callback calling app. The user types a number or picks a contact;
 * each digit key plays a tone and, once enough digits are present, asks the server for the
 * per-minute rate. The dial button strips and normalizes the number and starts a TarificationTask,
 * and the public executeCall sends the callback request through CallTask. When the screen comes
 * back with an end-of-call action, it polls the server for the newest call, adds it to
 * RegistroActivity, shows a ticket dialog with quality buttons and refreshes the balance. State
 * shared with other activities and tasks lives in static fields reached through static getters and
 * setters, and the digits field also shows the balance text.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.BalanceTask;
import lorbenix.alpha.cabinavirtual.asynctask.CallQualityTask;
import lorbenix.alpha.cabinavirtual.asynctask.CallTask;
import lorbenix.alpha.cabinavirtual.asynctask.DynamicRateTask;
import lorbenix.alpha.cabinavirtual.asynctask.LastCallTask;
import lorbenix.alpha.cabinavirtual.asynctask.TarificationTask;
import lorbenix.alpha.cabinavirtual.modelo.Contacto;
import lorbenix.alpha.cabinavirtual.modelo.GestorLlamadas;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.Llamada;
import lorbenix.alpha.cabinavirtual.modelo.User;

import com.nullwire.trace.ExceptionHandler;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialerPadActivity extends ActionBarActivity implements
        View.OnClickListener, View.OnKeyListener, View.OnLongClickListener,
        TextWatcher {

    private static int instanceNumber = 0;
    /**
     * Obtained in onCreate from the application context and handed out through getGestorLlamadas.
     */
    private GestorLlamadas gestorLlamadas;
    /**
     * True after onCreate; the first click of any kind clears the digits field, which at that
     * point usually holds the balance text.
     */
    private boolean firstTime;
    private View mAdditionalButtonsRow;
    private View mDialpad;
    /**
     * Holds the typed number, a picked contact's number or the balance text; several branches test
     * it for "€" to tell the balance apart from digits.
     */
    private EditText mDigits;
    private View mDelete;
    private View mDialButton;
    private View mRegistroButton;
    private View mContactsButton;
    /**
     * Set from outside through setBalance; written back into the digits field when it empties
     * after a delete, or in onPostResume when it is empty or still shows a "€" amount.
     */
    private String balance;
    /**
     * Only the starting enabled state of the dial button; afterTextChanged replaces it on the
     * first text change.
     */
    private boolean mEnableDail = true;
    /**
     * Set by the contact picker from its background thread, or to the raw digits text by
     * actualizarVariables on each key press; the dial button needs this, mLastNumberSelected and
     * selectedBitmapUri all non-null and then clears all three.
     */
    private String mLastNameSelected;
    private String mLastNumberSelected;
    /**
     * Uri.EMPTY when the contact has no photo or the number was typed, null after each dial press,
     * so null means "nothing selected since the last dial".
     */
    private Uri selectedBitmapUri;

    /**
     * Set in onPostResume when a number arrives from favorites or the call log; while true,
     * confirmDiallingMessage writes the stripped number into the digits field. Nothing in this
     * class sets it back to false.
     */
    private boolean isCallFromRegistro = false;

    /**
     * Request code for the contacts picker; onActivityResult treats every other request code as a
     * payment result.
     */
    static final int PICK_CONTACT_REQUEST = 1;

    /**
     * Times the last call is asked for after a call ends, 250 ms apart, before giving up on a call
     * newer than Registro's call before last.
     */
    static final int LAST_CALL_TRIES = 8;

    private static PayPalConfiguration payPalConfig;

    /**
     * Static, so it is shared by every instance: onStop sets it and the next onStart reloads the
     * user from GestorUser.
     */
    private static boolean isStopped;

    /**
     * Written by setJsonObject and by executeCall, which stores the rate JSON here as well as in
     * the static tarif.
     */
    private JSONObject jsonObject;

    /**
     * Kept pointing at the same object as User.getInstance(); onCreate, onStart and onResume
     * reload it from GestorUser when it or the singleton's PIN is missing.
     */
    private static User user;

    /**
     * Balance request parameters: url, function, pin and a hash; rebuilt before every BalanceTask
     * so the current PIN is used.
     */
    private static List<BasicNameValuePair> infoAppParams;

    /**
     * Static number to call; the contact picker stores it raw, confirmDiallingMessage stores the
     * stripped form, and executeCall sends it as the bleg parameter.
     */
    private static String numToCall;

    /**
     * Newest call returned by the server after a call ends; reset to null before each poll and
     * left null when no new call is found.
     */
    private static Llamada lastCall;

    /**
     * Contact tied to the current call; the end-of-call branches try it first when building the
     * Llamada for the ticket.
     */
    private static Contacto contactoTemp;

    /**
     * Stopped and cleared when CABINA_VIRTUAL_END_CALL_ACTION arrives in onPostResume.
     */
    private static Intent overlayServiceIntent;

    private static float saldoF;

    /**
     * Rate display; cleared together with the digits on a long press of delete.
     */
    private TextView rateFld;

    /**
     * Rate JSON for the current call, stored by executeCall before the callback request is sent.
     */
    private static JSONObject tarif;

    private static JSONObject lastCallTarif;

    /**
     * Kept from onCreate; nothing else in this class reads it.
     */
    private Bundle savedInstanceState;


    // ################### -- GETTERS & SETTERS -- ##################//

    public static Llamada getLastCall() {
        return lastCall;
    }


    public static void setSaldoF(float saldo) {
        saldoF = saldo;
    }

    public static float getSaldoF() {
        return saldoF;
    }

    public static void setLastCall(Llamada lastCall) {
        DialerPadActivity.lastCall = lastCall;
    }

    public static Contacto getContactoTemp() {
        return contactoTemp;
    }

    public static void setContactoTemp(Contacto contacto) {
        DialerPadActivity.contactoTemp = contacto;
    }


    public static JSONObject getTarif() {
        return tarif;
    }

    public static void setTarif(JSONObject tarif) {
        DialerPadActivity.tarif = tarif;
    }

    public static String getNumToCall() {
        return numToCall;
    }

    public static JSONObject getLastCallTarif() {
        return lastCallTarif;
    }

    public static void setLastCallTarif(JSONObject lastCallTarif) {
        DialerPadActivity.lastCallTarif = lastCallTarif;
    }

    public static User getCurrentUser() {
        return user;
    }

    public static void setOverlayServiceIntent(Intent serviceIntent) {
        overlayServiceIntent = serviceIntent;
    }

    /**
     * Instance method writing a static field, so the value is seen by every instance and by
     * getNumToCall.
     */
    public void setNumToCall(String varNumToCall) {
        numToCall = varNumToCall;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getmLastNumberSelected() {
        return this.mLastNumberSelected;
    }

    public GestorLlamadas getGestorLlamadas() {
        return gestorLlamadas;
    }


    // ####################### -- CONTROLADORES DEL CICLO VIDA -- #################//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Mi Locutorio");
        this.savedInstanceState = savedInstanceState;
        // Reloads the user when the static field, the singleton or the singleton's PIN is missing,
        // because the PIN is needed below in initViews for the balance request.
        if (user == null || User.getInstance() == null || User.getInstance().getPin() == null) {
            user = GestorUser.getInstance(this).getUser();
            User.setInstance(user);
        }
        setContentView(R.layout.dialpad_whole);
        // Registers the crash trace handler with the path from the tracePath resource before the
        // views are built.
        ExceptionHandler.register(this, this.getString(R.string.tracePath));
        // Reads the singleton back so the static field and User.getInstance() refer to the same
        // object.
        user = User.getInstance();
        firstTime = true;
        // Uses the application context so the manager does not hold on to this activity.
        gestorLlamadas = GestorLlamadas.getGestor(getApplicationContext());
        initViews();
        // Registers this activity with PreLoginActivity, whose closeAll is called by the close
        // menu item.
        PreLoginActivity.addActivity(this);
        if (getIntent().getAction() != null) {
            Log.i("ON CREATE DIALERPAD", getIntent().getAction());
        }
    }

    /**
     * Back is swallowed, so this screen is left only through the menu items or the activities it
     * starts.
     */
    public void onBackPressed() {
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every handled menu id and false for others so the framework can go on
        // handling them.
        boolean ok = false;
        Intent settingsIntent;
        switch (item.getItemId()) {
            case R.id.action_settings:
                settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                ok = true;
                break;
            case R.id.favorite_contacts:
                Intent toFavoriteAct = new Intent(this, FavoriteActivity.class);
                // Favorites and the call log both receive the current PIN as the "pin" extra.
                toFavoriteAct.putExtra("pin", user.getPin());
                startActivity(toFavoriteAct);
                ok = true;
                break;
            case R.id.recents_call_menu:
                changeToRegisterAcitivity();
                ok = true;
                break;
            case R.id.action_close:
                // System.exit ends the process, so the lines after it in this case do not run.
                PreLoginActivity.closeAll();
                System.exit(0);
                ok = true;
                break;
            case R.id.action_mail:
                final Intent emailIntent = new Intent(this, EmailActivity.class);
                startActivity(emailIntent);
                ok = true;
                break;
            case R.id.action_help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                ok = true;
                break;
            case R.id.action_update_balance:
                String url = this.getString(R.string.test_connection_host);
                String function = this.getString(R.string.cc_info_app);
                String hash = this.getString(R.string.test_HASH);
                // The hash sent with the request is the SHA-1, via Utils.sha1, of the PIN followed
                // by the test_HASH resource string; the same recipe is used in initViews and after
                // each ticket.
                String newHash = Utils.sha1(user.getPin() + hash);

                infoAppParams = new ArrayList<BasicNameValuePair>(2);
                infoAppParams.add(new BasicNameValuePair("url", url));
                infoAppParams.add(new BasicNameValuePair("function", function));
                infoAppParams.add(new BasicNameValuePair("pin", user.getPin()));
                infoAppParams.add(new BasicNameValuePair("hash", newHash));

                // Offline, only a toast is shown and the balance text stays as it was.
                if (Utils.isOnline(this)) {
                    // The raw ArrayList cast matches what BalanceTask.execute takes as its
                    // parameter.
                    new BalanceTask(this).execute((ArrayList) infoAppParams);
                } else {
                    Toast.makeText(this,
                            R.string.noNetWorkMessage,
                            Toast.LENGTH_LONG).show();
                }
                ok = true;
                break;
            default:
                ok = false;
                break;
        }
        return ok;

    }

    @Override
    public void onDestroy() {
        // Stops the payment service when this screen is destroyed.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Contact pick results are handled only when RESULT_OK; a cancelled pick changes nothing.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Because the picker asked for Phone.CONTENT_TYPE, this URI points to a phone row,
                // which is why NUMBER can be read from it.
                final Uri contactUri = data.getData();
                final String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
                final String[] projectionGingerbread = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
                // The contacts query runs on its own thread; the fields it writes are read later
                // on the UI thread, and the views are only touched through post and runOnUiThread.
                Thread mQueryThread = new Thread(new Runnable() {
                    public void run() {
                        String photoUriString = null;
                        Cursor cursor;
                        int column;

                        // Below Honeycomb (API level 11) the projection leaves out PHOTO_URI, so
                        // photoUriString stays null.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            cursor = getContentResolver().query(contactUri, projectionGingerbread, null, null, null);
                            cursor.moveToFirst();
                        } else {
                            cursor = getContentResolver().query(contactUri, projection, null, null, null);
                            cursor.moveToFirst();
                            column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                            photoUriString = cursor.getString(column);
                        }

                        // retrieve the indexes for the data we need
                        column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        // get the values for those indexes
                        mLastNumberSelected = cursor.getString(column);
                        // Stored raw, possibly with spaces or dashes; confirmDiallingMessage
                        // strips those before the rate request.
                        numToCall = mLastNumberSelected;
                        column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        mLastNameSelected = cursor.getString(column);
                        cursor.close();

                        // photo URI, empty when the contact has no photo
                        Uri photoUri = Uri.EMPTY;
                        if (photoUriString != null) {
                            photoUri = Uri.parse(photoUriString);
                        }
                        // save the result
                        selectedBitmapUri = photoUri;
                        // update the views on the UI thread
                        mDigits.post(new Runnable() {
                            public void run() {
                                mDigits.setText(mLastNumberSelected);
                                moveCursorEditTextToRight();
                            }
                        });

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), mLastNameSelected + " seleccionado", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                mQueryThread.start();
            }
        }
        else {
            // Any request code other than PICK_CONTACT_REQUEST is taken as a payment result; a
            // confirmation is only logged as JSON indented by 4 spaces.
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {
                        Log.i("payment example", confirm.toJSONObject().toString(4));
                    } catch (JSONException e) {
                        Log.e("payment example", "an extremely unlikely failure uccurred:", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. " +
                        "Please see the docs.");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Static flag read by the next onStart of any instance.
        isStopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only a start that follows a stop reloads the user, so the first start after onCreate
        // keeps the user loaded there.
        if (isStopped) {
            isStopped = false;
            // The static field and the User singleton are both refreshed here.
            user = GestorUser.getInstance(this).getUser();
            User.setInstance(user);
        }

        if (getIntent().getAction() != null) {
            Log.i("ON START DIALERPAD", getIntent().getAction());
        }

    }

    /**
     * Wires the digits field, keypad and button row, then asks for the balance; onCreate calls it
     * after setContentView, so every findViewById here depends on the dialpad_whole layout.
     */
    private void initViews() {
        mDigits = (EditText) findViewById(R.id.digits);
        // DialerKeyListener limits what the field accepts, both from the hardware keyboard and
        // from the synthetic events sent by keyPressed.
        mDigits.setKeyListener(DialerKeyListener.getInstance());
        mDigits.setOnClickListener(this);
        mDigits.setOnKeyListener(this);
        mDigits.setOnLongClickListener(this);
        mDigits.addTextChangedListener(this);

        rateFld = (TextView) findViewById(R.id.dynamicRateFld);

        // Check for the presence of the keypad in this activity's layout.
        View oneButton = findViewById(R.id.one);
        // The keypad is optional in the layout; without the one key no keypad listeners are set.
        if (oneButton != null) {
            setupKeypad();
        }

        // Button row (registro, dial and contacts buttons).
        mAdditionalButtonsRow = findViewById(R.id.dialpadAdditionalButtons);

        // The registro button may be missing, but dialButton, contacts_button and
        // dialpadAdditionalButtons are used without a null check, so the layout must provide them.
        mRegistroButton = mAdditionalButtonsRow.findViewById(R.id.registroButton);
        if (mRegistroButton != null) {
            mRegistroButton.setOnClickListener(this);
        }

        mDialButton = mAdditionalButtonsRow.findViewById(R.id.dialButton);
        mDialButton.setOnClickListener(this);
        // Later changes to the text override this through updateDialAndDeleteButtonEnabledState.
        mDialButton.setEnabled(mEnableDail);
        mContactsButton = mAdditionalButtonsRow.findViewById(R.id.contacts_button);
        mContactsButton.setOnClickListener(this);
        mContactsButton.setOnLongClickListener(this);
        mDelete = findViewById(R.id.new_delete);

        mDialpad = findViewById(R.id.dialpad);

        // With no on-screen pad the soft phone keyboard is used; with the pad the cursor stays
        // hidden until the field is clicked.
        if (mDialpad == null) {
            // No dialpad in the layout: use the phone keyboard instead
            mDigits.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            mDigits.setCursorVisible(false);
        }

        String url = this.getString(R.string.test_connection_host);
        String function = this.getString(R.string.cc_info_app);
        String hash = this.getString(R.string.test_HASH);
        String newHash = Utils.sha1(user.getPin() + hash);
        infoAppParams = new ArrayList<BasicNameValuePair>(2);
        infoAppParams.add(new BasicNameValuePair("url", url));
        infoAppParams.add(new BasicNameValuePair("function", function));
        infoAppParams.add(new BasicNameValuePair("pin", user.getPin()));
        infoAppParams.add(new BasicNameValuePair("hash", newHash));
        // Network check done directly through ConnectivityManager: the balance task only starts
        // with an active connected network, else a toast is shown.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new BalanceTask(this).execute((ArrayList) infoAppParams);
        } else {
            Toast.makeText(this, R.string.noNetWorkMessage,
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getAction() != null) {
            Log.i("ON RESUME DIALERPAD", getIntent().getAction());
        }
        // Same reload as in onCreate, since a resume can follow a process restart where the static
        // field is null.
        if (user == null || User.getInstance() == null || User.getInstance().getPin() == null) {
            user = GestorUser.getInstance(this).getUser();
            User.setInstance(user);
        }
        // Handle end of call
        if (getIntent().getExtras() == null && getIntent().getAction() != null && getIntent().getAction().equals("CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK")) {
            // Clearing the action first keeps a later resume from running the ticket flow again.
            getIntent().setAction("");
            LastCallTask lastCallTask;
            // Contact lookup order is contactoTemp, then RegistroActivity's chosen contact, then
            // FavoriteActivity's; each of the latter two is cleared once taken so it is not reused
            // for another call.
            Contacto contacto = getContactoTemp();
            if (contacto == null) {
                contacto = RegistroActivity.getChosenContact();
                RegistroActivity.setChosenContact(null);
            }
            if (contacto == null) {
                contacto = FavoriteActivity.getContact();
                FavoriteActivity.setContact(null);
            }
            Calendar cal = (Calendar) getIntent().getSerializableExtra("startDate");
            if (cal == null) {
                cal = Calendar.getInstance();
            }
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Without a connected network this whole branch is skipped and no ticket is shown.
            if (networkInfo != null && networkInfo.isConnected()) {
                // Asks the cc_obtener_llamadas function for one row, newest first by fecha, with
                // no_contestadas set to 1, so the answer holds at most the single latest call.
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
                params.add(new BasicNameValuePair("url", this.getString(R.string.test_connection_host)));
                params.add(new BasicNameValuePair("function", this.getString(R.string.cc_obtener_llamadas)));
                params.add(new BasicNameValuePair("pin", DialerPadActivity.getCurrentUser().getPin()));
                params.add(new BasicNameValuePair("no_contestadas", "1"));
                params.add(new BasicNameValuePair("order_col", "fecha"));
                params.add(new BasicNameValuePair("order_dir", "desc"));
                params.add(new BasicNameValuePair("num_filas", "1"));
                try {
                    lastCallTask = new LastCallTask(this);
                    // wait needs this activity's monitor; the loop rechecks Utils.isOnline every
                    // second, and as the network was found connected just above it usually ends at
                    // once.
                    synchronized (this) {
                    /*If no network is present the task can't be executed, so that info is displayed here */
                        if (!Utils.isOnline(this)) {
                            Toast.makeText(this,
                                    this.getString(R.string.noNetWorkMessage),
                                    Toast.LENGTH_LONG).show();
                        }
                    /*Poll until the network is back */
                        while (!Utils.isOnline(this)) {
                            wait(1000);
                        }
                        // Wakes any other thread waiting on this activity's monitor before leaving
                        // the block.
                        notifyAll();

                    }
                /*Retry until the server returns a call other than the one before last*/
                    lastCall = null;
                    int tries = 0;
                    do {
                        // get() blocks until the task returns its JSON, or null when the request
                        // fails. The task takes the url and function pairs out of the list it is
                        // given, so each try gets a copy.
                        JSONObject jsonLastCalls = (JSONObject) lastCallTask.execute(new ArrayList(params)).get();
                        // The response is expected as an object whose "datos" array holds rows,
                        // each with its own "id" and a "datos" array of columns.
                        JSONArray listaJsonObject = jsonLastCalls == null ? new JSONArray() : jsonLastCalls.getJSONArray("datos");

                        // With num_filas 1 this runs at most once. When the array is empty,
                        // lastCall stays null.
                        for (int i = 0; i < listaJsonObject.length(); i++) {
                            JSONArray llamadaArray = listaJsonObject.getJSONObject(i).getJSONArray("datos");
                            String callId = ((JSONObject) listaJsonObject.get(i)).getString("id");
                            // Column 0 is split on spaces and rejoined as first part, " - ",
                            // second part, so "D T" becomes "D - T"; the value must hold a space,
                            // since fechaArray[1] otherwise throws ArrayIndexOutOfBoundsException,
                            // which the catch clauses below do not cover.
                            String[] fechaArray = llamadaArray.getString(0).split(" ");
                            String fecha = fechaArray[0] + " - " + fechaArray[1];
                            // Columns 1 to 5 fill the Llamada in order, with column 3 read as an
                            // int; the contact found above is attached so the call log can show
                            // it.
                            lastCall = new Llamada(
                                    callId,
                                    contacto,
                                    fecha,
                                    llamadaArray.getString(1),
                                    llamadaArray.getString(2),
                                    llamadaArray.getInt(3),
                                    llamadaArray.getString(4),
                                    llamadaArray.getString(5));
                        }
                        // Polls every 250 ms, at most LAST_CALL_TRIES times, until the server
                        // returns a call that differs, by Llamada.equals, from Registro's call
                        // before last. Without one, lastCall is left null.
                        if (lastCall == null || lastCall.equals(RegistroActivity.getCallBeforeLast())) {
                            lastCall = null;
                            synchronized (this) {
                                wait(250);
                            }
                            // a task can only be executed once
                            lastCallTask = new LastCallTask(this);
                        }
                    } while (lastCall == null && ++tries < LAST_CALL_TRIES);
                    // Only a call that passed the check above reaches the call log.
                    if (lastCall != null) {
                        RegistroActivity.addLastCall(lastCall);
                    }

                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (ExecutionException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (lastCall == null) {
                    // The server gave no new call, so there is no ticket to show.
                    return;
                }

                // Ticket dialog: price, destination and duration of the new call, with three
                // buttons that rate its quality.
                final Dialog ticketDialog = new Dialog(this);
                ticketDialog.setContentView(R.layout.ticket_dialog);
                ticketDialog.setTitle("TICKET " + this.getString(R.string.last_call));
                TextView priceField = (TextView) ticketDialog.findViewById(R.id.ticketPriceField);
                TextView destinationField = (TextView) ticketDialog.findViewById(R.id.ticketDestinationField);
                TextView durationField = (TextView) ticketDialog.findViewById(R.id.ticketDurationField);
                Button goodBtn = (Button) ticketDialog.findViewById(R.id.goodQualityBtn);
                Button mediumBtn = (Button) ticketDialog.findViewById(R.id.mediumQualityBtn);
                Button badBtn = (Button) ticketDialog.findViewById(R.id.badQualityBtn);
                // The three quality buttons differ only in the quality value; each sends the
                // called number and the call time through CallQualityTask, then closes the dialog.
                goodBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("url", getString(R.string.call_quality_api));
                        params.put("call_quality", "1");
                        // lastCall is the static field read at click time, so if another
                        // end-of-call replaced it meanwhile the rating goes to the newer call.
                        params.put("destination", lastCall.getNumeroTel());
                        params.put("time", lastCall.getFechaString());
                        params.put("quality", "GOOD");
                        new CallQualityTask().execute(params);
                        ticketDialog.dismiss();
                    }
                });
                mediumBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("url", getString(R.string.call_quality_api));
                        params.put("call_quality", "1");
                        params.put("destination", lastCall.getNumeroTel());
                        params.put("time", lastCall.getFechaString());
                        params.put("quality", "MEDIUM");
                        new CallQualityTask().execute(params);
                        ticketDialog.dismiss();
                    }
                });
                badBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("url", getString(R.string.call_quality_api));
                        params.put("call_quality", "1");
                        params.put("destination", lastCall.getNumeroTel());
                        params.put("time", lastCall.getFechaString());
                        params.put("quality", "BAD");
                        new CallQualityTask().execute(params);
                        ticketDialog.dismiss();
                    }
                });
                String coste = "";
                // A cost of exactly 0 shows the no_fee text; otherwise "#0.00" keeps two decimals,
                // so 1.5 becomes "1.50 €" where the default locale uses a point as decimal
                // separator.
                if (lastCall.getCosteTotal() != 0) {
                    DecimalFormat df = new DecimalFormat("#0.00");
                    coste = df.format(lastCall.getCosteTotal()) + " €";
                } else {
                    coste = this.getString(R.string.no_fee);
                }
                // The price text is prefixed with ": " to follow its label.
                priceField.setText(": " + coste);
                destinationField.setText(lastCall.getDestino());
                durationField.setText(lastCall.getStringDuracion());
                ticketDialog.show();
                // After a call the balance is fetched again, since the call may have been charged.
                String url = this.getString(R.string.test_connection_host);
                String function = this.getString(R.string.cc_info_app);
                String hash = this.getString(R.string.test_HASH);
                String newHash = Utils.sha1(user.getPin() + hash);
                infoAppParams = new ArrayList<BasicNameValuePair>(2);
                infoAppParams.add(new BasicNameValuePair("url", url));
                infoAppParams.add(new BasicNameValuePair("function", function));
                infoAppParams.add(new BasicNameValuePair("pin", user.getPin()));
                infoAppParams.add(new BasicNameValuePair("hash", newHash));
                new BalanceTask(this).execute((ArrayList) infoAppParams);
                getIntent().setAction("");
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs for any non-null action other than MAIN, including the empty action left behind by
        // earlier handling, so the balance is put back into an empty field after those flows too.
        if (getIntent().getAction() != null && !getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // A stale "€" amount is replaced with the latest balance; an empty field gets the
            // balance too.
            if (mDigits.getText().toString().contains("€")) {
                mDigits.setText(balance);
            }
            if (mDigits.getText().toString().isEmpty()) {
                mDigits.setText(balance);
            }

            if (getIntent().getExtras() != null) {
                // A number from favorites or the call log comes as the destinationNumber extra
                // with the CALL_FAVORITE or CABINA_VIRTUAL_REGISTRO_CALL action.
                if (getIntent().getExtras().getString("destinationNumber") != null &&
                        getIntent().getAction() != null &&
                        (getIntent().getAction().equals("CALL_FAVORITE") || getIntent().getAction().equals("CABINA_VIRTUAL_REGISTRO_CALL"))) {
                    mLastNumberSelected = getIntent().getExtras().getString("destinationNumber");
                    numToCall = mLastNumberSelected;
                    // FavoriteActivity's contact wins when both are set; both are then cleared.
                    contactoTemp = FavoriteActivity.getContact() == null
                            ? RegistroActivity.getChosenContact()
                            : FavoriteActivity.getContact();
                    // clear the chosen contact so the call is made only once
                    FavoriteActivity.setContact(null);
                    RegistroActivity.setChosenContact(null);
                    mDigits.setText(mLastNameSelected);
                    isCallFromRegistro = true;
                    // Online, the extra and action are removed after confirmDiallingMessage so a
                    // later resume does not dial again; offline they stay, so the next resume with
                    // a network tries again.
                    if (Utils.isOnline(this)) {
                        confirmDiallingMessage(getIntent().getExtras().getString("destinationNumber"));
                        getIntent().removeExtra("destinationNumber");
                        getIntent().setAction("");
                    } else {
                        Toast.makeText(this, this.getString(R.string.noNetWorkMessage), Toast.LENGTH_LONG).show();
                    }
                } else if (getIntent().getAction() != null && getIntent().getAction().equals("CABINA_VIRTUAL_END_CALL_ACTION")) {

                    // The call overlay service is stopped before the ticket flow starts.
                    if (overlayServiceIntent != null) {
                        stopService(overlayServiceIntent);
                    }
                    overlayServiceIntent = null;
                    getIntent().setAction("");
                    LastCallTask lastCallTask;
                    Contacto contacto = getContactoTemp();
                    if (contacto == null) {
                        contacto = RegistroActivity.getChosenContact();
                        RegistroActivity.setChosenContact(null);
                    }
                    if (contacto == null) {
                        contacto = FavoriteActivity.getContact();
                        FavoriteActivity.setContact(null);
                    }
                    Calendar cal = (Calendar) getIntent().getSerializableExtra("startDate");
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // This branch repeats onResume's ticket flow; changes to one usually need the
                    // same change in the other.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
                        params.add(new BasicNameValuePair("url", this.getString(R.string.test_connection_host)));
                        params.add(new BasicNameValuePair("function", this.getString(R.string.cc_obtener_llamadas)));
                        params.add(new BasicNameValuePair("pin", DialerPadActivity.getCurrentUser().getPin()));
                        params.add(new BasicNameValuePair("no_contestadas", "1"));
                        params.add(new BasicNameValuePair("order_col", "fecha"));
                        params.add(new BasicNameValuePair("order_dir", "desc"));
                        params.add(new BasicNameValuePair("num_filas", "1"));
                        try {
                            lastCallTask = new LastCallTask(this);
                            synchronized(this) {
                                /*If no network is present the task can't be executed, so that info is displayed here */
                                if (!Utils.isOnline(this)) {
                                    Toast.makeText(this,
                                            this.getString(R.string.noNetWorkMessage),
                                            Toast.LENGTH_LONG).show();
                                }
                                /*Poll until the network is back */
                                while (!Utils.isOnline(this)) {
                                    wait(1000);
                                }
                                notifyAll();

                            }

                                /*Retry until the server returns a call other than the one before last*/
                            lastCall = null;
                            int tries = 0;
                            do {
                                // Same request copy, response shape and date rule as in the
                                // no-network branch of onResume.
                                JSONObject jsonLastCalls = (JSONObject) lastCallTask.execute(new ArrayList(params)).get();
                                JSONArray listaJsonObject = jsonLastCalls == null ? new JSONArray() : jsonLastCalls.getJSONArray("datos");

                                for (int i=0; i<listaJsonObject.length(); i++) {
                                    JSONArray llamadaArray = listaJsonObject.getJSONObject(i).getJSONArray("datos");
                                    String callId = ((JSONObject) listaJsonObject.get(i)).getString("id");
                                    String[] fechaArray = llamadaArray.getString(0).split(" ");
                                    String fecha = fechaArray[0] + " - " + fechaArray[1];
                                    lastCall = new Llamada(
                                            callId,
                                            contacto,
                                            fecha,
                                            llamadaArray.getString(1),
                                            llamadaArray.getString(2),
                                            llamadaArray.getInt(3),
                                            llamadaArray.getString(4),
                                            llamadaArray.getString(5));
                                }
                                // Same bounded 250 ms polling against Registro's call before
                                // last.
                                if (lastCall == null || lastCall.equals(RegistroActivity.getCallBeforeLast())) {
                                    lastCall = null;
                                    synchronized (this) {
                                        wait(250);
                                    }
                                    // a task can only be executed once
                                    lastCallTask = new LastCallTask(this);
                                }
                            } while (lastCall == null && ++tries < LAST_CALL_TRIES);
                            // Only a call that passed the check above reaches the call log.
                            if (lastCall != null) {
                                RegistroActivity.addLastCall(lastCall);
                            }

                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        } catch (ExecutionException e1) {
                            e1.printStackTrace();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (lastCall == null) {
                            // No new call, no ticket.
                            return;
                        }

                        // Same ticket dialog as in onResume, filled from the static lastCall.
                        final Dialog ticketDialog = new Dialog(this);
                        ticketDialog.setContentView(R.layout.ticket_dialog);
                        ticketDialog.setTitle("TICKET " + this.getString(R.string.last_call));
                        TextView priceField = (TextView) ticketDialog.findViewById(R.id.ticketPriceField);
                        TextView destinationField = (TextView) ticketDialog.findViewById(R.id.ticketDestinationField);
                        TextView durationField = (TextView) ticketDialog.findViewById(R.id.ticketDurationField);
                        Button goodBtn = (Button) ticketDialog.findViewById(R.id.goodQualityBtn);
                        Button mediumBtn = (Button) ticketDialog.findViewById(R.id.mediumQualityBtn);
                        Button badBtn = (Button) ticketDialog.findViewById(R.id.badQualityBtn);
                        goodBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("CLICK", "GOOD QUALITY CALL");
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("url", getString(R.string.call_quality_api));
                                params.put("call_quality", "1");
                                params.put("destination", lastCall.getNumeroTel());
                                params.put("time", lastCall.getFechaString());
                                params.put("quality", "GOOD");
                                new CallQualityTask().execute(params);
                                ticketDialog.dismiss();
                            }
                        });
                        mediumBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("url", getString(R.string.call_quality_api));
                                params.put("call_quality", "1");
                                params.put("destination", lastCall.getNumeroTel());
                                params.put("time", lastCall.getFechaString());
                                params.put("quality", "MEDIUM");
                                new CallQualityTask().execute(params);
                                ticketDialog.dismiss();
                            }
                        });
                        badBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("url", getString(R.string.call_quality_api));
                                params.put("call_quality", "1");
                                params.put("destination", lastCall.getNumeroTel());
                                params.put("time", lastCall.getFechaString());
                                params.put("quality", "BAD");
                                new CallQualityTask().execute(params);
                                ticketDialog.dismiss();
                            }
                        });
                        String coste = "";
                        // Zero cost shows no_fee; otherwise two decimals plus " €", using the
                        // default locale's separator.
                        if (lastCall.getCosteTotal() != 0) {
                            DecimalFormat df = new DecimalFormat("#0.00");
                            coste = df.format(lastCall.getCosteTotal()) + " €";
                        } else {
                            coste = this.getString(R.string.no_fee);
                        }
                        priceField.setText(": " + coste);
                        destinationField.setText(lastCall.getDestino());
                        durationField.setText(lastCall.getStringDuracion());
                        ticketDialog.show();
                        String url = this.getString(R.string.test_connection_host);
                        String function = this.getString(R.string.cc_info_app);
                        String hash = this.getString(R.string.test_HASH);
                        String newHash = Utils.sha1(user.getPin() + hash);
                        infoAppParams = new ArrayList<BasicNameValuePair>(2);
                        infoAppParams.add(new BasicNameValuePair("url", url));
                        infoAppParams.add(new BasicNameValuePair("function", function));
                        infoAppParams.add(new BasicNameValuePair("pin", user.getPin()));
                        infoAppParams.add(new BasicNameValuePair("hash", newHash));
                        // The balance is fetched again after the ticket, as the call may have been
                        // charged.
                        new BalanceTask(this).execute((ArrayList) infoAppParams);
                    } else {
                        /* Without connection, hand over to the activity that waits for the network */
                        Intent callBackFailIntent = new Intent(this, NoNetworkActivity.class);
                        callBackFailIntent.setAction("CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK");
                        startActivity(callBackFailIntent);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * Click listener for the keypad, the digits field and the button row.
     */
    @Override
    public void onClick(View v) {
        // On the first click the field holds the balance, so it is cleared; a first press of dial
        // only clears the field, so the balance text is never dialed.
        if (firstTime) {
            firstTime = false;
            mDigits.setText("");
            if (v.getId() == R.id.dialButton) {
                return;
            }

        }
        // Balance text is cleared before any key is handled so digits are not appended to it.
        if (mDigits.getText().toString().contains("€")) {
            mDigits.setText("");
        }

        switch (v.getId()) {
            // Each digit key plays its DTMF tone, sends the key to the field, copies the text into
            // the selection fields and asks for the rate.
            case R.id.one: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_1);
                keyPressed(KeyEvent.KEYCODE_1);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.two: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_2);
                keyPressed(KeyEvent.KEYCODE_2);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.three: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_3);
                keyPressed(KeyEvent.KEYCODE_3);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.four: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_4);
                keyPressed(KeyEvent.KEYCODE_4);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.five: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_5);
                keyPressed(KeyEvent.KEYCODE_5);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.six: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_6);
                keyPressed(KeyEvent.KEYCODE_6);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.seven: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_7);
                keyPressed(KeyEvent.KEYCODE_7);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.eight: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_8);
                keyPressed(KeyEvent.KEYCODE_8);
                actualizarVariables();
                getRate();
                break;
            }
            case R.id.nine: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_9);
                keyPressed(KeyEvent.KEYCODE_9);
                actualizarVariables();
                getRate();
                break;
            }
            // The star key is sent to the field but asks for no rate.
            case R.id.star: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_S);
                keyPressed(KeyEvent.KEYCODE_STAR);
                actualizarVariables();
                break;
            }
            case R.id.zero: {
                Utils.playTone(this, ToneGenerator.TONE_DTMF_0);
                keyPressed(KeyEvent.KEYCODE_0);
                actualizarVariables();
                getRate();
                break;
            }

            // Once the last digit is deleted, the balance is shown again in the field.
            case R.id.new_delete: {
                Utils.playTone(this, ToneGenerator.TONE_CDMA_ABBR_REORDER);
                keyPressed(KeyEvent.KEYCODE_DEL);
                actualizarVariables();
                if (isDigitsEmpty()) {
                    mDigits.setText(balance);
                }
                break;
            }

            case R.id.registroButton: {
                changeToRegisterAcitivity();
                break;
            }
            // The three fields are set by every key press through actualizarVariables or by a
            // contact pick, so a typed number becomes a Contacto whose name and number are the
            // digits text, with Uri.EMPTY as photo. The number dialed is the field's current text,
            // not mLastNumberSelected.
            case R.id.dialButton: {
                if (mLastNameSelected != null && mLastNumberSelected != null && selectedBitmapUri != null) {
                    contactoTemp = new Contacto(mLastNameSelected, mLastNumberSelected, selectedBitmapUri);
                    numToCall = mDigits.getText().toString();
                    mDigits.setText("");
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        confirmDiallingMessage(numToCall);
                    } else {
                        Toast.makeText(this, this.getString(R.string.noNetWorkMessage), Toast.LENGTH_LONG).show();
                    }
                }
                // Cleared whether or not a call was started, so a second dial press needs a new
                // key press or contact pick.
                mLastNameSelected = null;
                mLastNumberSelected = null;
                selectedBitmapUri = null;
                break;
            }
            case R.id.contacts_button: {
                // Restricting the picker to phone content makes it return a phone row URI, which
                // onActivityResult queries for NUMBER.
                Intent pickPhone = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                pickPhone.setType(Phone.CONTENT_TYPE);
                startActivityForResult(pickPhone, PICK_CONTACT_REQUEST);
                break;
            }

            // Clicking the field shows the cursor only when there is text to edit.
            case R.id.digits: {
                // Show the cursor once there are digits to edit.
                if (!isDigitsEmpty()) {
                    mDigits.setCursorVisible(true);
                }
                break;
            }
        }
    }

    /**
     * Requests the per-minute rate for the number typed so far; called after each digit key except
     * star, so each keystroke past the minimum length sends one request.
     */
    private void getRate() {
        if (!Utils.isOnline(this)) {
            return;
        }
        // Needs 3 characters, or 4 when the text starts with "00": "612" qualifies, "00" followed
        // by one digit does not.
        String number = mDigits.getText().toString();
        /** At least 3 digits, or 4 when the number starts with 00, are needed to look up the rate */
        int length = 3;
        if (number.startsWith("00")) {
            length = 4;
        }

        if (number.length() >= length) {
            /** Strip the international prefix, or add the Spanish one (34) to national numbers */
            if (number.startsWith("00")) {
                number = number.substring(2);
            }
          else if (number.startsWith("+")) {
                number = number.substring(1);
            }
            else {
                number = "34" + number;
            }

            List<NameValuePair> tarificationValuePair = new ArrayList<NameValuePair>(2);
            tarificationValuePair.add(new BasicNameValuePair("url", this.getString(R.string.test_connection_host)));
            tarificationValuePair.add(new BasicNameValuePair("function", this.getString(R.string.cc_obtener_imorte_minuto)));
            tarificationValuePair.add(new BasicNameValuePair("pin", user.getPin()));
            tarificationValuePair.add(new BasicNameValuePair("numero", number));
            new DynamicRateTask(this).execute((ArrayList) tarificationValuePair);
        }
    }

    /**
     * Entry point for dialing a number, from the dial button or a number passed in from favorites
     * or the call log; when online it stores the normalized number in the static numToCall and
     * starts a TarificationTask with a rate request for it.
     */
    public void confirmDiallingMessage(String numToCallS) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // remove the whitespaces and dashes to get the number
            String numToCall = numToCallS.replace(" ", "").replace("-", "");

            if (isCallFromRegistro) {
                mDigits.setText(numToCall);
            }
            // Built here but not used by the request below.
            String tarification_url = this.getString(R.string.test_connection_host) + this.getString(R.string.cc_callback);

            // remove 00 or + prefixes; 9-digit numbers get the Spanish prefix
            if (numToCall.startsWith("00")) {
                numToCall = numToCall.substring(2);
            }
            if (numToCall.startsWith("+")) {
                numToCall = numToCall.substring(1);
            }
            if (numToCall.length() == 9) {
                numToCall = "34".concat(numToCall);
            }
            // The local variable shadows the static field, so the class name is needed to store
            // the normalized number.
            DialerPadActivity.numToCall = numToCall;
            List<NameValuePair> tarificationValuePair = new ArrayList<NameValuePair>(2);
            tarificationValuePair.add(new BasicNameValuePair("url", this.getString(R.string.test_connection_host)));
            tarificationValuePair.add(new BasicNameValuePair("function", this.getString(R.string.cc_obtener_imorte_minuto)));
            tarificationValuePair.add(new BasicNameValuePair("pin", user.getPin()));
            tarificationValuePair.add(new BasicNameValuePair("numero", numToCall));
            new TarificationTask(this).execute((ArrayList) tarificationValuePair);
        } else {
            // With no active network the reason is null and the toast shows "null" after the
            // noConnection text.
            String reason = networkInfo != null ? networkInfo.getReason() : null;
            Toast.makeText(this, this.getString(R.string.noConnection) + ": " + reason, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Public helper that shows msg in an alert with a single Ok button; pressing it shows a toast.
     */
    public void callBackErrorDialog(String msg) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Toast.makeText(DialerPadActivity.this, "Yes Clicked", Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton("Ok", dialogClickListener)
                .show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs after every change to the digits field, including text set from code such as the
     * balance.
     */
    @Override
    public void afterTextChanged(Editable input) {
        // Hide the cursor when there are no digits.
        if (isDigitsEmpty()) {
            mDigits.setCursorVisible(false);
        }

        // Dial and delete are enabled whenever the field holds any text, so they stay enabled
        // while the balance is shown.
        updateDialAndDeleteButtonEnabledState();
    }

    @Override
    public boolean onLongClick(View view) {
        mDigits.getText();
        final int id = view.getId();
        switch (id) {
            // A long press of zero sends the plus key, which DialerKeyListener turns into "+";
            // returning true consumes the press so no "0" is added by the click.
            case R.id.zero: {
                keyPressed(KeyEvent.KEYCODE_PLUS);
                return true;
            }
            case R.id.new_delete: {
                Utils.playTone(this, ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE);
                // Clears the digits and the rate; the delete key event then finds nothing to
                // remove, and afterTextChanged disables dial and delete.
                mDigits.setText("");
                rateFld.setText("");
                keyPressed(KeyEvent.KEYCODE_DEL);
                return true;
            }
            case R.id.digits: {
                // A long-press on the digits only shows the cursor;
                // the event is not consumed.
                mDigits.setCursorVisible(true);
                return false;
            }
        }

        // Other views, such as the one key, return false, so their normal click follows the long
        // press.
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (view.getId()) {
            case R.id.digits:
                // Enter in the digits field is consumed so the field takes no action on it.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Sets up the keypad.
     */
    private void setupKeypad() {
        // Setup the listeners for the buttons
        View view;

        // Only the one, zero and delete keys get long-press handling; the other keys take clicks
        // only.
        view = findViewById(R.id.one);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        view = findViewById(R.id.two);
        view.setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);
        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.five).setOnClickListener(this);
        findViewById(R.id.six).setOnClickListener(this);
        findViewById(R.id.seven).setOnClickListener(this);
        findViewById(R.id.eight).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        findViewById(R.id.star).setOnClickListener(this);
        view = findViewById(R.id.zero);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        this.findViewById(R.id.new_delete).setOnClickListener(this);
        this.findViewById(R.id.new_delete).setOnLongClickListener(this);
    }

    /**
     * Handle a key press.
     *
     * @param keyCode Key code sent to the digits field as an ACTION_DOWN event.
     */
    private void keyPressed(int keyCode) {
        // Only ACTION_DOWN is sent, so the field's key listener inserts or deletes one character
        // for each call.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigits.onKeyDown(keyCode, event);
    }

    /**
     * Returns true if no digits have been entered.
     *
     * @return True if no digits have been entered.
     */
    private boolean isDigitsEmpty() {
        // Counts every character, so balance text makes the field count as not empty.
        return mDigits.length() == 0;
    }

    /**
     * Update the enabledness of the "Dial" and "Backspace" buttons.
     */
    private void updateDialAndDeleteButtonEnabledState() {
        final boolean digitsNotEmpty = !isDigitsEmpty();

        // Both buttons follow the same rule: enabled exactly when the field holds any text.
        mDialButton.setEnabled(digitsNotEmpty);
        mDelete.setEnabled(digitsNotEmpty);
    }

    private void moveCursorEditTextToRight() {
        // Placing the selection at the text length puts the cursor after the last character.
        int position = mDigits.length();
        Editable etext = mDigits.getText();
        Selection.setSelection(etext, position);
    }

    /**
     * Copies the digits text into both the name and the number and sets an empty photo, so the
     * dial button's check passes for a typed number as it does for a picked contact.
     */
    private void actualizarVariables() {
        mLastNameSelected = mDigits.getText().toString();
        mLastNumberSelected = mDigits.getText().toString();
        selectedBitmapUri = Uri.EMPTY;
    }

    private void changeToRegisterAcitivity() {
        Intent abrirRegistroIntent = new Intent(this,
                RegistroActivity.class);
        // The call log receives the current PIN as the "pin" extra.
        abrirRegistroIntent.putExtra("pin", user.getPin());
        startActivity(abrirRegistroIntent);
    }

    /**
     * Public so other code can write text, such as the balance, into the digits field.
     */
    public void setMDigits(String balance) {
        mDigits.setText(balance);
    }

    /**
     * Sends the callback request: the user's clid with "34" in front is sent as both aleg and
     * clid, and the static numToCall, as normalized by confirmDiallingMessage, is sent as bleg;
     * the numToCall parameter is not read. The rate JSON is kept in both the static tarif and
     * jsonObject.
     */
    public void executeCall(String numToCall, JSONObject tarif) {
        DialerPadActivity.tarif = tarif;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("url", this.getString(R.string.test_connection_host)));
        nameValuePairs.add(new BasicNameValuePair("function", this.getString(R.string.cc_callback)));
        nameValuePairs.add(new BasicNameValuePair("pin", user.getPin()));
        nameValuePairs.add(new BasicNameValuePair("aleg", "34" + user.getClid()));
        nameValuePairs.add(new BasicNameValuePair("bleg", DialerPadActivity.numToCall));
        nameValuePairs.add(new BasicNameValuePair("clid", "34" + user.getClid()));
        this.jsonObject=tarif;
        new CallTask(this).execute((ArrayList) nameValuePairs);
    }
}
