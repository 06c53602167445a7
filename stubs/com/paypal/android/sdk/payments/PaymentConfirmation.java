package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing stand-in for the PayPal SDK's payment confirmation. It always answers unpaid.
 */
public class PaymentConfirmation implements Parcelable {

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("state", "unpaid");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
