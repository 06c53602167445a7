package lorbenix.alpha.cabinavirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.LoginActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.LoginPinActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.NewPinActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.NoNetworkActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.PreLoginActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.Utils;
import lorbenix.alpha.cabinavirtual.aplicacion.WelcomExplainActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.WelcomeLogoActivity;
import lorbenix.alpha.cabinavirtual.asynctask.SecurityPinTask;
import lorbenix.alpha.cabinavirtual.database.DBAdapter;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.User;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, registration and return, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    static final String PHONE = "600111222";
    static final String PIN = "4321";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** A user registered on this phone, as LoginPinActivity stores it. */
    static void storeUser(String simSerial) {
        // User.getInstance gives the shared user to fill; after it is saved the instance is
        // dropped, so the app reads the user back from the database rather than from memory.
        User user = User.getInstance();
        user.setUserTlf(PHONE);
        user.setPin(PIN);
        user.setSimSerial(simSerial);
        GestorUser.getInstance(RuntimeEnvironment.getApplication()).addUser(user);
        User.setInstance(null);
    }

    static PreLoginActivity start() {
        return Robolectric.buildActivity(PreLoginActivity.class).setup().get();
    }

    static String code(String phone) throws InterruptedException {
        // Polls up to about five seconds for an SMS to the number; the code is its last four
        // characters, so a message ending in "1234" gives "1234". If no SMS arrives, sms is null
        // and substring throws.
        Host.waitFor(() -> Host.server.lastSms(phone) != null);
        String sms = Host.server.lastSms(phone);
        return sms.substring(sms.length() - 4);
    }

    static void type(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.loginField)).setText(text);
        screen.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void newInstallCreatesContactAndShortcutThenExplains() throws Exception {
        PreLoginActivity start = start();

        // The first broadcast must be the launcher's install-shortcut action, with a target intent
        // that opens WelcomeLogoActivity.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WelcomeLogoActivity.class.getName(), target.getComponent().getClassName());
        // Queries the stub contacts provider's phones path; the first row must be the app's
        // contact, "App Locutorio", holding the call_back_number string.
        Cursor contacts = start.getContentResolver().query(ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendPath("phones").build(), null, null, null, null);
        assertTrue(contacts.moveToFirst());
        assertEquals("App Locutorio", contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        assertEquals(start.getString(R.string.call_back_number),
                contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        // The shared user holds the serial that Host.setUp gave the SIM, and with no stored user
        // the next screen is the explanation.
        assertEquals(Host.SIM_SERIAL, User.getInstance().getSimSerial());
        assertTrue(Host.next(start) instanceof WelcomExplainActivity);
    }

    @Test
    public void registeringStoresTheUserAndOpensTheDialPad() throws Exception {
        // Explanation, then login with PHONE, then the code screen; the SMS must be the SMSText
        // string followed by the code, and typing that code completes registration.
        WelcomExplainActivity explain = Host.next(start());
        explain.findViewById(R.id.messageButton).performClick();
        LoginActivity login = Host.next(explain);
        type(login, PHONE);
        LoginPinActivity pin = Host.next(login);
        String code = code(PHONE);
        assertEquals(pin.getString(R.string.SMSText) + code, Host.server.lastSms(PHONE));
        type(pin, code);

        Intent dialer = shadowOf(pin).getNextStartedActivity();
        assertEquals(DialerPadActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals(PIN, dialer.getStringExtra("pin"));
        assertEquals(PHONE, dialer.getStringExtra("phoneNumber"));
        // The cached user is dropped so GestorUser reads the stored record, and dropped again so
        // the DBAdapter's helper reads it straight from the database, where the active flag must
        // be set.
        User.setInstance(null);
        User stored = GestorUser.getInstance(pin).getUser();
        assertEquals(PIN, stored.getPin());
        assertEquals(Host.SIM_SERIAL, stored.getSimSerial());
        assertTrue(stored.isActive());
        User.setInstance(null);
        assertTrue(new DBAdapter(pin).getDbHelper().getUser().isActive());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stored, 0);
        // Rewinds the parcel before reading; without it reading would start after the written
        // user.
        parcel.setDataPosition(0);
        assertEquals(PIN, ((User) parcel.readParcelable(User.class.getClassLoader())).getPin());
    }

    @Test
    public void aReturningUserReachesTheDialPad() throws Exception {
        storeUser(Host.SIM_SERIAL);
        // A stored user with this SIM skips the welcome screens and goes straight to the dial pad,
        // passing its pin.
        ActivityController<PreLoginActivity> start = Robolectric.buildActivity(PreLoginActivity.class).setup();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(DialerPadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PIN, next.getStringExtra("pin"));

        // A configuration change recreates the activity without finishing it, and closeApp must
        // give null; finishing and then destroying must give 0.
        Configuration turned = new Configuration(start.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertNull(DialerPadTest.closeApp(() -> start.configurationChange(turned)));
        start.get().finish();
        assertEquals(Integer.valueOf(0), DialerPadTest.closeApp(start::destroy));
    }

    @Test
    public void aFailedServerCheckOffersToTryAgain() throws Exception {
        storeUser(Host.SIM_SERIAL);
        // With the server stopped, the check on the stored user fails and the start opens
        // NoNetworkActivity.
        Host.tearDown();
        assertTrue(Host.next(start()) instanceof NoNetworkActivity);
    }

    @Test
    public void anEmptyFieldOrAnUnknownNumberIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = login.findViewById(R.id.loginField);
        // An empty field gives field_required; an unknown number gives not_customer, starts no
        // screen and sends no SMS.
        type(login, "");
        assertEquals(login.getString(R.string.field_required), field.getError().toString());
        type(login, "699999999");
        assertEquals(login.getString(R.string.not_customer), field.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Host.server.lastSms("699999999"));
    }

    @Test
    public void theThirdWrongCodeBlocksTheUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, PHONE);
        LoginPinActivity pin = Host.next(login);
        // Chooses a code sure to differ from the real one: "0000", or "1111" when the real code is
        // "0000".
        String wrong = code(PHONE).equals("0000") ? "1111" : "0000";
        type(pin, wrong);
        type(pin, wrong);
        assertEquals(pin.getString(R.string.wrong_code), ((EditText) pin.findViewById(R.id.loginField)).getError().toString());
        assertTrue(!pin.isFinishing());
        type(pin, wrong);
        Host.waitFor(pin::isFinishing);
        assertTrue(pin.isFinishing());
        assertNull(shadowOf(pin).getNextStartedActivity());

        // Once blocked, the same number is refused as not a customer.
        type(login, PHONE);
        assertEquals(login.getString(R.string.not_customer), ((EditText) login.findViewById(R.id.loginField)).getError().toString());
    }

    @Test
    public void aFailedBlockRequestLeavesTheCodeScreenOpen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, PHONE);
        LoginPinActivity pin = Host.next(login);
        String wrong = code(PHONE).equals("0000") ? "1111" : "0000";
        // With the server stopped before the third wrong code, the block request fails, and after
        // settling the code screen is still open.
        Host.tearDown();
        for (int i = 0; i < 3; i++) {
            type(pin, wrong);
        }
        Host.settle();
        assertTrue(!pin.isFinishing());
    }

    @Test
    public void aChangedSimOffersToUninstall() {
        // A stored SIM that differs from this phone's leads to a dialog with
        // uninstall_new_sim_msg; its positive button, once the looper runs, starts ACTION_DELETE
        // for the package.
        storeUser("another SIM");
        PreLoginActivity start = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.getString(R.string.uninstall_new_sim_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent uninstall = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:es.milocutorio.yas", uninstall.getDataString());
    }

    @Test
    public void aNewPhoneConfirmsANewCodeThenDials() throws Exception {
        storeUser(Host.SIM_SERIAL);
        List<BasicNameValuePair> otherPhone = new ArrayList<>();
        otherPhone.add(new BasicNameValuePair("url", RuntimeEnvironment.getApplication().getString(R.string.db_host)));
        otherPhone.add(new BasicNameValuePair("phoneNumber", PHONE));
        otherPhone.add(new BasicNameValuePair("imei", Utils.sha1("another device")));
        otherPhone.add(new BasicNameValuePair("security-pin", "1"));
        new SecurityPinTask(null).execute((ArrayList) otherPhone).get();

        // The start then opens NewPinActivity for PHONE; the SMS code leads to the dial pad, and a
        // later start goes straight to the pad.
        NewPinActivity newPin = Host.next(start());
        assertEquals(PHONE, newPin.getIntent().getStringExtra("phoneNumber"));
        type(newPin, code(PHONE));
        assertEquals(DialerPadActivity.class.getName(), shadowOf(newPin).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DialerPadActivity.class.getName(), shadowOf(start()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineWaitsForTheNetworkThenStartsAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network at start, destroying the screen gives null from closeApp and the next
        // screen is NoNetworkActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<PreLoginActivity> start = Robolectric.buildActivity(PreLoginActivity.class).setup();
        assertNull(DialerPadTest.closeApp(start::destroy));
        NoNetworkActivity noNetwork = Host.next(start.get());
        // Retrying while still offline only shows the no-network toast; once the network is back,
        // the retry starts PreLoginActivity again.
        noNetwork.findViewById(R.id.messageButton).performClick();
        assertEquals(noNetwork.getString(R.string.noNetWorkMessage), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noNetwork).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        noNetwork.findViewById(R.id.messageButton).performClick();
        assertEquals(PreLoginActivity.class.getName(), shadowOf(noNetwork).getNextStartedActivity().getComponent().getClassName());
    }
}
