package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity, which is not served as a jar. The app's
 * screens only call Activity members, and the platform theme gives them the action bar.
 */
public class ActionBarActivity extends Activity {
}
