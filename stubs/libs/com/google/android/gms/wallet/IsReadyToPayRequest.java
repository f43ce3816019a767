// Stand-in for Play services' IsReadyToPayRequest: the card networks to ask Google Pay about.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class IsReadyToPayRequest {
    private final List<Integer> allowedCardNetworks;

    private IsReadyToPayRequest(List<Integer> allowedCardNetworks) {
        this.allowedCardNetworks = allowedCardNetworks;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Integer> networks = new ArrayList<>();

        private Builder() {
        }

        public Builder addAllowedCardNetwork(int network) {
            networks.add(network);
            return this;
        }

        public IsReadyToPayRequest build() {
            return new IsReadyToPayRequest(new ArrayList<>(networks));
        }
    }
}
