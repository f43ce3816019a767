// Stand-in for TapPay's TPDServerType: the TapPay server to use.
package tech.cherri.tpdirect.api;

public enum TPDServerType {
    /**
     * Only Production here; TapPay's enum also has Sandbox.
     */
    Production
}
