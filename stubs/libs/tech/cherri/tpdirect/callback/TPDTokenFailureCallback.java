// Stand-in for TapPay's TPDTokenFailureCallback (obfuscated): receives a refusal (status != 0 and a message).
package tech.cherri.tpdirect.callback;

public interface TPDTokenFailureCallback {
    void a(int status, String msg);
}
