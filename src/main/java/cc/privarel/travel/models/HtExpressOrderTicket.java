/*
 * Serializable express order ticket with order, supplier and product identity, amounts and trade
 * time as strings, merchant, comment flag, currency symbols and local supports.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtExpressOrderTicket implements Serializable {
    public String order_id;//订单id
    public String supplier_id;
    public String supplier_name;
    public String product_id;//产品id
    public String product_en_name;//产品英文名
    public String product_cn_name;//产品中文名
    public String currency_name;
    public String orig_local_price; //消费金额
    public String trade_time; //交易时间
    public String merchant_id; //商户id
    public String total;
    public String allow_comment; //是否可以点评
    public String currency_symbol_left;//货币标识
    public String currency_symbol_right;//货币标识
    public ArrayList<HTLocalSupport> local_supports;
}
