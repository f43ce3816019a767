// Stand-in for Play services' Payments API (the type of Wallet.Payments).
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Payments {
    PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request);
}
