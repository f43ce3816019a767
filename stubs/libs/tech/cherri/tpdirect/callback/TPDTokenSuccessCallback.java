// Stand-in for TapPay's TPDTokenSuccessCallback (obfuscated): receives a Google Pay prime.
package tech.cherri.tpdirect.callback;

import tech.cherri.tpdirect.api.TPDCardInfo;

public interface TPDTokenSuccessCallback {
    void a(String prime, TPDCardInfo cardInfo);
}
