// Stand-in for TapPay's TPDGooglePay (obfuscated): Google Pay is unavailable and makes no prime unless a test calls setGooglePayAvailable(true).
package tech.cherri.tpdirect.api;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;

import java.util.UUID;

import tech.cherri.tpdirect.callback.TPDGooglePayListener;
import tech.cherri.tpdirect.callback.TPDTokenFailureCallback;
import tech.cherri.tpdirect.callback.TPDTokenSuccessCallback;

public final class TPDGooglePay {
    /** Action of the intent that requestPayment starts for a result (a test answers it). */
    public static final String ACTION_PAYMENT = "com.google.android.gms.wallet.stand-in.PAYMENT";

    private static volatile boolean available = false;

    private final Activity activity;
    private final TPDMerchant merchant;
    private final TPDConsumer consumer;

    public TPDGooglePay(Activity activity, TPDMerchant merchant, TPDConsumer consumer) {
        this.activity = activity;
        this.merchant = merchant;
        this.consumer = consumer;
    }

    /** Test switch: whether Google Pay is available and makes primes from now on (false by default). */
    public static void setGooglePayAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** isGooglePayAvailable: answers the listener at once. */
    public void a(TPDGooglePayListener listener) {
        listener.a(available, available ? "Google Pay is available" : "Google Pay is not available on this device");
    }

    /** requestPayment: starts ACTION_PAYMENT for a result under requestCode, as the real one starts Google Pay's sheet. */
    public void a(TransactionInfo transactionInfo, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_PAYMENT), requestCode);
    }

    /** getPrime: a prime when Google Pay is available and there is payment data, otherwise the failure callback; at once. */
    public void a(PaymentData paymentData, TPDTokenSuccessCallback success, TPDTokenFailureCallback failure) {
        if (!available || paymentData == null) {
            failure.a(88, "TapPay stand-in: Google Pay payment refused");
            return;
        }
        success.a("prime_" + UUID.randomUUID(), new TPDCardInfo("", ""));
    }
}
