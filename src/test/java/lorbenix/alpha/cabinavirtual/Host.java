package lorbenix.alpha.cabinavirtual;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lorbenix.alpha.cabinavirtual.aplicacion.AnswerCallActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.CVPhoneStateListener;
import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.FavoriteActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.PreLoginActivity;
import lorbenix.alpha.cabinavirtual.aplicacion.RegistroActivity;
import lorbenix.alpha.cabinavirtual.modelo.GestorFavorites;
import lorbenix.alpha.cabinavirtual.modelo.GestorLlamadas;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import provider.ContactsProviderStub;
import provider.ProviderServer;

/**
 * The host's part, done for the tests and the start example as Android and the phone would: the
 * server stand-in, the manifest's permissions, the SIM, the contacts provider, and building the
 * activity that another one started.
 */
public final class Host {

    public static final String SIM_SERIAL = "8934071234567890123";
    public static final String DEVICE_ID = "356938035643809";

    public static ProviderServer server;

    private Host() {
    }

    /** A new phone with the app installed, and the server stand-in running. */
    public static void setUp() throws Exception {
        resetApp();
        server = ProviderServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimSerialNumber(SIM_SERIAL);
        shadowOf(tm).setDeviceId(DEVICE_ID);
        // An idle phone reports an empty incoming number, as Android does (the shadow keeps null).
        ReflectionHelpers.setField(shadowOf(tm), "incomingPhoneNumber", "");
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    public static void tearDown() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The app's singletons and static state outlive a test in this JVM: start them afresh. */
    private static void resetApp() {
        User.setInstance(null);
        ReflectionHelpers.setStaticField(GestorUser.class, "singleInstance", null);
        ReflectionHelpers.setStaticField(GestorLlamadas.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(GestorFavorites.class, "ourInstance", null);
        RegistroActivity.getLlamadas().clear();
        RegistroActivity.setChosenContact(null);
        ReflectionHelpers.setStaticField(RegistroActivity.class, "firstTime", true);
        ReflectionHelpers.setStaticField(PreLoginActivity.class, "activities", new java.util.ArrayList<Activity>());
        ReflectionHelpers.setStaticField(PreLoginActivity.class, "isStopped", false);
        ReflectionHelpers.setStaticField(DialerPadActivity.class, "user", null);
        ReflectionHelpers.setStaticField(DialerPadActivity.class, "isStopped", false);
        DialerPadActivity.setLastCall(null);
        DialerPadActivity.setContactoTemp(null);
        DialerPadActivity.setTarif(null);
        ReflectionHelpers.setStaticField(FavoriteActivity.class, "user", null);
        FavoriteActivity.setContact(null);
        ReflectionHelpers.setStaticField(CVPhoneStateListener.class, "isRinging", false);
        ReflectionHelpers.setStaticField(CVPhoneStateListener.class, "isIncoming", false);
        ReflectionHelpers.setStaticField(CVPhoneStateListener.class, "savedNumber", null);
        ReflectionHelpers.setStaticField(AnswerCallActivity.class, "isStopped", false);
    }

    /** Builds and shows the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (tasks and threads finish on their own time). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits until the tasks started so far have run and their results have reached the screen. */
    public static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle();
    }

    /** Lets tasks and threads run for a while, for checks that nothing more happens. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The texts that a person sees on the view tree, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
