// Stand-in for TapPay's TPDFormUpdateListener (obfuscated): told the card form's status when it changes.
package tech.cherri.tpdirect.callback;

import tech.cherri.tpdirect.model.TPDStatus;

public interface TPDFormUpdateListener {
    void a(TPDStatus status);
}
