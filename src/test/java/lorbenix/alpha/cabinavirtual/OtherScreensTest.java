package lorbenix.alpha.cabinavirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.aplicacion.CopyrightActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.HelpActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Help, settings, the shop's data and crash traces. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private DialerPadActivity pad;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        pad = DialerPadTest.openPad().get();
    }

    @After
    public void tearDown() {
        // anUncaughtExceptionsTraceReachesTheServer needs a default handler to be present after
        // setUp; clearing it here keeps the handler installed during this test from carrying into
        // the next test in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Host.tearDown();
    }

    /**
     * Throws rather than failing an assertion if the id is missing or the view is not a TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachHelpButtonOpensItsPage() throws Exception {
        HelpActivity help = RecentCallsAndFavoritesTest.fromMenu(pad, R.id.action_help);
        // Each pair is a help button and the string resource its page must show in messageText.
        // The same HelpActivity is clicked each round, and Host.next pops the latest started
        // intent, so each page is built and checked before the next button is clicked.
        int[][] pages = {{R.id.helpBalanceButton, R.string.help_balance}, {R.id.helpFavoriteButton, R.string.help_favorites},
                {R.id.helpHistoryButton, R.string.help_history}, {R.id.helpLanguagesButton, R.string.help_settings},
                {R.id.helpExitButton, R.string.help_exit}, {R.id.helpNewPhone, R.string.help_pin}};
        for (int[] page : pages) {
            help.findViewById(page[0]).performClick();
            Activity shown = Host.next(help);
            assertEquals(help.getString(page[1]), text(shown, R.id.messageText));
        }
    }

    /** Starts the app again with a SIM that has changed, so that it speaks in a dialog. */
    static String startAgainWithAnotherSim() {
        // The stored SIM serial differs from Host.SIM_SERIAL, so start shows a dialog; the text of
        // its positive button tells which language the app is running in.
        StartAndAccountTest.storeUser("another SIM");
        StartAndAccountTest.start();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
    }

    @Test
    public void theChosenLanguageIsKeptAndShownAtTheNextStart() throws Exception {
        SettingsActivity settings = RecentCallsAndFavoritesTest.fromMenu(pad, R.id.action_settings);
        settings.findViewById(R.id.englishButton).performClick();
        // Tapping English stores "en" under "Language" in CommonPrefs, and the settings screen
        // itself already reads yes as "Yes".
        assertEquals("en", settings.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", ""));
        assertEquals("Yes", settings.getString(R.string.yes));
        // Dropping the user and the database lets startAgainWithAnotherSim store a fresh user; the
        // dialog at that start must then speak the saved language, "Yes" for English and "Sí" for
        // Spanish.
        resetUser();
        assertEquals("Yes", startAgainWithAnotherSim());

        settings.findViewById(R.id.spanishButton).performClick();
        resetUser();
        assertEquals("Sí", startAgainWithAnotherSim());
    }

    /**
     * Clears the cached User and GestorUser singletons and deletes the app database, so the next
     * storeUser starts with no cached user and an empty database.
     */
    private static void resetUser() {
        lorbenix.alpha.cabinavirtual.modelo.User.setInstance(null);
        org.robolectric.util.ReflectionHelpers.setStaticField(lorbenix.alpha.cabinavirtual.modelo.GestorUser.class, "singleInstance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("cabinaVirtualDB");
    }

    @Test
    public void theShopDataComesFromTheServerForTheUsersClid() throws Exception {
        SettingsActivity settings = RecentCallsAndFavoritesTest.fromMenu(pad, R.id.action_settings);
        settings.findViewById(R.id.copyrightButton).performClick();
        // The intent is popped by hand instead of through Host.next so its CLID extra can be
        // checked and the same intent reused to build the screen three times: online, offline and
        // with the server stopped.
        Intent toCopyright = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartAndAccountTest.PHONE, toCopyright.getStringExtra("CLID"));
        CopyrightActivity copyright = Robolectric.buildActivity(CopyrightActivity.class, toCopyright).setup().get();
        assertEquals("Locutorio Centro S.L.", text(copyright, R.id.fiscalNameField));
        assertEquals("914445566", text(copyright, R.id.cifField));
        assertEquals("Calle Mayor 1, 28013 Madrid", text(copyright, R.id.addressField));

        ConnectivityManager cm = (ConnectivityManager) copyright.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the screen shows the no-network toast and leaves the fields
        // empty; the saved NetworkInfo is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        CopyrightActivity offline = Robolectric.buildActivity(CopyrightActivity.class, toCopyright).setup().get();
        assertEquals(pad.getString(R.string.noNetWorkMessage), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(offline, R.id.fiscalNameField));

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back but the server stopped, a failed request must also leave the
        // fields empty.
        Host.tearDown();
        assertEquals("", text(Robolectric.buildActivity(CopyrightActivity.class, toCopyright).setup().get(), R.id.fiscalNameField));
    }

    @Test
    public void anUncaughtExceptionsTraceReachesTheServer() {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("fallo de prueba"));
        assertTrue(Host.server.traces().get(0).startsWith("java.lang.IllegalStateException: fallo de prueba"));
    }
}
