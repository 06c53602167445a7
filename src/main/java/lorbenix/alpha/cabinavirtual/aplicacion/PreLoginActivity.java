/*
 * Decides where the app starts. It applies the saved language, and when offline it hands over to
 * NoNetworkActivity. Otherwise it loads the stored user from the local database through GestorUser
 * and publishes it as the shared User instance. A user with a PIN is checked against the server
 * with CheckUserTask, unless the SIM serial differs from the saved one, in which case an uninstall
 * prompt appears. A user without a PIN gets a contact and a home-screen shortcut before
 * WelcomExplainActivity. A static list collects activities registered through addActivity so
 * closeAll can finish them together and end the process.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.CheckUserTask;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.User;

import com.nullwire.trace.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoginActivity extends Activity {

	/**
	 * Result codes read from the "check-user" key of the server reply in onCreate.
	 */
	private final int WRONG_PHONE_NUMBER = 1, WRONG_IMEI = 2, WRONG_PIN = 3,
			USER_DOES_NOT_EXISTS = -1, USER_OK = 0;

	private User user;
	/**
	 * Static, so it is shared by every instance. onStop sets it, and onStart, which runs first on
	 * return, clears it and reloads the user from the local database.
	 */
	private static boolean isStopped = false;
	private boolean onPause;
	/**
	 * Holds the activities registered through addActivity, and this screen itself, added at the
	 * end of onCreate; closeAll finishes each of them.
	 */
	private static ArrayList<Activity> activities = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any getString call so the strings read below resolve in the saved language.
		loadLocale();
		onPause = false;

		// Pedir datos de usuario al sistema.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Compared with the serial saved on the user: a difference triggers the uninstall prompt,
		// and for a new user this value is set on the User instance.
		String simSerialNumber = tm.getSimSerialNumber();

		boolean isOnLine = Utils.isOnline(this);
		// Offline, this screen hands over to NoNetworkActivity and finishes; the offline test in
		// onDestroy then keeps the process alive.
		if (!isOnLine) {
			Intent noNetworkIntent = new Intent(this, NoNetworkActivity.class);
			startActivity(noNetworkIntent);
			finish();
		} else {

			// Activación de la traza
			ExceptionHandler.register(this, getString(R.string.tracePath));

			// Must run before user is read below: it fills user from the local database and sets
			// it as the shared instance.
			checkLocalDBUser();

			// The raw IMEI is kept on the user and passed to NewPinActivity, while only its
			// Utils.sha1 digest is sent to the server.
			String imei = tm.getDeviceId();

			// A stored PIN marks a user who already registered; without one, the else branch below
			// starts the welcome flow.
			if (user.getPin() != null) {
				// Si la SIM ha cambiado se propone desinstalar la aplicación.
				if (user.getSimSerial() != null
						&& !user.getSimSerial().equals(simSerialNumber)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					// Only the positive button is handled; any other choice closes the dialog, and
					// no server check runs on this path.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								Intent intent = new Intent(
										Intent.ACTION_DELETE, Uri.parse("package:es.milocutorio.yas"));

								// ACTION_DELETE with a "package:" URI asks the system to show its
								// uninstall screen for that package.
								startActivity(intent);

								break;
							}
						}

					};

					builder.setTitle(getString(R.string.new_sim_title));
					builder.setIcon(R.drawable.icono_bubble);
					String msg = getString(R.string.uninstall_new_sim_msg);

					builder.setMessage(msg)
							.setPositiveButton(getString(R.string.yes),
									dialogClickListener).show();

				} else {
					// Same SIM: the current IMEI replaces the stored one on the shared user before
					// the check.
					user.setImei(imei);

					// Comprobación del usuario en el servidor.
					List<BasicNameValuePair> params = new ArrayList<>(2);
					// The server URL travels as one of the request parameters, and the reply is
					// read back under the same "check-user" key sent here.
					params.add(new BasicNameValuePair("url", getString(R.string.db_host)));
					params.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
					params.add(new BasicNameValuePair("phoneNumber", user.getUserTlf()));
					params.add(new BasicNameValuePair("imei", Utils.sha1(imei)));
					params.add(new BasicNameValuePair("pin", user.getPin()));
					params.add(new BasicNameValuePair("check-user", "1"));

					try {
						// get() blocks the UI thread until CheckUserTask finishes. A failed check
						// (a null result) opens NoNetworkActivity, whose retry starts again, and
						// returns from onCreate without adding this activity to the list.
						JSONObject result = (JSONObject) new CheckUserTask(this)
								.execute((ArrayList) params).get();
						if (result == null) {
							startActivity(new Intent(this, NoNetworkActivity.class));
							return;
						}

						// USER_OK and WRONG_PHONE_NUMBER both open the dialer with the PIN and phone
						// number, and WRONG_IMEI asks for a new PIN. Any other value starts nothing.
						// A missing key throws JSONException, which is caught below and handled as a
						// failed check.
						switch (result.getInt("check-user")) {
						case USER_OK: {
							Intent intent = new Intent(this, DialerPadActivity.class);
							intent.putExtra("pin", user.getPin());
							intent.putExtra("phoneNumber", user.getUserTlf());
							startActivity(intent);
							break;
						}
						case WRONG_PHONE_NUMBER: {
							Intent myIntent = new Intent(this, DialerPadActivity.class);
							myIntent.putExtra("pin", user.getPin());
							myIntent.putExtra("phoneNumber", user.getUserTlf());
							startActivity(myIntent);
							break;
						}
						case WRONG_IMEI: {
							Intent newPinIntent = new Intent(this, NewPinActivity.class);
							newPinIntent.putExtra("phoneNumber", user.getUserTlf());
							newPinIntent.putExtra("imei", imei);
							newPinIntent.putExtra("pin", user.getPin());
							startActivity(newPinIntent);
							break;
						}
						default:
							break;
						}
					} catch (InterruptedException e) {
						// An interrupted or failed task is only logged: no next screen starts and
						// this one stays open.
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						startActivity(new Intent(this, NoNetworkActivity.class));
					} catch (Exception e) {
						// Any other exception is only logged, leaving this screen open with no
						// next step.
						e.printStackTrace();
					}
				}
			}

			// El usuario actual todavía no tiene PIN.
			else {
				// Crear Contacto y Acceso directo
				createCabinaVirtualContact();
				// Contact first, then shortcut; both run on each onCreate while the stored user
				// has no PIN.
				createCabinaVirtualShortcut();

				// The shared instance takes the IMEI and the current SIM serial, the value the SIM
				// check above compares against.
				user = User.getInstance();
				user.setImei(imei);
				user.setSimSerial(simSerialNumber);
				User.setInstance(user);

				Intent welcomeExplainIntent = new Intent(this,
						WelcomExplainActivity.class);

				startActivity(welcomeExplainIntent);

			}
		}
		// Reached on every path through onCreate except the null-result return, including the
		// offline one after finish().
		activities.add(this);
	}

	/**
	 * An empty code leaves the configuration untouched. Otherwise a code such as "es" becomes the
	 * default Locale, and the base context's resources are updated with it, so later getString
	 * calls use that language.
	 */
	public void changeLang(String lang) {

		if (lang.equalsIgnoreCase(""))
			return;
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * True only when "StartState" in CommonPrefs holds exactly "1", the value saveStartState
	 * writes; a missing key reads as "0".
	 */
	private boolean isStarted() {
		boolean state = false;
		SharedPreferences settings = getSharedPreferences("CommonPrefs",
				MODE_PRIVATE);
		String startedState = settings.getString("StartState", "0");

		if (startedState.equals("1"))
			state = true;

		return state;
	}

	/**
	 * Writes the flag that isStarted reads; commit writes synchronously, and its boolean result is
	 * ignored.
	 */
	private void saveStartState() {
		SharedPreferences settings = getSharedPreferences("CommonPrefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("StartState", "1");

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Reads the "Language" code from the same CommonPrefs file; a missing key gives the empty
	 * string, which changeLang ignores.
	 */
	public void loadLocale() {
		String langPref = "Language";
		SharedPreferences prefs = getSharedPreferences("CommonPrefs",

		Activity.MODE_PRIVATE);
		String language = prefs.getString(langPref, "");
		changeLang(language);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Picked up by onStart the next time this screen comes back to the foreground.
		isStopped = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume, so this branch clears the flag and the isStopped check in
		// onResume then finds it false.
		if (isStopped) {
			isStopped = false;
			checkLocalDBUser();
		}
	}

	/**
	 * Inserts one phone contact in a single batch: a raw contact with no account, a display name,
	 * the call-back number from resources as a mobile number, and a photo when the image resource
	 * decodes. Each data row points at the raw contact through a back reference to its insert's
	 * position in ops.
	 */
	private void createCabinaVirtualContact() {
		Uri selectedImage = Uri
				.parse("android.resource://es.milocutorio.yas/drawable/2130837642");

		Log.i("PACKAGE CODE PATH", getPackageCodePath());
		Log.i("PACKAGE RESOURECE PATH", (getPackageResourcePath()));
		InputStream imageStream = null;
		try {
			// If the resource cannot be opened, imageStream stays null, decodeStream returns null
			// and the photo row is left out.
			imageStream = getContentResolver().openInputStream(selectedImage);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		Bitmap mBitmap = BitmapFactory.decodeStream(imageStream);
		if (imageStream != null) {
			try {
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Taken before any add, so it is 0: the index of the raw-contact insert, which the back
		// references below turn into its new id.
		int rawContactID = ops.size();

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactID)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						"App Locutorio")
				.build());

		ops.add(
				ContentProviderOperation
						.newInsert(
								ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactID)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
								getString(R.string.call_back_number))
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
						.build());

		// Creación del byte array de la imagen
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (mBitmap != null) {
			// PNG is lossless, so the quality value of 75 does not change the bytes.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);
			// Create operation to insert contact photo
			// in to RawContact display photo.
			ops.add(ContentProviderOperation
					.newInsert(
							ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
							rawContactID)
					.withValue(
							ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY,
							1)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					// Image stored in
					// byte array.
					.withValue(
							ContactsContract.CommonDataKinds.Photo.PHOTO,
							stream.toByteArray()).build());

			try {
				stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// All operations are applied as one batch; a RemoteException or
			// OperationApplicationException is only logged.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the launcher's INSTALL_SHORTCUT broadcast for a home-screen icon that opens
	 * WelcomeLogoActivity in a new task, clearing any activities above it.
	 */
	private void createCabinaVirtualShortcut() {
		// Creamos el icono del acceso directo //
		Intent homeScreenShortcut = new Intent(getApplicationContext(),
				WelcomeLogoActivity.class);

		homeScreenShortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeScreenShortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeScreenShortcut.putExtra("duplicate", false);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, homeScreenShortcut);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "App Locutorio");
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
				getApplicationContext(),
				R.drawable.icono_bubble));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPause = true;
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Covers a stop that onStart did not clear; it reloads first and then resets the flag,
		// with the same result as onStart.
		if(isStopped) {
			checkLocalDBUser();
			isStopped = false;
		}

		// Reloads when no user is held, when the shared instance is missing or when it has no PIN,
		// such as after onCreate set up a new user.
		if (user == null || User.getInstance() == null || User.getInstance().getPin() == null) {
			checkLocalDBUser();
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items to the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Leaving this screen ends the whole process, which also closes every other activity. A
		// rotation does not finish it, and offline it has handed over to NoNetworkActivity, which
		// starts it again: the process goes on then.
		if (isFinishing() && Utils.isOnline(this)) {
			moveTaskToBack(true);
			System.exit(0);
		}
	}

	/**
	 * Loads the user record through GestorUser and publishes it with User.setInstance, so screens
	 * reading User.getInstance see the same object held in user.
	 */
	private void checkLocalDBUser() {
		/**
		 * Comprobación de datos de usuario en BD local
		 */
		GestorUser gestorUser = GestorUser.getInstance(this);
		user = gestorUser.getUser();
		User.setInstance(user);
	}

	/**
	 * Registers another screen so that closeAll finishes it.
	 */
	public static void addActivity(Activity a) {
		activities.add(a);
	}

	/**
	 * Calls finish on every registered activity, then ends the process with System.exit(0) in the
	 * same call.
	 */
	public static void closeAll() {
		for (Activity a : activities) {
			a.finish();
		}
		System.exit(0);
	}
}
