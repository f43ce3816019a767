// Stand-in for Play services' PaymentData: the (opaque) Google Pay answer read from an activity result.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    private PaymentData() {
    }

    /** Null without an intent, otherwise an opaque PaymentData that only TapPay's stand-in consumes. */
    public static PaymentData getFromIntent(Intent data) {
        return data == null ? null : new PaymentData();
    }
}
