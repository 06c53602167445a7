package lorbenix.alpha.cabinavirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.FavoriteActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.RegistroActivity;
import lorbenix.alpha.cabinavirtual.modelo.GestorFavorites;
import lorbenix.alpha.cabinavirtual.modelo.Llamada;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recent calls and favourites. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsAndFavoritesTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** Dials and confirms; the call-back is recorded on the server. */
    static void call(DialerPadActivity pad, String number) throws Exception {
        // Confirms the dial dialog, then polls up to 500 times at 10 ms, about five seconds, for
        // the pad to start its next activity, and pops that intent so later checks on the pad
        // start from an empty queue.
        DialerPadTest.tap(DialerPadTest.dial(pad, number), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> shadowOf(pad).peekNextStartedActivity() != null);
        shadowOf(pad).getNextStartedActivity();
    }

    static View row(Activity list, int position) {
        ListView listView = list.findViewById(android.R.id.list);
        // A ListView has no row views until it is laid out; populateItems makes the adapter's
        // rows, so getChildAt(position) returns a row, or null when the position is past the end.
        shadowOf(listView).populateItems();
        return listView.getChildAt(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click started nothing; if another screen opened, the cast to T fails
     * where the result is assigned.
     */
    static <T extends Activity> T fromMenu(Activity screen, int item) throws Exception {
        shadowOf(screen).clickMenuItem(item);
        return Host.next(screen);
    }

    /**
     * Both checks must hold, so a list still holding items, or one with no items but no
     * empty-state view shown, does not count as empty.
     */
    static boolean empty(Activity list) {
        return list.findViewById(R.id.layout_vacio).getVisibility() == View.VISIBLE
                && ((ListView) list.findViewById(android.R.id.list)).getCount() == 0;
    }

    static void assertDialDialog(Activity pad, String destination) throws InterruptedException {
        // Waits up to about five seconds for any alert dialog and compares its title with the
        // destination's name, so earlier dialogs must be reset before this is called.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(destination, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void recentCallsListNewestFirstAndOfferTheirActions() throws Exception {
        DialerPadActivity pad = DialerPadTest.openPad().get();
        // The list puts the newest call first: "00442079460000" is shown as "442079460000" with
        // the 00 dropped, and "612345678" as "34612345678" with 34 in front.
        call(pad, "612345678");
        call(pad, "00442079460000");
        RegistroActivity registro = fromMenu(pad, R.id.recents_call_menu);
        assertEquals(2, ((ListView) registro.findViewById(android.R.id.list)).getCount());
        assertEquals("442079460000", text(row(registro, 0), R.id.nameNumViewList));
        assertEquals("34612345678", text(row(registro, 1), R.id.numViewList));

        // Marks the older call as favourite, then re-dials the newest, whose intent carries the
        // action CABINA_VIRTUAL_REGISTRO_CALL.
        row(registro, 1).findViewById(R.id.favoriteRegistroButton).performClick();
        row(registro, 0).findViewById(R.id.callRegistroButton).performClick();
        Intent again = shadowOf(registro).getNextStartedActivity();
        assertEquals("CABINA_VIRTUAL_REGISTRO_CALL", again.getAction());
        // Clears the dialogs left by the earlier calls so assertDialDialog can only see the one
        // the new pad opens, which must name the destination "Reino Unido".
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(DialerPadActivity.class, again).setup();
        assertDialDialog(pad, "Reino Unido");

        FavoriteActivity favorites = fromMenu(registro, R.id.favorite_contacts);
        // The call marked from the recents list is row 0 of the favourites screen opened from the
        // recents menu.
        assertEquals("34612345678", text(row(favorites, 0), R.id.numViewFavorite));

        // A call's cost: seconds at a price a minute.
        assertEquals(0.1f, new Llamada("7", null, "", "", "", 120, "0.05", "").getCostoLLamada(), 1e-6f);
    }

    @Test
    public void callsThatCouldNotBeFetchedAtOpeningShowOnResume() throws Exception {
        DialerPadActivity pad = DialerPadTest.openPad().get();
        call(pad, "612345678");
        ConnectivityManager cm = (ConnectivityManager) pad.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network when the screen is built, the recents list shows empty even though the
        // server holds a call.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<RegistroActivity> registro = Robolectric.buildActivity(RegistroActivity.class).setup();
        assertTrue(empty(registro.get()));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Pausing and resuming with the network back fetches the calls again; the empty-state view
        // goes and the call appears in row 0.
        registro.pause().resume();
        assertEquals(View.GONE, registro.get().findViewById(R.id.layout_vacio).getVisibility());
        assertEquals("34612345678", text(row(registro.get(), 0), R.id.numViewList));

        // With the server stopped, the static call list is cleared so a new screen cannot show
        // calls kept from the earlier screen, and the failed fetch leaves it empty.
        Host.tearDown();
        RegistroActivity.getLlamadas().clear();
        assertTrue(empty(Robolectric.buildActivity(RegistroActivity.class).setup().get()));
    }

    @Test
    public void aDeletedCallLeavesTheListAndStaysHidden() throws Exception {
        DialerPadActivity pad = DialerPadTest.openPad().get();
        call(pad, "612345678");
        RegistroActivity registro = fromMenu(pad, R.id.recents_call_menu);
        row(registro, 0).findViewById(R.id.deleteRegistroButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting asks for confirmation first, and once it is confirmed the list is empty at
        // once.
        DialerPadTest.tap(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty(registro));

        // Settling lets the deletion finish; the static list is then cleared so the new screen
        // shows only what it fetches, and the deleted call must not come back.
        Host.settle();
        RegistroActivity.getLlamadas().clear();
        assertTrue(empty(Robolectric.buildActivity(RegistroActivity.class).setup().get()));
    }

    /** Picks the contact from the contacts picker (the phone's part) and waits for the list. */
    static void pick(FavoriteActivity favorites, android.net.Uri contact, int expected) throws Exception {
        // The favourites button starts the contacts picker for a result, and the test answers in
        // the phone's place with RESULT_OK and the contact's URI.
        favorites.findViewById(R.id.favoriteButtonFavorite).performClick();
        Intent pick = shadowOf(favorites).getNextStartedActivityForResult().intent;
        shadowOf(favorites).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        ListView list = favorites.findViewById(android.R.id.list);
        // Waits until the count reaches the expected value, then settles so that any late extra
        // addition would show in the final count check.
        Host.waitFor(() -> list.getCount() == expected);
        Host.settle();
        assertEquals(expected, list.getCount());
    }

    @Test
    public void favoritesAreAddedOnceCalledAndCleared() throws Exception {
        ActivityController<DialerPadActivity> pad = DialerPadTest.openPad();
        FavoriteActivity favorites = fromMenu(pad.get(), R.id.favorite_contacts);
        assertTrue(empty(favorites));

        pick(favorites, DialerPadTest.addContact(favorites, "Ana", "0044 20 7946 0000"), 1);
        android.net.Uri luis = DialerPadTest.addContact(favorites, "Luis", "612 345 678");
        // Picking Luis a second time leaves two favourites, in the list and in GestorFavorites, so
        // a contact already present is not added again.
        pick(favorites, luis, 2);
        pick(favorites, luis, 2);
        assertEquals(2, GestorFavorites.getInstance(favorites).getFavorites().size());
        assertEquals(View.GONE, favorites.findViewById(R.id.layout_vacio).getVisibility());

        // Row 1 is Luis; the call intent carries the number as the contact holds it, spaces kept,
        // under action CALL_FAVORITE, and the new pad names its destination "España móvil".
        row(favorites, 1).findViewById(R.id.mLlamar).performClick();
        Intent dial = shadowOf(favorites).getNextStartedActivity();
        assertEquals("CALL_FAVORITE", dial.getAction());
        assertEquals("612 345 678", dial.getStringExtra("destinationNumber"));
        Robolectric.buildActivity(DialerPadActivity.class, dial).setup();
        assertDialDialog(pad.get(), "España móvil");

        // For a contact with no name, the name field shows its number instead.
        pick(favorites, DialerPadTest.addContact(favorites, null, "699 000 111"), 3);
        assertEquals("699 000 111", text(row(favorites, 2), R.id.nameNumViewFavorite));

        favorites.findViewById(R.id.binButtonFavorite).performClick();
        // The bin button clears every favourite after confirmation; settling lets the removal
        // finish before the stored count is checked.
        DialerPadTest.tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty(favorites));
        Host.settle();
        assertEquals(0, GestorFavorites.getInstance(favorites).getFavorites().size());
    }
}
