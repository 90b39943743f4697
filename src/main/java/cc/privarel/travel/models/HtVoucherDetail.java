/*
 * Voucher redeem data; getConfirmationCode uses isNumeric to format confirmation_ref in groups of
 * four.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtVoucherDetail implements Serializable {
    public String redeem_ref;
    public String redeem_status;
    public String confirmation_ref;
    public String pdf;

    /**
     * Splits only a digit-only ref longer than 4: 123456789 becomes 1234-5678-9, and 12345678
     * becomes 1234-5678 once the trailing hyphen is cut. The result is written back to
     * confirmation_ref, so a later call sees the hyphens, fails isNumeric and returns the value
     * unchanged.
     */
    public String getConfirmationCode() {
        if (confirmation_ref != null && isNumeric(confirmation_ref) && confirmation_ref.length() > 4) {
            String confirm_code_new = "";
            int arr = confirmation_ref.length() / 4;
            for (int i = 0; i < arr; i++) {
                confirm_code_new += confirmation_ref.substring(i * 4, (i) * 4 + 4) + "-";
            }
            if (confirmation_ref.length() % 4 > 0) {
                confirm_code_new += confirmation_ref.substring(arr * 4, confirmation_ref.length());
            } else {
                confirm_code_new = confirm_code_new.substring(0, confirm_code_new.length() - 1);
            }
            confirmation_ref = confirm_code_new;
        }

        return  confirmation_ref;
    }

    /**
     * Character.isDigit also accepts non-ASCII digits, and an empty string passes.
     */
    public static boolean isNumeric(String str) {
        for (int i = str.length(); --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;

    }
}
