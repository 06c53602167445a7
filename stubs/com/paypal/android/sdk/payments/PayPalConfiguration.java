package com.paypal.android.sdk.payments;

/**
 * Billing stand-in for the PayPal SDK's configuration. The app only declares a field of this type.
 */
public class PayPalConfiguration {
}
