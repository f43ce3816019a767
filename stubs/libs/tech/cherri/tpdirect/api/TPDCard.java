// Stand-in for TapPay's TPDCard (obfuscated): refuses every card (unpaid) unless a test calls setAccepting(true); then it makes a token from a valid card typed with TPDForm.setTestCard.
package tech.cherri.tpdirect.api;

import java.util.UUID;

import tech.cherri.tpdirect.callback.TPDCardTokenSuccessCallback;
import tech.cherri.tpdirect.callback.TPDTokenFailureCallback;

public final class TPDCard {
    public enum CardType { Visa, MasterCard, JCB, AmericanExpress }

    private static volatile boolean accepting = false;

    private final TPDForm form;
    private TPDCardTokenSuccessCallback success;
    private TPDTokenFailureCallback failure;

    private TPDCard(TPDForm form) {
        this.form = form;
    }

    /** Test switch: whether TapPay accepts valid cards and makes tokens from now on (false by default). */
    public static void setAccepting(boolean on) {
        accepting = on;
    }

    /** setup */
    public static TPDCard a(TPDForm form) {
        return new TPDCard(form);
    }

    /** onSuccessCallback */
    public TPDCard a(TPDCardTokenSuccessCallback callback) {
        this.success = callback;
        return this;
    }

    /** onFailureCallback */
    public TPDCard a(TPDTokenFailureCallback callback) {
        this.failure = callback;
        return this;
    }

    /** createToken: calls the success callback for a valid test card while accepting, else the failure callback, at once. */
    public void a() {
        // Calls back at once on the caller's thread; TapPay's SDK answers after asking its server.
        String card = form == null ? null : form.validCard();
        if (card == null || !accepting) {
            if (failure != null) {
                failure.a(88, "TapPay stand-in: card refused");
            }
            return;
        }
        if (success != null) {
            TPDCardInfo info = new TPDCardInfo(card.substring(0, 6), card.substring(card.length() - 4));
            success.a("prime_" + UUID.randomUUID(), info, "card_token_" + UUID.randomUUID());
        }
    }
}
