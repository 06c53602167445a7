/*
 * Robolectric tests of the dial pad, driven as a user would. openPad stores a registered user,
 * starts the app and builds DialerPadActivity from the intent that the start screen sends. The
 * static helpers press keys, dial, tap dialog buttons, fake the telephony events of a call-back,
 * and read the ticket; RecentCallsAndFavoritesTest reuses several of them. Timing is left to Host,
 * whose waits and idles let background tasks and the fake server answer before each assertion. The
 * connectivity shadow is switched off and back on to drive the offline paths.
 */
package lorbenix.alpha.cabinavirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import lorbenix.alpha.cabinavirtual.aplicacion.AnswerCallActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.CVOverlayService;
import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.NoNetworkActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.RegistroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dial pad, the call-back with its overlay and ticket, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class DialerPadTest {

    /**
     * Indexed by digit, so KEYS[7] is R.id.seven.
     */
    static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private ConnectivityManager connectivity;
    /**
     * Kept so that tests which remove the network can restore the same info.
     */
    private NetworkInfo online;

    @Before
    public void setUp() throws Exception {
        // Must run before the connectivity lookup, and before every test.
        Host.setUp();
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        online = connectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** A registered user starts the app and reaches the pad, which shows the balance. */
    static ActivityController<DialerPadActivity> openPad() throws Exception {
        // The stored user and the start screen both come from StartAndAccountTest.
        StartAndAccountTest.storeUser(Host.SIM_SERIAL);
        Intent toPad = shadowOf(StartAndAccountTest.start()).getNextStartedActivity();
        ActivityController<DialerPadActivity> pad = Robolectric.buildActivity(DialerPadActivity.class, toPad).setup();
        // The digits field holds the balance text once it has loaded, which is when a euro sign
        // appears.
        Host.waitFor(() -> digits(pad.get()).contains("€"));
        return pad;
    }

    static String digits(Activity pad) {
        return ((EditText) pad.findViewById(R.id.digits)).getText().toString();
    }

    static String rate(Activity pad) {
        return ((TextView) pad.findViewById(R.id.dynamicRateFld)).getText().toString();
    }

    static String balance(Activity pad, String amount) {
        // The same "#0.00" format as the app: "12.50" parses to 12.5 and is shown as "12.50 €",
        // after the initial balance label.
        return pad.getString(R.string.initial_balance) + " " + new DecimalFormat("#0.00").format(Float.parseFloat(amount)) + " €";
    }

    static void press(Activity pad, String keys) {
        for (char key : keys.toCharArray()) {
            // key - '0' turns '7' into 7; any non-digit, such as '+', falls outside the array and
            // throws.
            pad.findViewById(KEYS[key - '0']).performClick();
        }
    }

    /** Types the number, taps Dial and waits for the dialog that the rate brings. */
    static AlertDialog dial(Activity pad, String number) throws InterruptedException {
        // Taken before dialing so that the wait below ends on a new dialog, not on one left from
        // earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        press(pad, number);
        pad.findViewById(R.id.dialButton).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the work queued by the click run before the caller goes on.
        Host.idle();
    }

    /**
     * Dials, confirms, and follows the call-back until it is answered, with the overlay shown; the
     * answered state reports offhookNumber.
     */
    static ActivityController<AnswerCallActivity> callBack(ActivityController<DialerPadActivity> pad, String number, String offhookNumber) throws Exception {
        // With an empty number nothing is typed, so Dial reuses the digits still in the field.
        tap(dial(pad.get(), number), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> shadowOf(pad.get()).peekNextStartedActivity() != null);
        Intent toAnswer = shadowOf(pad.get()).getNextStartedActivity();
        assertEquals(AnswerCallActivity.class.getName(), toAnswer.getComponent().getClassName());
        // Pausing and stopping the pad matches what happens when the answer screen covers it.
        pad.pause().stop();
        ActivityController<AnswerCallActivity> answer = Robolectric.buildActivity(AnswerCallActivity.class, toAnswer).setup();
        TelephonyManager tm = (TelephonyManager) answer.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing from the call-back number with the +34 prefix comes first, followed by the
        // answered state.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+34" + answer.get().getString(R.string.call_back_number));
        shadowOf(tm).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, offhookNumber);
        Intent toOverlay = shadowOf(answer.get()).getNextStartedService();
        assertEquals(CVOverlayService.class.getName(), toOverlay.getComponent().getClassName());
        // flags 0 and startId 1, as for a first start of the service.
        Robolectric.buildService(CVOverlayService.class, toOverlay).create().startCommand(0, 1);
        return answer;
    }

    static void hangUp(ActivityController<AnswerCallActivity> answer) {
        TelephonyManager tm = (TelephonyManager) answer.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The idle state stands for hanging up; the answer screen must then be finishing, and it
        // is destroyed here.
        shadowOf(tm).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(answer.get().isFinishing());
        answer.pause().stop().destroy();
    }

    static void assertTicket(String price, String destination) {
        Dialog ticket = ShadowDialog.getLatestDialog();
        // The price field has ": " in front of the amount.
        assertEquals(": " + price, ((TextView) ticket.findViewById(R.id.ticketPriceField)).getText().toString());
        assertEquals(destination, ((TextView) ticket.findViewById(R.id.ticketDestinationField)).getText().toString());
        // The regex requires 1 to 9 seconds, so a ticket showing zero seconds fails.
        assertTrue(((TextView) ticket.findViewById(R.id.ticketDurationField)).getText().toString().matches("00:00:0[1-9]"));
    }

    @Test
    public void thePadOpensWithTheBalance() throws Exception {
        DialerPadActivity pad = openPad().get();
        assertEquals(balance(pad, "12.50"), digits(pad));
    }

    @Test
    public void typingShowsTheLiveRateFromThreeDigitsOrFourAfter00() throws Exception {
        DialerPadActivity pad = openPad().get();
        press(pad, "60");
        Host.settle();
        // Two digits are too few for a rate.
        assertEquals("", rate(pad));
        press(pad, "01");
        Host.finishTasks();
        // Only the first two digits are checked here.
        assertEquals("60", digits(pad).substring(0, 2));
        assertEquals("España móvil 0.05 €/min.", rate(pad));

        pad.findViewById(R.id.new_delete).performLongClick();
        // A long press on delete clears both the digits and the rate.
        assertEquals("", digits(pad) + rate(pad));
        press(pad, "004");
        Host.settle();
        // After 00, three digits are still too few; the fourth, 0044, brings the rate.
        assertEquals("", rate(pad));
        press(pad, "4");
        Host.waitFor(() -> rate(pad).length() > 0);
        assertEquals("Reino Unido 0.08 €/min.", rate(pad));

        pad.findViewById(R.id.new_delete).performLongClick();
        // A long press on zero enters the plus sign, so the field reads "+5931".
        pad.findViewById(R.id.zero).performLongClick();
        press(pad, "5931");
        Host.waitFor(() -> rate(pad).length() > 0);
        assertEquals("+5931", digits(pad));
        assertEquals("Ecuador 0.12 €/min.", rate(pad));
    }

    @Test
    public void pickingAContactFillsTheNumber() throws Exception {
        DialerPadActivity pad = openPad().get();
        Uri ana = addContact(pad, "Ana", "+44 20 7946 0000");
        pad.findViewById(R.id.contacts_button).performClick();
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        // The pad asks for a phone row, not a whole contact.
        assertEquals(Phone.CONTENT_TYPE, pick.getType());
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ana));
        Host.waitFor(() -> digits(pad).startsWith("+44"));
        assertEquals("+44 20 7946 0000", digits(pad));
        // The toast text is the Spanish one that the test resources give.
        assertEquals("Ana seleccionado", ShadowToast.getTextOfLatestToast());
    }

    /** A contact on the phone, as the contacts app would add it; returns its phone row. */
    static Uri addContact(Activity activity, String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 creates the raw contact that the two data rows refer back to.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number).build());
        ContentProviderResult[] results = activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // results[2] belongs to the phone row, and its id appended to Phone.CONTENT_URI is what a
        // contact picker returns.
        return Uri.withAppendedPath(Phone.CONTENT_URI, results[2].uri.getLastPathSegment());
    }

    @Test
    public void aCallBackShowsTheOverlayThenTheTicketAndCharges() throws Exception {
        ActivityController<DialerPadActivity> pad = openPad();
        AlertDialog price = dial(pad.get(), "612345678");
        // The rate dialog names the destination and ends with its price per minute.
        assertEquals("España móvil", shadowOf(price).getTitle().toString());
        assertTrue(shadowOf(price).getMessage().toString().endsWith(": 0.05 €/min."));

        // As on a phone, the answered state comes with an empty number (the shadow gives null).
        ActivityController<AnswerCallActivity> answer = callBack(pad, "", "");
        WindowManager.LayoutParams overlay = (WindowManager.LayoutParams) CVOverlayService.getCallingTimeView().getRootView().getLayoutParams();
        assertTrue((overlay.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // 12.50 € at 0.05 €/min gives 250 minutes; 249 is accepted as well, which allows for float
        // rounding.
        assertTrue(CVOverlayService.getCallingTimeView().getText().toString().matches("2(49|50) min\\."));
        assertEquals("0.05 €/min.", CVOverlayService.getCallingBalanceView().getText().toString());
        // Waits until the counter has switched from minutes to elapsed time.
        Host.waitFor(() -> CVOverlayService.getCallingTimeView().getText().toString().startsWith("00:00:0"));
        assertTrue(CVOverlayService.getCallingTimeView().getText().toString().matches("00:00:0[0-9]"));

        hangUp(answer);
        pad.restart().resume();
        // One started minute at 0.05 € is charged.
        assertTicket(new DecimalFormat("#0.00").format(0.05f) + " €", "España móvil");
        ShadowDialog.getLatestDialog().findViewById(R.id.goodQualityBtn).performClick();
        // The server records the rating under the number with 34 in front.
        Host.waitFor(() -> "GOOD".equals(Host.server.qualityOf("34612345678")));
        assertEquals("GOOD", Host.server.qualityOf("34612345678"));
        // 12.50 less the 0.05 charged.
        Host.waitFor(() -> digits(pad.get()).equals(balance(pad.get(), "12.45")));
        assertEquals(balance(pad.get(), "12.45"), digits(pad.get()));
    }

    @Test
    public void aCallEndingOfflineShowsItsTicketOnceOnline() throws Exception {
        ActivityController<DialerPadActivity> pad = openPad();
        // Here the answered state reports the call-back number itself.
        hangUp(callBack(pad, "612345678", "+34" + pad.get().getString(R.string.call_back_number)));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pad.restart().resume();
        // Resuming without network sends the pad to NoNetworkActivity, tagged with the end-call
        // action.
        NoNetworkActivity noNetwork = Host.next(pad.get());
        assertEquals("CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK", noNetwork.getIntent().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The retry button only moves on once the network is back, so the network is restored
        // first.
        noNetwork.findViewById(R.id.messageButton).performClick();
        Intent back = shadowOf(noNetwork).getNextStartedActivity();
        assertEquals(DialerPadActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK", back.getAction());
        // The action carried over makes the new pad show the ticket when it is set up.
        Robolectric.buildActivity(DialerPadActivity.class, back).setup();
        assertTicket(new DecimalFormat("#0.00").format(0.05f) + " €", "España móvil");
    }

    static boolean ticketShown() {
        // Needs some dialog to exist already; in these tests the rate dialog from dialing is one.
        return ShadowDialog.getLatestDialog().findViewById(R.id.ticketPriceField) != null;
    }

    @Test
    public void aFailedLastCallRequestShowsNoTicket() throws Exception {
        ActivityController<DialerPadActivity> pad = openPad();
        hangUp(callBack(pad, "612345678", ""));
        // Host is torn down before the pad resumes, so the request for the last call fails and no
        // ticket may appear.
        Host.tearDown();
        pad.restart().resume();
        assertTrue(!ticketShown());
    }

    @Test
    public void aCallThatTheServerHasNotRecordedYetShowsNoTicketOfTheCallBefore() throws Exception {
        ActivityController<DialerPadActivity> pad = openPad();
        // The two calls are made through the recent calls test's helper.
        RecentCallsAndFavoritesTest.call(pad.get(), "612345678");
        RecentCallsAndFavoritesTest.call(pad.get(), "00442079460000");
        RecentCallsAndFavoritesTest.fromMenu(pad.get(), R.id.recents_call_menu);
        Intent ended = new Intent(pad.get(), DialerPadActivity.class).setAction("CABINA_VIRTUAL_END_CALL_ACTION_NO_NETWORK");
        // An end-call intent with no new call recorded must not show the ticket of an earlier
        // call.
        Robolectric.buildActivity(DialerPadActivity.class, ended).setup();
        assertTrue(!ticketShown());
        // Both calls are still listed.
        assertEquals(2, RegistroActivity.getLlamadas().size());
    }

    @Test
    public void badNumbersFreeDestinationsAndRefusedCallBacksGetTheirDialogs() throws Exception {
        ActivityController<DialerPadActivity> pad = openPad();
        DialerPadActivity activity = pad.get();
        AlertDialog bad = dial(activity, "555123456");
        // 555 numbers get the bad-number message.
        assertEquals(activity.getString(R.string.bad_number_dialog), shadowOf(bad).getMessage().toString());

        AlertDialog free = dial(activity, "900123456");
        // 900 numbers are free destinations and get their own message.
        assertEquals(activity.getString(R.string.no_fee_error), shadowOf(free).getMessage().toString());

        AlertDialog satellite = dial(activity, "00881612345678");
        assertEquals("Satélite", shadowOf(satellite).getTitle().toString());
        tap(satellite, DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != satellite);
        // Confirming a satellite rate beyond the balance gives the refusal, and no call-back
        // screen is started.
        assertEquals("saldo insuficiente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theMenuUpdatesTheBalanceOnlyOnlineWritesToTheShopAndClosesTheApp() throws Exception {
        DialerPadActivity pad = openPad().get();
        // A typed digit replaces the balance, so the update has something to restore.
        pad.findViewById(R.id.one).performClick();
        assertTrue(shadowOf(pad).clickMenuItem(R.id.action_update_balance));
        Host.waitFor(() -> digits(pad).contains("€"));
        assertEquals(balance(pad, "12.50"), digits(pad));

        Activity mail = RecentCallsAndFavoritesTest.fromMenu(pad, R.id.action_mail);
        Intent toMailApp = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, toMailApp.getAction());
        // EmailActivity hands a mailto address to the system's mail app.
        assertEquals("mailto:" + pad.getString(R.string.support_mail), toMailApp.getDataString());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(shadowOf(pad).clickMenuItem(R.id.action_update_balance));
        // Offline, the update only shows the no-network toast.
        assertEquals(pad.getString(R.string.noNetWorkMessage), ShadowToast.getTextOfLatestToast());

        // Closing must call System.exit with a status.
        assertNotNull(closeApp(() -> shadowOf(pad).clickMenuItem(R.id.action_close)));
        assertTrue(pad.isFinishing());
    }

    /** Runs the action, which must end the app with System.exit; returns the exit status. */
    @SuppressWarnings("removal")
    static Integer closeApp(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // An array, because the anonymous class can only capture an effectively final variable.
        Integer[] status = new Integer[1];
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, including setting the manager back in finally.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // The throw keeps the exit from ending the test JVM.
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the app's System.exit, stopped here
        } finally {
            // Restores the earlier manager whether or not the action exited.
            System.setSecurityManager(before);
        }
        // Null when the action never called System.exit.
        return status[0];
    }
}
