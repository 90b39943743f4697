/*
 * Defines the payment options offered to the user: each PaymentMethod pairs the method code that
 * PaymentService.payOrder matches with a display title and a logo key.
 */
package cc.privarel.travel.payment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaymentMethod implements Serializable {

    public static final String METHOD_ALIPAY = "alipay_app";
    public static final String METHOD_ALIPAY_WAP = "alipay_wap";
    public static final String METHOD_WEIXINPAY_WAP = "weixinpay_wap";
    public static final String METHOD_WEIXINXPAY = "weixinpay_app";

	public String method;
	public String title;
    public String logo;

	/**
	 * Private, so ALIPAY and WEIXIN_PAY below are the only instances.
	 */
	private PaymentMethod(String method, String title, String logo) {
		this.method = method;
		this.title = title;
        this.logo = logo;
	}

	public static final PaymentMethod ALIPAY = new PaymentMethod(METHOD_ALIPAY, "支付宝支付", "alipay");
	public static final PaymentMethod WEIXIN_PAY = new PaymentMethod(METHOD_WEIXINXPAY, "微信支付", "weixin_pay");

    /**
     * Holds ALIPAY then WEIXIN_PAY in that order; the two wap codes have no instance here.
     */
    public static final List<PaymentMethod> allPaymentMethodList = new ArrayList<PaymentMethod>() {
        {
            add(ALIPAY);
            add(WEIXIN_PAY);
        }
    };
}
