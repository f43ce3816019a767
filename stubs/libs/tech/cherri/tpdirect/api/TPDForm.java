// Stand-in for TapPay's TPDForm: a card-entry view with no fields; a test "types" a card with setTestCard.
package tech.cherri.tpdirect.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tech.cherri.tpdirect.callback.TPDFormUpdateListener;
import tech.cherri.tpdirect.model.TPDStatus;

public class TPDForm extends LinearLayout {
    private TPDFormUpdateListener listener;
    private String cardNumber;

    public TPDForm(Context context) {
        super(context);
    }

    public TPDForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextErrorColor(int color) {
    }

    public void setOnFormUpdateListener(TPDFormUpdateListener listener) {
        this.listener = listener;
    }

    /** reset: clears the card and reports an empty form */
    public void a() {
        setTestCard(null);
    }

    /**
     * Test switch: the card number as if typed in (null clears it). A card of 12 to 19 digits makes the form valid,
     * so TPDCard makes a token from it when TapPay accepts (TPDCard.setAccepting); anything else is an error and TPDCard refuses. The listener hears the status.
     */
    public void setTestCard(String cardNumber) {
        this.cardNumber = cardNumber;
        if (listener == null) {
            return;
        }
        if (cardNumber == null || cardNumber.isEmpty()) {
            listener.a(new TPDStatus(1, 1, 1, false));
        } else if (isValid(cardNumber)) {
            listener.a(new TPDStatus(0, 0, 0, true));
        } else {
            listener.a(new TPDStatus(2, 0, 0, false));
        }
    }

    /** The valid card number typed in, or null. */
    String validCard() {
        return cardNumber != null && isValid(cardNumber) ? cardNumber : null;
    }

    private static boolean isValid(String number) {
        return number.matches("[0-9]{12,19}");
    }
}
