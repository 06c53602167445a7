package lorbenix.alpha.cabinavirtual;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start example (not a test): starts the app in its host as Android would, from the manifest's
 * MAIN/LAUNCHER activity, follows the screens it opens on its own, and prints the screen reached
 * with its visible texts. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started: " + screen.getClass().getSimpleName());
        for (Activity next = Host.next(screen); next != null; next = Host.next(screen)) {
            screen = next;
            System.out.println("Opened: " + screen.getClass().getSimpleName());
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.print(Host.visibleTexts(screen.getWindow().getDecorView()));
    }
}
