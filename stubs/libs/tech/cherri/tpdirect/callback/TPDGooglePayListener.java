// Stand-in for TapPay's TPDGooglePayListener (obfuscated): told whether Google Pay is available.
package tech.cherri.tpdirect.callback;

public interface TPDGooglePayListener {
    void a(boolean isReadyToPay, String msg);
}
