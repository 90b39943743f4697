/*
 * Serializable product introduction combining purchase notes, the included services and the
 * redemption method.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTIntroduction implements Serializable {
  public HTPleaseRead please_read;
  public HTServiceInclude[] service_include;
  public HTRedeemUsage redeem_usage; // 兑换方式
}
