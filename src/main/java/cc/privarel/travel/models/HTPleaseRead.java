package cc.privarel.travel.models;

import java.io.Serializable;

// 产品介绍 - 购买须知相关
public class HTPleaseRead implements Serializable {


  /**
   * Notes and rules shown before purchase.
   */
  public String buy_note; // 须知
  public String tips; // 小贴士
  public HTRuleLabel rule_label; // 规则标识
  public  HTProductRules rules;//出票以及使用时间说明
}
