// Stand-in for TapPay's TPDCardInfo (obfuscated): bin code and last four digits of a card.
package tech.cherri.tpdirect.api;

public final class TPDCardInfo {
    private final String binCode;
    private final String lastFour;

    TPDCardInfo(String binCode, String lastFour) {
        this.binCode = binCode;
        this.lastFour = lastFour;
    }

    /** bin code */
    public String a() {
        return binCode;
    }

    /** last four digits */
    public String b() {
        return lastFour;
    }
}
