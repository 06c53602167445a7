/*
 * Shows the recent-calls list, kept in a static list shared by all instances and by the static
 * helpers. On create and on resume, when online and the list is empty, it fetches calls with
 * LastCallTask, waiting on the UI thread. It then adds each call that the GestorLlamadas store has
 * not marked deleted. RegistroCursorAdapter is built over that same list, so edits show after
 * notifyDataSetChanged, and mostrarOcultarLayout shows the empty-list notice when the list has no
 * calls. Public methods start a call through DialerPadActivity, delete one call or all calls, and
 * add favourites through tasks.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.AddFavoriteTask;
import lorbenix.alpha.cabinavirtual.asynctask.ClearTask;
import lorbenix.alpha.cabinavirtual.asynctask.LastCallTask;
import lorbenix.alpha.cabinavirtual.modelo.Contacto;
import lorbenix.alpha.cabinavirtual.modelo.GestorLlamadas;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.Llamada;
import lorbenix.alpha.cabinavirtual.modelo.User;

import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends ListActivity {

	private ListView listView;
	public static final String DEBUG_TAG = "Debug";
	/**
	 * Static, so it is shared across instances; a row click and callFromRegistro set it, and
	 * getChosenContact reads it.
	 */
	private static Contacto chosenContact;
	private RegistroCursorAdapter registroCursorAdapter;
	private Cursor cursor;
	LinearLayout layoutVacio;
	/**
	 * Static, so it outlives this activity; a non-empty list skips the server fetch in onCreate
	 * and onResume.
	 */
	private static List<Llamada> llamadas = new ArrayList<Llamada>();
	private User user;
	/**
	 * Static and cleared at the end of the first onCreate; until then addLastCall ignores the
	 * calls it is given.
	 */
	private static boolean firstTime = true;

	/**
	 * Still true while setContentView calls onContentChanged, so the list is not built before
	 * layoutVacio is found; set false right after.
	 */
	private boolean primeraVez = true;

	private Bundle savedInstanceState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activación de la traza
		ExceptionHandler.register(this,
				getString(R.string.tracePath));

		this.savedInstanceState = savedInstanceState;

		setContentView(R.layout.history_custom_list);
		primeraVez = false;
		layoutVacio = (LinearLayout) findViewById(R.id.layout_vacio);

		listView = getListView();

		user = User.getInstance();

		// Reloads from the local database when the shared instance has no PIN, the value the
		// request below sends.
		if (user.getPin() == null) {
			GestorUser gestorUser = GestorUser.getInstance(this);
			user = gestorUser.getUser();
			User.setInstance(user);
		}

		if (Utils.isOnline(this)) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
			params.add(new BasicNameValuePair("url", getString(R.string.test_connection_host)));
			params.add(new BasicNameValuePair("function",
					getString(R.string.cc_obtener_llamadas)));
			params.add(new BasicNameValuePair("pin", user.getPin()));
			params.add(new BasicNameValuePair("no_contestadas", "1"));
			params.add(new BasicNameValuePair("order_col", "fecha"));
			params.add(new BasicNameValuePair("order_dir", "desc"));
			params.add(new BasicNameValuePair("num_filas",
					getString(R.string.limit_calls)));

			JSONObject jsonLastCalls = null;

			// Fetches only into an empty list, so returning to this screen does not add the same
			// calls twice.
			if (llamadas != null && llamadas.size() == 0) {
				try {
					jsonLastCalls = (JSONObject) new LastCallTask(this)
							.execute((ArrayList) params)
							.get();

					// A failed request (null) gives no calls.
					JSONArray listaLlamadas = jsonLastCalls == null ? new JSONArray()
							: jsonLastCalls.getJSONArray("datos");
					// Each entry holds an "id" and a "datos" array read by position: 0 is the date
					// and time, 2 the phone number, 3 an int, and 1, 4 and 5 strings passed to
					// Llamada.
					for (int i = 0; i < listaLlamadas.length(); i++) {
						String id = ((JSONObject) listaLlamadas.get(i))
								.getString("id");
						JSONArray llamadaArray = listaLlamadas.getJSONObject(i)
								.getJSONArray("datos");
						String fechaLlamada = llamadaArray.getString(0);
						String[] splitDate = fechaLlamada.split(" ");

						// The first two space-separated parts are joined with " - ", so "d t"
						// becomes "d - t", the date form used in the "date/number" deleted-call
						// key.
						fechaLlamada = splitDate[0] + " - " + splitDate[1];
						String tel = llamadaArray.getString(2);

						// Solo se añaden las llamadas no borradas localmente.
						if(!GestorLlamadas.getGestor(this).isDeleted(fechaLlamada
								+ "/" + tel))
							addLlamada(new Llamada(id, null, fechaLlamada,
								llamadaArray.getString(1), llamadaArray
										.getString(2), llamadaArray.getInt(3),
								llamadaArray.getString(4), llamadaArray
										.getString(5)));

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Builds the adapter even when nothing was fetched, so the empty-list notice still
		// appears.
		cargarLista();

		// Registers this screen so that PreLoginActivity.closeAll finishes it.
		PreLoginActivity.addActivity(this);
		// From here on, addLastCall inserts calls at the front of the list.
		firstTime = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards the static list before its size is read below.
		if (llamadas == null)
			llamadas = new ArrayList<Llamada>();

		// Same fallback as in onCreate: the local database supplies the user when the shared one
		// has no PIN.
		if (this.user == null) {
			user = User.getInstance();
			if (User.getInstance().getPin() == null) {
				GestorUser gestorUser = GestorUser.getInstance(this);
				user = gestorUser.getUser();
				User.setInstance(user);
			}
		}

		// Repeats the fetch from onCreate while the list is still empty, and afterwards it
		// refreshes the adapter and the empty-list notice.
		if (Utils.isOnline(this) && llamadas.size() == 0) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(
					2);
			params.add(new BasicNameValuePair("url",
					getString(R.string.test_connection_host)));
			params.add(new BasicNameValuePair("function",
					getString(R.string.cc_obtener_llamadas)));
			params.add(new BasicNameValuePair("pin", user.getPin()));
			params.add(new BasicNameValuePair("no_contestadas", "1"));
			params.add(new BasicNameValuePair("order_col", "fecha"));
			params.add(new BasicNameValuePair("order_dir", "desc"));
			params.add(new BasicNameValuePair("num_filas",
					getString(R.string.limit_calls)));

			JSONObject jsonLastCalls = null;

			try {
				jsonLastCalls = (JSONObject) new LastCallTask(this)
						.execute((ArrayList) params)
						.get();

				// A null reply counts as no calls, so the loop is skipped.
				JSONArray listaLlamadas = jsonLastCalls == null ? new JSONArray() : jsonLastCalls.getJSONArray("datos");
				for (int i = 0; i < listaLlamadas.length(); i++) {
					String fechaLlamada;

					String id;
					JSONArray llamadaArray = listaLlamadas.getJSONObject(i)
							.getJSONArray("datos");
					id = ((JSONObject) listaLlamadas.get(i)).getString("id");
					fechaLlamada = llamadaArray.getString(0);
					String[] splitDate = fechaLlamada.split(" ");

					fechaLlamada = splitDate[0] + " - " + splitDate[1];
					String tel = llamadaArray.getString(2);

					// Same filter as in onCreate: calls whose "date/number" key GestorLlamadas
					// reports as deleted are left out.
					if(!GestorLlamadas.getGestor(this).isDeleted(fechaLlamada
							+ "/" + tel))
						addLlamada(new Llamada(id, null, fechaLlamada,
							llamadaArray.getString(1), llamadaArray
									.getString(2), llamadaArray.getInt(3),
							llamadaArray.getString(4), llamadaArray
									.getString(5)));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter shows this same list: it and the empty-list notice follow the calls added.
			registroCursorAdapter.notifyDataSetChanged();
			mostrarOcultarLayout();
		}
	};

	public static Contacto getChosenContact() {
		return chosenContact;
	}

	public static void setChosenContact(Contacto chosenContact) {
		RegistroActivity.chosenContact = chosenContact;
	}

	/**
	 * Returns the first element, which is the newest call given the "desc" order and front
	 * insertion. An empty list yields a new Llamada instead of null.
	 */
	public static Llamada getCallBeforeLast() {
		Llamada llamada;
		if (llamadas.size() > 0)
			llamada = llamadas.get(0);
		else
			llamada = new Llamada();
		return llamada;
	}

	/**
	 * Appends to the end, which keeps the server's newest-first order during a fetch.
	 */
	public static void addLlamada(Llamada llamada) {
		llamadas.add(llamada);
	}

	/**
	 * Puts a new call at the front, where getCallBeforeLast reads it; ignored before the first
	 * onCreate finishes.
	 */
	public static void addLastCall(Llamada llamada) {
		if (!firstTime)
			llamadas.add(0, llamada);
	}

	/**
	 * Removes the first element equal to the given call; the adapter shows this only after
	 * notifyDataSetChanged.
	 */
	public static void removeCall(Llamada llamada) {
		llamadas.remove(llamada);
	}

	/**
	 * Returns the live list that the adapter shows, so changes made through it reach the adapter.
	 */
	public static List<Llamada> getLlamadas() {
		return llamadas;
	}

	public RegistroCursorAdapter getRegistroCursorAdapter() {
		return registroCursorAdapter;
	}

	/**
	 * Each run creates a new adapter over the same static list and sets it on the ListView.
	 */
	private void cargarLista() {

		registroCursorAdapter = new RegistroCursorAdapter(this,
				R.layout.registro_list_layout_2, (ArrayList) llamadas);
		setListAdapter(registroCursorAdapter);
		/**
		 * Mostrar LinearLayout "No hay llamadas" o esconderlo según el número
		 * de llamadas.
		 */
		mostrarOcultarLayout();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Skipped during the setContentView call in onCreate; later content changes rebuild the
		// list.
		if (!primeraVez)
			cargarLista();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String nombreSeleccionado = ((TextView) v
				.findViewById(R.id.nameNumViewList)).getText().toString();
		String numeroSeleccionado = ((TextView) v.findViewById(R.id.numViewList))
				.getText().toString();

		ImageView imageView = (ImageView) v.findViewById(R.id.pictureViewList);

		// The chosen contact always gets Uri.EMPTY as its photo.
		Uri uriPhoto = Uri.EMPTY;

		chosenContact = new Contacto(nombreSeleccionado, numeroSeleccionado,
				uriPhoto);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.favorite_contacts:
			Intent favoriteIntent = new Intent(RegistroActivity.this,
					FavoriteActivity.class);
			// The PIN comes from DialerPadActivity's current user, not from this screen's user
			// field.
			favoriteIntent.putExtra("pin", DialerPadActivity.getCurrentUser()
					.getPin());
			startActivity(favoriteIntent);
			return true;
		case R.id.recents_call_menu:
			// Starts another instance of this same screen, passing the PIN extra.
			Intent abrirRegistroIntent = new Intent(RegistroActivity.this,
					RegistroActivity.class);
			abrirRegistroIntent.putExtra("pin", DialerPadActivity.getCurrentUser()
					.getPin());
			startActivity(abrirRegistroIntent);
			return true;
		case R.id.action_close:
			// Finishes every registered screen and ends the process.
			PreLoginActivity.closeAll();
			return true;
		case R.id.action_settings:
			Intent settingsIntent = new Intent(RegistroActivity.this,
					SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		case R.id.action_help:
			Intent helpIntent = new Intent(RegistroActivity.this,
					HelpActivity.class);
			startActivity(helpIntent);
			return true;
		default:
			// Unknown items are reported as unhandled without calling the superclass.
			return false;
		}
	}

	/**
	 * Mostrar/ocultar LinearLayout 'No hay llamadas en el Registro'
	 */
	public void mostrarOcultarLayout() {
		if (llamadas.size() == 0) {
			layoutVacio.setVisibility(View.VISIBLE);
		} else {
			layoutVacio.setVisibility(View.GONE);
		}
	}

	/**
	 * Llamada saliente desde el Registro
	 *
	 * @param numToCall
	 * @param contact
	 */
	public void callFromRegistro(String numToCall, Contacto contact) {
		// The number is put on this activity's own intent and on the dialer intent;
		// FLAG_ACTIVITY_SINGLE_TOP delivers the intent to a DialerPadActivity already on top
		// instead of starting a new one.
		getIntent().putExtra("destinationNumber", numToCall);
		RegistroActivity.setChosenContact(contact);
		Intent dialerPadIntent = new Intent(RegistroActivity.this,
				DialerPadActivity.class);
		dialerPadIntent.putExtra("destinationNumber", numToCall);
		dialerPadIntent.setAction("CABINA_VIRTUAL_REGISTRO_CALL");
		dialerPadIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(dialerPadIntent);
	}

	/**
	 * Borrado de un registro (llamada), o de todos si no se indica contacto.
	 */
	public void clearRegistro(final Contacto contact, final String dateAndNumber) {
		// A null contact clears everything: ClearTask gets the table name instead of a single
		// call's key.
		if (contact == null) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						new ClearTask(RegistroActivity.this)
								.execute("llamadasTable");
						// Only the adapter is notified here; the shared list itself is not emptied
						// on this path.
						registroCursorAdapter.notifyDataSetChanged();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = getString(R.string.clear_all_last_calls);
			builder.setMessage(msg)
					.setPositiveButton("Ok", dialogClickListener)
					.setNegativeButton(R.string.cancel, dialogClickListener)
					.setCancelable(true).show();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						new ClearTask(RegistroActivity.this)
								.execute(dateAndNumber);
						// Iterates over a copy so that removeCall can change the real list inside
						// the loop without a ConcurrentModificationException; every call matching
						// the "date - time/number" key is removed, not just the first one.
						for (Llamada llamada : new ArrayList<Llamada>(llamadas))
							if (dateAndNumber.equals(llamada.getFechaString() + "/" + llamada.getNumeroTel()))
								removeCall(llamada);
						registroCursorAdapter.notifyDataSetChanged();
						mostrarOcultarLayout();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog shows the contact's name as its message, under the delete-one title.
			String msg = contact.getNombre();
			builder.setTitle(R.string.delete_one_history);
			builder.setMessage(msg)
					.setPositiveButton("Ok", dialogClickListener)
					.setNegativeButton(R.string.cancel, dialogClickListener)
					.setCancelable(true).show();
		}
	}

	/**
	 * Método para añadir nuevo contacto favorito, llamar a AddFavoriteTask.
	 *
	 * @param c
	 */
	public void addFavorite(Contacto c) {
		// The toast is shown as soon as the task is started, without waiting for it to finish.
		new AddFavoriteTask(this).execute(c);
		Toast.makeText(this,
				c.getNombre() + " " + getString(R.string.addedToFavorite),
				Toast.LENGTH_LONG).show();
	}
}
