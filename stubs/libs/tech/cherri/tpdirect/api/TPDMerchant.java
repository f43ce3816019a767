// Stand-in for TapPay's TPDMerchant (obfuscated): the card networks the merchant accepts.
package tech.cherri.tpdirect.api;

public final class TPDMerchant {
    private TPDCard.CardType[] supportedNetworks;

    public TPDMerchant() {
    }

    /** setSupportedNetworks */
    public void a(TPDCard.CardType[] networks) {
        this.supportedNetworks = networks;
    }
}
