/*
 * Runs the screen shown while waiting for and during a call back. onCreate registers a
 * CVPhoneStateListener for call-state changes, and when that listener sees the call back answered
 * it calls startOverLayService. That method waits 1.5 seconds, starts CVOverlayService with the
 * per-minute rate from DialerPadActivity.getTarif(), then starts a one-second Timer whose ticks
 * push the elapsed time and running cost into the overlay through its static updateOverlay
 * methods. onDestroy undoes this in turn: it cancels the timer, stops the service and unregisters
 * the listener. Static fields let the service hand its views to this class.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.modelo.GestorLlamadas;
import lorbenix.alpha.cabinavirtual.modelo.GestorUser;
import lorbenix.alpha.cabinavirtual.modelo.Llamada;
import lorbenix.alpha.cabinavirtual.modelo.User;

import com.nullwire.trace.ExceptionHandler;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class AnswerCallActivity extends ActionBarActivity {

    /**
     * Static so CVOverlayService.onStartCommand can hand over its views through the static setters
     * without holding a reference to this activity.
     */
    private static TextView callingTimeView;
    private static TextView callingBallanceView;
    private static Llamada lastCall;

    private GestorLlamadas gestorLlamadas;
    private PhoneStateListener phoneStateListener;
    private Timer timer;
    private boolean onPause;
    private Intent intent;
    /**
     * Static, so it outlives each instance: a stop in any instance makes the next onStart, even of
     * a new instance, reload the user.
     */
    private static boolean isStopped;

    public static void setCallingTimeView(TextView callingTimeView) {
        AnswerCallActivity.callingTimeView = callingTimeView;
    }

    public static TextView getCallingBallanceView() {
        return callingBallanceView;
    }

    public static void setCallingBallanceView(TextView callingBallanceView) {
        AnswerCallActivity.callingBallanceView = callingBallanceView;
    }

    public static Llamada getLastCall() {
        return lastCall;
    }

    public static void setLastCall(Llamada lastCall) {
        AnswerCallActivity.lastCall = lastCall;
    }

    /**
     * Left empty so the back key does nothing and the user can't leave this screen while the call
     * back is pending or running.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this, getString(R.string.tracePath));

        onPause = false;
        // Now we get all data in the intent
        Bundle b = getIntent().getExtras();

        String tarif = null;
        String destination = null;
        String numToCall = null;
        String incomingCallNum = null;
        if(null != b) {
           tarif = b.getString("importe");
            destination = b.getString("destino");
            numToCall = b.getString("numToCall");
            incomingCallNum = b.getString("incomingCallNum");
        }
        setContentView(R.layout.activity_answer_call);
        gestorLlamadas = GestorLlamadas.getGestor(getApplicationContext());
        // Registered after setContentView; the listener keeps this activity so it can later call
        // startOverLayService and finish it.
        assignListener();
        // We add this activity to the close list activities
        PreLoginActivity.addActivity(this);
    }

    private void assignListener() {
        phoneStateListener = new CVPhoneStateListener(AnswerCallActivity.this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public GestorLlamadas getGestorLlamadas() {
        return gestorLlamadas;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(onPause) {
            onPause = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only after a stop is the user re-read from GestorUser and set as the shared User
        // instance, refreshing it when the screen returns.
        if(isStopped) {
            isStopped = false;
            GestorUser gestorUser = GestorUser.getInstance(this);
            User u = gestorUser.getUser();
            User.setInstance(u);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null until the call back is answered, so a screen closed while still
        // ringing skips this.
        if(null != timer)
            timer.cancel();
        if(null != intent) {
            // The overlay intent is handed to DialerPadActivity before the service is stopped;
            // intent stays null if the call was never answered.
            DialerPadActivity.setOverlayServiceIntent(intent);
            stopService(intent);
        }
        // Marks this activity's own intent with the END_CALLBACK action.
        getIntent().setAction("END_CALLBACK");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Unregistering with LISTEN_NONE stops call-state events reaching the listener, which
        // would otherwise keep calling finish and startOverLayService on this finished activity.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        onPause = true;
    }

    /**
     * Called by CVPhoneStateListener on OFFHOOK once the call back is answered.
     */
    public void startOverLayService() {
        int delay = 1500;

        String importe = null;
        // A JSONException here is only logged.
        try {
            importe = DialerPadActivity.getTarif().getString("importe");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent= new Intent(AnswerCallActivity.this, CVOverlayService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("importe", importe);
        // Nothing calls notify on this new object, so wait simply blocks the calling thread, the
        // one running the call-state callback, for the full 1500 ms before the service starts,
        // unless interrupted.
        synchronized(intent) {
            try {
                intent.wait(delay);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        startService(intent);
        // Rounds the rate to two decimals and turns a locale comma into a dot so Float.valueOf in
        // startCounter can parse it, e.g. 0.5 formats as "0,50" in a comma locale and becomes
        // "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        float importeFloat = Float.valueOf(importe);
        String format = df.format(importeFloat);
        String formatedImporte = format.replace(",", ".");
        startCounter(formatedImporte);
    }

    /**
     * Requires startOverLayService to have run, since timer is created only by startCounter.
     */
    public void stopCounter() {
        timer.cancel();
    }

    private void startCounter(final String importe) {
        final float importeMin = Float.valueOf(importe);
        if(null != timer)
            timer.cancel();
        // Fixed-rate with no initial delay: the first tick shows 00:00:00 at once, and later ticks
        // try to keep one-second spacing even if one runs late. The counters live in the
        // TimerTask, and each tick posts to the UI thread because TextViews may only be changed
        // there.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask()
                {
                    private int min = 0;
                    private int sec = 0;
                    private int hour = 0;
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            String time;
                            // A new Runnable is built on every tick, so time starts null and
                            // balance starts at 0 in each one.
                            float balance = 0;
                            @Override
                            public void run() {
                                // At sec 60 the minute rolls over and the cost becomes rate times
                                // (min + 1), charging the minute now started: rate 0.50 at 60 s
                                // gives min 1 and "1.00 €". time is still null in this call, but
                                // the single-argument updateOverlay call below sets the time text
                                // right after.
                                if (sec != 0 && sec % 60 == 0) {
                                    sec = 0;
                                    min++;
                                    balance = importeMin * (min + 1);
                                    DecimalFormat df = new DecimalFormat("#0.00");
                                    String returnedBallance = df.format(balance);
                                    CVOverlayService.updateOverlay(time, returnedBallance + " €");
                                }
                                // At 60 minutes the hour rolls over and minutes restart.
                                if(min != 0 && min % 60 == 0) {
                                    hour++;
                                    min = 0;
                                }
                                String secStr = "" + sec;
                                String minStr = "" + min;
                                String hourStr = "" + hour;
                                // Zero-pads each part, so hour 1, min 5, sec 7 shows "01:05:07";
                                // sec is shown as 0 to 59 because 60 is reset above first.
                                if(sec < 10)
                                    secStr = "0" + sec;
                                if(min < 10)
                                    minStr = "0" + min;
                                if(hour < 10)
                                    hourStr = "0" + hour;
                                time = hourStr + ":" + minStr + ":" + secStr;
                                CVOverlayService.updateOverlay(time);
                                sec++;
                            }
                        });
                    }
                },0,1000);
    }
}
