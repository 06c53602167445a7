/*
 * Call screen that, on create, reads the call extras, starts CVOverlayService with the "importe"
 * extra and then reads the rate from DialerPadActivity.getTarif(). Its helpers display the call
 * inside the activity: initViews finds the time, balance and home views, and assignViews then
 * starts an HH:MM:SS counter with a per-minute balance in those views. initViews must therefore
 * run first, after a layout holding those ids is set.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;

import com.nullwire.trace.ExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends ActionBarActivity implements View.OnClickListener{
    private long idDB;
    private ImageView perfilImageView;
    private TextView callingNumberView;
    private TextView callingCountryView;
    private TextView callingTimeView;
    private TextView callingBalanceView;
    private View homeButton;
    private TextView tarifaCallView;

    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private Timer timer;
    private String phoneNumber;
    private JSONObject tarifa = new JSONObject();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this, getString(R.string.tracePath));

        String tarif = null;
        String destination = null;
        String numToCall = null;
        Bundle b = getIntent().getExtras();
        if(null != b) {
            tarif = b.getString("importe");
            destination = b.getString("destino");
            numToCall = b.getString("numToCall");
        }
        // With no importe extra the service still gets the key, holding null, since putExtra adds
        // it anyway.
        Intent intent = new Intent(CallActivity.this, CVOverlayService.class);
        intent.putExtra("importe", tarif);
        startService(intent);
        try {
            // Replaces the local with the rate from DialerPadActivity; on JSONException it keeps
            // the extra's value.
            tarif = DialerPadActivity.getTarif().getString("importe");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        callingBalanceView = (TextView) findViewById(R.id.callingBalance);
        callingTimeView = (TextView) findViewById(R.id.callingTime);
        // Clicks reach onClick, whose homeButton case does nothing.
        homeButton = findViewById(R.id.homeButton);
        homeButton.setOnClickListener(this);
    }

    /**
     * Sets the balance to the rate at once, charging the first minute; the counter's first tick
     * comes one second later.
     */
    private void assignViews(String tarif, String destination, String numToCall) {
        startCounter(callingTimeView, callingBalanceView, tarif);
        callingBalanceView.setText(tarif + " €");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detalles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike AnswerCallActivity, schedule here is fixed-delay with a one-second initial delay. The
     * first tick, showing 00:00:00, comes after a second, and a late tick shifts later ones
     * instead of being caught up.
     */
    private void startCounter(final TextView tv, final TextView balanceView, final String importe) {
        final float importeMin = Float.valueOf(importe);
        if(null != timer)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            private String timeStarted;
            private int min = 0;
            private int sec = 0;
            private int hour = 0;

            @Override
            public void run() {
                String timeStarted = null;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                timeStarted = sdf.format(Calendar.getInstance().getTime());

                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      // At sec 60 the minute rolls over and the balance becomes
                                      // rate times (min + 1), printed with Float.toString and no
                                      // rounding: rate 0.5 gives "1.0 €".
                                      if (sec != 0 && sec % 60 == 0) {
                                          sec = 0;
                                          min++;
                                          float balance = importeMin * (min + 1);
                                          balanceView.setText(balance + " €");
                                      }
                                      // At 60 minutes the hour rolls over and minutes restart.
                                      if (min != 0 && min % 60 == 0) {
                                          hour++;
                                          min = 0;
                                      }
                                      String secStr = "" + sec;
                                      String minStr = "" + min;
                                      String hourStr = "" + hour;
                                      // Zero-pads to two digits, so hour 0, min 2, sec 9 shows
                                      // "00:02:09".
                                      if (sec < 10)
                                          secStr = "0" + sec;
                                      if (min < 10)
                                          minStr = "0" + min;
                                      if (hour < 10)
                                          hourStr = "0" + hour;
                                      String time = hourStr + ":" + minStr + ":" + secStr;
                                      tv.setText(time);
                                      sec++;
                                  }
                              });
                }

        },1000,1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeButton:
                break;
            default:
                break;
        }
    }
}
