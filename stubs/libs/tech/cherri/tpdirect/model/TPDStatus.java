// Stand-in for TapPay's TPDStatus (obfuscated): field statuses of the card form (0 ok, 1 empty, 2 error) and whether a prime can be made.
package tech.cherri.tpdirect.model;

public final class TPDStatus {
    private final int cardNumberStatus;
    private final int expiryStatus;
    private final int ccvStatus;
    private final boolean canGetPrime;

    public TPDStatus(int cardNumberStatus, int expiryStatus, int ccvStatus, boolean canGetPrime) {
        this.cardNumberStatus = cardNumberStatus;
        this.expiryStatus = expiryStatus;
        this.ccvStatus = ccvStatus;
        this.canGetPrime = canGetPrime;
    }

    /** Whether a prime can be made from the form. */
    public boolean b() {
        return canGetPrime;
    }

    /** Card number status. */
    public int c() {
        return cardNumberStatus;
    }

    /** Expiry date status. */
    public int d() {
        return expiryStatus;
    }

    /** CCV status. */
    public int e() {
        return ccvStatus;
    }
}
