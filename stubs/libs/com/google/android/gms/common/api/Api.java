// Stand-in for Play services' Api: a named API handle (e.g. Wallet.API) taking options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
