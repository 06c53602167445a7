/*
 * Shows the result of a tariff lookup to the user once the task finishes. A JSON reply whose
 * codigo is "2" opens a bad-number dialog. Otherwise a non-zero importe opens a confirmation
 * dialog whose Call button passes the number and the reply to the hosting DialerPadActivity, and a
 * zero importe opens an error dialog. The stored Activity is used both as the dialog context and,
 * by cast, as a DialerPadActivity, so the task must be created from that activity. A null reply
 * shows nothing.
 */
package lorbenix.alpha.cabinavirtual.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.aplicacion.DialerPadActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TarificationTask  extends SuperAsyncTask{

    /**
     * The same object handed to the superclass, kept here for dialogs, strings and the
     * DialerPadActivity calls.
     */
    private Activity activity;


    public TarificationTask(Activity activity) {
        super(activity);
        this.activity = activity;

    }

    @Override
    protected void onPostExecute(final JSONObject result) {

        try{
            // The null check comes first so a missing reply skips this test. A reply without
            // "codigo" throws JSONException, which is printed, and the code falls through to the
            // price check.
            if(result != null && result.getString("codigo").equals("2")){
               new AlertDialog.Builder(activity)
                        .setMessage(R.string.bad_number_dialog)
                        .setTitle(R.string.bad_number_dialog_title)
                        .show();

                // Returning here stops a price dialog from opening on top of the bad-number one.
                return;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

       if(result != null){
            try{

                // The price arrives as text and is parsed, so "0.05" leads to the confirmation
                // dialog, while "0" or "0.00" both parse to 0.0 and lead to the error dialog. A
                // reply without "importe" throws JSONException, caught at the end, and nothing is
                // shown.
                if(Float.parseFloat(result.getString("importe"))!= 0 ) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        // Keeps the reply inside the listener so the Call button can hand it to
                        // executeCall.
                        JSONObject mJsonResult = result;

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Call starts the call through the activity, using the number from
                                // getNumToCall and the stored reply.
                                case DialogInterface.BUTTON_POSITIVE: //LlamaR
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                    nameValuePairs.add(new BasicNameValuePair("url", activity.getString(R.string.test_connection_host)));
                                    nameValuePairs.add(new BasicNameValuePair("function", activity.getString(R.string.obtener_tarifas_compra_venta)));
                                    nameValuePairs.add(new BasicNameValuePair("api_key", activity.getString(R.string.test_API_KEY)));
                                    nameValuePairs.add(new BasicNameValuePair("codigo", activity.getString(R.string.test_clid)));
                                    nameValuePairs.add(new BasicNameValuePair("ruta", "1"));
                                    nameValuePairs.add(new BasicNameValuePair("order_dir", "prefijo"));
                                    nameValuePairs.add(new BasicNameValuePair("order_col", "asc"));
                                    nameValuePairs.add(new BasicNameValuePair("num_filas", "1"));
                                    ((DialerPadActivity)activity).executeCall(DialerPadActivity.getNumToCall(), mJsonResult);
                                    break;

                                // Cancel only shows a toast; the dialog still closes, because
                                // AlertDialog buttons dismiss it after their listener runs.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    Toast.makeText(activity, "No Clicked", Toast.LENGTH_LONG).show();
                                    break;
                            }


                        }

                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    try{
                        // The title comes from the reply's destino; if it is missing, the error is
                        // printed and the dialog has no title.
                        builder.setTitle(result.getString("destino"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    builder.setIcon(R.drawable.icono_bubble);
                    try {
                        // The price in the message is read from the activity's own JSON object,
                        // not from this reply; when the activity holds none, the message shows
                        // only the last selected number and no price.
                        if (((DialerPadActivity) activity).getJsonObject() != null)
                       builder.setMessage("Tel.:" + DialerPadActivity.getNumToCall() + " \n" + activity.getString(R.string.fee_details) +
                                ": " + ((DialerPadActivity) activity).getJsonObject().getString("importe") + " €/min.")
                                .setPositiveButton(activity.getString(R.string.list_item_call), dialogClickListener)
                                .setNegativeButton(activity.getString(R.string.cancel), dialogClickListener).show();
                        else {
                            builder.setMessage("Tel.: " +((DialerPadActivity) activity).getmLastNumberSelected())
                                    .setNegativeButton(activity.getString(R.string.cancel), dialogClickListener)
                                    .setPositiveButton(activity.getString(R.string.list_item_call), dialogClickListener)
                                    .show();
                        }
                    }catch (JSONException jse){
                        jse.printStackTrace();
                    }
                }else{
                    // Handles only Cancel; OK matches no case, so it just dismisses the dialog.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    Toast.makeText(activity, "No Clicked", Toast.LENGTH_LONG).show();
                                    break;
                            }

                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.error));
                    builder.setIcon(R.drawable.icono_bubble);
                    // With a zero price no call can be started from here; both buttons only close
                    // the dialog.
                    builder.setMessage(activity.getString(R.string.no_fee_error)).setNegativeButton(activity.getString(R.string.cancel), dialogClickListener)
                            .setPositiveButton("OK", dialogClickListener).show();
                }}
                catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

}
