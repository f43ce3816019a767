// Stand-in for TapPay's TPDConsumer (obfuscated): which consumer details Google Pay should ask for.
package tech.cherri.tpdirect.api;

public final class TPDConsumer {
    private boolean phoneRequired;
    private boolean shippingRequired;
    private boolean emailRequired;

    public TPDConsumer() {
    }

    /** phone number required */
    public void a(boolean required) {
        phoneRequired = required;
    }

    /** shipping address required */
    public void b(boolean required) {
        shippingRequired = required;
    }

    /** email required */
    public void c(boolean required) {
        emailRequired = required;
    }
}
