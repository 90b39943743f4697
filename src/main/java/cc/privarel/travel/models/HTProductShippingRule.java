/*
 * Serializable holder for a product's shipping and confirmation settings, kept as strings as
 * received, with integer code constants for the feedback, confirmation and display types. Only
 * needBarcode reads any of these fields, and it uses just the display-type code.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

import cc.privarel.travel.util.StringUtil;

public class HTProductShippingRule implements Serializable {
    /**
     * Codes for supplier_feedback_type; nothing in this class compares them with that field.
     */
    public static final int SupplierFeedbackTypeCodeOrRef = 1;
    public static final int SupplierFeedbackTypePDF = 2;
    public static final int SupplierFeedbackTypeResultOfTrueFalse = 3;

    /**
     * Codes 0 to 3 for confirmation_type; this class only declares them.
     */
    public static final int ConfirmationTypeNoNeed = 0, ConfirmationTypeOnlyOne = 1, ConfirmationTypeEveryOne = 2, ConfirmationTypeNoLimit = 3;
    public static final int ConfirmationDisplayTypeString = 1;
    public static final int ConfirmationDisplayTypeStringBarcode = 2;

    public String need_privarel_booking_ref ;
    public String need_privarel_voucher;
    public String need_supplier_booking_ref;
    public String need_supplier_scan_qrcode;
    public String supplier_need_attachment_voucher;
    public String supplier_email;
    public String booking_type;
    public String need_notify_supplier;
    public String redeem_type;
    public String supplier_feedback_type;
    public String confirmation_type;
    public String confirmation_display_type;
    public String display_additional_info;

    public String product_id;
    public String language_id;

    public boolean needBarcode(){
        // Parses only after StringUtil.isNotEmpty passes, so null or empty gives false; "2" gives
        // true, "1" gives false, and a non-numeric string throws NumberFormatException.
        return StringUtil.isNotEmpty(confirmation_display_type) && Integer.parseInt(confirmation_display_type) == ConfirmationDisplayTypeStringBarcode;
    }
}
