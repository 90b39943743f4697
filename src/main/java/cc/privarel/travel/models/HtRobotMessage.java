/*
 * A robot message with the same flat descriptor and content fields as HtNormalMessage, plus four
 * structured payloads: a link, pushed products, an article and suggested commands.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * HtMessage的扩展 用来适应更多的消息类型
 */
public class HtRobotMessage implements Serializable {
    public String title;
    public String service_type;
    public String dest_type;
    public String code;
    public String ext;
    public String ref_id;
    public String content_type;
    public String content_id;
    public String image_url;
    public String text;
    public String link_url;

    // 用户存储消息 或攻略等详细内容的链接
    public HtMessageLink link;

   //  用户存储后台下发的的产品
    public ArrayList<HtMessageProduct> products;

    // 用来存储商品明细信息
    public HtArticle article;

    // 底部推荐的命令集
    public ArrayList<HtRobotCommand> commands;
}
