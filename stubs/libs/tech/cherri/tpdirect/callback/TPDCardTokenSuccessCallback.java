// Stand-in for TapPay's TPDCardTokenSuccessCallback (obfuscated): receives a card prime, card info and card token.
package tech.cherri.tpdirect.callback;

import tech.cherri.tpdirect.api.TPDCardInfo;

public interface TPDCardTokenSuccessCallback {
    void a(String prime, TPDCardInfo cardInfo, String cardToken);
}
