/*
 * Holds one order as listed: its ids, total, dates, status, product summary, and passenger data
 * with field metadata and rules. It also carries URLs for detail, cancel, return, payment and
 * vouchers. Each status predicate parses status_id on every call and tests it against the numeric
 * status constants. Cancel and return availability depend only on whether the matching URL is
 * non-empty, not on the status.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.StringUtil;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HTOrder implements Serializable {

  /// 订单ID
  public String order_id;

  /// 加入日期
  public String date_added;

  /// 总价
  public String total;

  /// 首张票出行时间串
  public String tour_date;

  /// 总数字样
  public String quantity_info;

  /// 状态ID
  public String status_id;

  /// 状态名称
  public String status_name;

  /// 状态简称
  public String status_shortname;

  /// 产品名
  public String product_name;

  /// 第一份产品ID
  public String product_id;

  /// 封面
  public String product_cover;

  /// 详情url
  public String detail_url;

  /// 取消url
  public String cancel_url;

  /// 退货url
  public String return_url;

  /// 凭证url
  public String voucher_base_url;

  /// 支付方式名称
  public String payment_method;

  /// 即时支付时付款url
  public String payment_url;

  /// 下载凭证url
  public String download_voucher_url;

  /// 是否允许评论
  public String allow_comment;

  /// 快递收件人信息
  public String shipping_desc;

  /// 是否允许售后
  public String allow_return;

  /// 数量信息列表
  public HtQuantities[] quantities;

  /// 产品URL
  public String product_url;

  /// 主产品ID
  public String main_product_id;

  /// 出行人
  public List<Map<String, String>> passenger;

  /// 产品类型
  public  String product_type;
  /// 出行人字段描述
  public LinkedTreeMap<String, HTPaxMeta> pax_meta;
  /// 基础规则字典
  public HTPaxRule pax_rule;

  public HTProductVoucherRule voucher_rule;

  /// 【状态描述】已确认
  public static final int ORDER_CONFIRMED = 1;
  /// 【状态描述】待发货
  public static final int ORDER_TO_DELIVERY = 2;
  /// 【状态描述】已发货
  public static final int ORDER_SHIPPED = 3;
  /// 【状态描述】等待确认
  public static final int ORDER_WAIT_CONFIRMATION = 4;
  /// 【状态描述】库存失败
  public static final int ORDER_STOCK_FAILED = 5;
  /// 【状态描述】发货失败
  public static final int ORDER_SHIPPING_FAILED = 6;
  /// 【状态描述】已取消
  public static final int ORDER_CANCELED = 7;
  /// 【状态描述】用户申请退货
  public static final int ORDER_WAIT_RETURN_CONFIRMATION = 8;
  /// 【状态描述】商家确认退货
  public static final int ORDER_RETURN_CONFIRMED = 9;
  /// 【状态描述】商家拒绝退货
  public static final int ORDER_RETURN_REJECTED = 10;
  /// 【状态描述】退款成功
  public static final int ORDER_REFUND_SUCCESS = 11;
  /// 【状态描述】退货失败
  public static final int ORDER_RETURN_FAILED = 12;
  /// 【状态描述】退款失败
  public static final int ORDER_REFUND_FAILED = 19;
  /// 【状态描述】退款中
  public static final int ORDER_REFUND_PROCESSING = 20;
  /// 【状态描述】付款成功
  public static final int ORDER_PAYMENT_SUCCESS = 21;
  /// 【状态描述】付款失败
  public static final int ORDER_PAYMENT_FAILED = 22;
  /// 【状态描述】申请退货
  public static final int ORDER_RETURN_REQUEST = 23;
  /// 【状态描述】超出退货时间
  public static final int ORDER_OUTOF_REFUND = 24;
  /// 【状态描述】未支付过期
  public static final int ORDER_NOTPAY_EXPIRED = 25;
  /// 【状态描述】支付后过期
  public static final int ORDER_PAID_EXPIRED = 26;

  /**
   * Integer.parseInt throws NumberFormatException when status_id is null or not numeric, so every
   * status predicate below needs a numeric status_id.
   */
  public int getStatus() {
    return Integer.parseInt(status_id);
  }

  public boolean needPay() {
    // True only for confirmed (1) and payment failed (22). Any code with no matching case, e.g.
    // canceled (7), returns false.
    switch (getStatus()) {
      case ORDER_CONFIRMED:
      case ORDER_PAYMENT_FAILED:
        return true;
    }
    return false;
  }

  public boolean shipped() {
    // Covers shipped and the post-shipment return states: 3, 9, 10, 12, 19, 23 and 24. A status of
    // 23 is also true in needAction, so the predicates can overlap.
    switch (getStatus()) {
      case ORDER_SHIPPED:
      case ORDER_RETURN_CONFIRMED:
      case ORDER_RETURN_REJECTED:
      case ORDER_RETURN_FAILED:
      case ORDER_REFUND_FAILED:
      case ORDER_RETURN_REQUEST:
      case ORDER_OUTOF_REFUND:
        return true;
    }
    return false;
  }

  public boolean payedButNotShipped() {
    // Covers paid states before shipment: 21, 2, 4, 5 and 6, including stock or shipping failure.
    switch (getStatus()) {
      case ORDER_PAYMENT_SUCCESS:
      case ORDER_TO_DELIVERY:
      case ORDER_WAIT_CONFIRMATION:
      case ORDER_STOCK_FAILED:
      case ORDER_SHIPPING_FAILED:
        return true;
    }
    return false;
  }

  public boolean needAction() {
    // Covers needPay's two states plus 23, 8 and 20, where a return or refund is still in
    // progress.
    switch (getStatus()) {
      case ORDER_CONFIRMED:
      case ORDER_PAYMENT_FAILED:
      case ORDER_RETURN_REQUEST:
      case ORDER_WAIT_RETURN_CONFIRMATION:
      case ORDER_REFUND_PROCESSING:
        return true;
    }
    return false;
  }

  public boolean couldCancel() {
    // Depends only on the cancel_url text, so an order can report cancellable in any status.
    return StringUtil.isNotEmpty(cancel_url);
  }

  public boolean couldReturn() {
    return StringUtil.isNotEmpty(return_url);
  }

  public boolean returningOrReturned() {
    // True for 8, 11 and 20; returned() below narrows this to 11 alone.
    switch (getStatus()) {
      case ORDER_WAIT_RETURN_CONFIRMATION:
      case ORDER_REFUND_SUCCESS:
      case ORDER_REFUND_PROCESSING:
        return true;
    }
    return false;
  }

  public boolean returned() {
    // True only for refund success (11).
    switch (getStatus()) {
      case ORDER_REFUND_SUCCESS:
        return true;
    }
    return false;
  }

}
