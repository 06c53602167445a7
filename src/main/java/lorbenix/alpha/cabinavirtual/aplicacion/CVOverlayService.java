/*
 * Draws a draggable panel over other apps that shows call time and balance. onCreate inflates the
 * panel and adds it to the WindowManager. onStartCommand reads the "importe" extra, shows it,
 * hands the two text views to AnswerCallActivity, goes foreground and shows how many whole minutes
 * the balance from DialerPadActivity.getSaldoF() covers. After that, AnswerCallActivity's timer
 * rewrites the texts through the static updateOverlay methods, and onDestroy removes the panel.
 * The views are static, so updateOverlay works without a binding but needs onCreate to have run.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;

import com.nullwire.trace.ExceptionHandler;

import java.util.Timer;

public class CVOverlayService extends Service{

    /**
     * Static so the static updateOverlay methods and AnswerCallActivity can reach them; null until
     * onCreate inflates the panel.
     */
    private static FrameLayout rootLayout;
    private static Timer timer;
    private static TextView callingTimeView;
    private static TextView callingBalanceView;
    private static ImageView homeButton;

    /**
     * Set by onStartCommand, null before the first start.
     */
    private static CVOverlayService service;
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;

    public static CVOverlayService getService() {
        return service;
    }

    public static TextView getCallingBalanceView() {
        return callingBalanceView;
    }

    public static void setCallingBalanceView(TextView callingBalanceView) {
        CVOverlayService.callingBalanceView = callingBalanceView;
    }

    public static TextView getCallingTimeView() {
        return callingTimeView;
    }

    public static void setCallingTimeView(TextView callingTimeView) {
        CVOverlayService.callingTimeView = callingTimeView;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Kept final so the touch listener below can move the panel with it.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ExceptionHandler.register(this, getString(R.string.tracePath));

        //overlay View
        rootLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.cvoverlay_view, null);

        homeButton = (ImageView) rootLayout.findViewById(R.id.homeButton);
        callingTimeView = (TextView) rootLayout.findViewById(R.id.callingTime);
        callingBalanceView = (TextView) rootLayout.findViewById(R.id.callingBalance);
        // TYPE_PHONE draws above other apps. FLAG_NOT_TOUCH_MODAL lets touches outside the panel
        // reach the windows behind it, and FLAG_NOT_FOCUSABLE leaves the keys to the app below.
        windowParams= new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT ,WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // The x and y offsets changed while dragging count from this top-centre anchor.
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wm.addView(rootLayout, windowParams);

        // Lets the user drag the overlay around the screen
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            // Panel position and raw finger position at ACTION_DOWN; each move is measured from
            // these.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = windowParams.x;
                        initialY = windowParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Returning true on ACTION_DOWN is what makes the following MOVE and UP
                        // events arrive here.
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start plus the finger's travel: a panel at x 0,
                        // touched at raw x 100 and moved to 160, goes to x 60.
                        windowParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        wm.updateViewLayout(rootLayout, windowParams);
                        return true;
                }
                return false;
            }
        });
    }

    public void setListener() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Used when the intent carries no extras.
        String importe = "0.00";
        if(null != intent.getExtras())
            importe = intent.getExtras().getString("importe");
        service = this;
        // Shows the per-minute rate at once and gives AnswerCallActivity the panel's views.
        callingBalanceView.setText(importe + " €");
        AnswerCallActivity.setCallingBallanceView(callingBalanceView);
        AnswerCallActivity.setCallingTimeView(callingTimeView);

        Notification notification = new Notification();
        // startId is at least 1, which meets startForeground's need for a non-zero id; running in
        // the foreground makes the system less likely to kill the service during the call.
        startForeground(startId, notification);
        initRateAndCallTimeLimit(importe, Float.parseFloat(importe));
        // If the process is killed, the service is restarted with the same intent, so the importe
        // extra comes back.
        return START_REDELIVER_INTENT;
    }

    /**
     * Shows the affordable call length in the time view and the rate in the balance view until the
     * timer's first tick. Minutes are balance over rate, truncated: 5.00 over 0.30 is 16.67, shown
     * as "16 min.". A rate of 0 gives Infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    private void initRateAndCallTimeLimit(final String stringImporte, float importeMin) {
        int intMins = (int)(DialerPadActivity.getSaldoF() / importeMin);
        String maxCallTime = intMins + " min.";
        updateOverlay(maxCallTime, stringImporte + " €" + "/min.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the panel once, then nulls the field so a second onDestroy skips the removal.
        if(rootLayout!=null){
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.removeView(rootLayout);
            rootLayout = null;
        }
        if(null != timer)
            timer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null means no client can bind.
        return null;
    }

    /**
     * Must be called on the UI thread after onCreate; AnswerCallActivity calls it through
     * runOnUiThread.
     */
    public static void updateOverlay(String time, String balance) {
        Log.i("balance value=", balance);
        callingBalanceView.setText(balance);
        callingTimeView.setText(time);
    }

    public static void updateOverlay(String time) {
        callingTimeView.setText(time);
    }
}
