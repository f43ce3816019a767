// Stand-in for Play services' WalletConstants: the constants the code uses, with the real values (compile-time constants).
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int RESULT_ERROR = 1;
    public static final int ERROR_CODE_SPENDING_LIMIT_EXCEEDED = 406;
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";

    private WalletConstants() {
    }
}
