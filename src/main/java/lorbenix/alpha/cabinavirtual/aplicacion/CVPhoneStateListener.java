/*
 * Tracks the phone's call state for AnswerCallActivity and drives the call back. A ringing call
 * whose cleaned number equals the call_back_number string sets isRinging. Answering it (OFFHOOK)
 * swaps to isIncoming, records the start and starts the overlay. IDLE then either marks the end on
 * DialerPadActivity's intent and finishes the activity, or only finishes it if the call was never
 * answered. The flags are static, so their values carry over to any new listener.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.asynctask.CallTask;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CVPhoneStateListener extends PhoneStateListener{

    private Context context;
    private static String savedNumber;
    private static Date callStartTime;
    /**
     * Static flags shared by every instance, carrying the RINGING, OFFHOOK, IDLE sequence across
     * callbacks.
     */
    private static boolean isRinging = false;
    private static boolean secondCallIsRinging = false;
    private static boolean isIncoming = false;
    public static Boolean phoneRinging = false;
    private static Date startDate;
    private static Date endDate;

    private JSONObject tarif;
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    private Activity activity;
    private String incomingCallNum;

    private static Intent intent;

    /**
     * context must be an Activity for the cast, and an AnswerCallActivity once an answered call
     * reaches startOverLayService.
     */
    public CVPhoneStateListener(Context context) {
        this.context = context;
        activity = (Activity) context;
    }

    public String getIncomingCallNum() {
        return incomingCallNum;
    }

    public void setIncomingCallNum(String incomingCallNum) {
        this.incomingCallNum = incomingCallNum;
    }

    public JSONObject getTarif() {
        return tarif;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTarif(JSONObject tarif) {
        this.tarif = tarif;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // Strip the international prefix so the number can be compared with the call back number
        String cleanNumber = incomingNumber.replace("+", "");

        // Drops the 34 country code, or four characters after a leading 00, then spaces: "+34 600
        // 111 222" becomes "600111222", as does "0034600111222".
        if(cleanNumber.startsWith("34"))
            cleanNumber = cleanNumber.substring(2);
        if(cleanNumber.startsWith("00"))
            cleanNumber = cleanNumber.substring(4);
        cleanNumber = cleanNumber.replace(" ", "");

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // End of an answered call back. The start date goes into DialerPadActivity's
                // intent together with the end action, which needs CallTask.getStaticActivity() to
                // be a DialerPadActivity. Then this activity is finished.
                if(isIncoming) {
                    endDate = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    ((DialerPadActivity) CallTask.getStaticActivity()).getIntent().setAction("CABINA_VIRTUAL_END_CALL_ACTION");
                    ((DialerPadActivity) CallTask.getStaticActivity()).getIntent().putExtra("startDate", cal);
                    isIncoming = false;
                    ((Activity)context).finish();
                }
                // The call back rang but was not answered, so the screen is only finished, without
                // the end action.
                if(isRinging) {
                    isRinging = false;
                    ((Activity) context).finish();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // A ring from the call-back number starts a fresh cycle; any other ring during an
                // answered call back only sets secondCallIsRinging.
                if(cleanNumber.equals(activity.getString(R.string.call_back_number))) {
                    isIncoming = false;
                    isRinging = true;
                    callStartTime = new Date();
                    savedNumber = cleanNumber;
                }else if (isIncoming) {
                        secondCallIsRinging = true;
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // The call back was answered
                if(isRinging && (savedNumber == null || savedNumber.equals(cleanNumber) || incomingNumber.isEmpty())) {
                    isRinging = false;
                    isIncoming = true;
                    callStartTime = new Date();
                    startDate = new Date();
                    ((AnswerCallActivity) activity).startOverLayService();
                }
                break;
            default:
                break;
        }
    }

}
