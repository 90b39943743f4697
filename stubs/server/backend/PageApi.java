/*
 * Backend stand-in (test scope): the web pages the travel app opens in its web views.
 * Replaces the real server's mobile pages under /m/: productDetail/<id>, productComment/<id>,
 * merchantComment/<id>, merchant/<id>, aboutUs, article/<id>, discount/<id>, cityNow/<id>,
 * comments, orderSuccess/<id>, the product and discount indexes that in-page links
 * ("product#/<id>", "discount#/x/<id>") point at, and redeem/<ref>, the voucher QR target a
 * supplier scans, which marks that voucher code used. Pages are plain HTML built from the store.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class PageApi {

    private final Store store;
    private final Views views;
    private final OrderApi orders;

    PageApi(Store store, Views views, OrderApi orders) {
        this.store = store;
        this.views = views;
        this.orders = orders;
    }

    static String esc(Object text) {
        return text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply page(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px;color:#333}img{max-width:100%}"
                + "li{margin:4px 0}.muted{color:#888}</style></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static Reply missing(String what) {
        Reply page = page("页面不存在", "<p>" + esc(what) + "</p>");
        return Reply.raw(404, page.contentType, page.body);
    }

    Reply route(Req req) {
        String[] parts = req.tail.split("/", 2);
        String name = parts[0];
        String id = parts.length > 1 ? parts[1] : "";
        switch (name) {
            case "productDetail":
                return productDetail(id);
            case "productComment":
                return productComments(id);
            case "merchantComment":
            case "merchant":
                return merchant(id, "merchantComment".equals(name));
            case "aboutUs":
                return aboutUs();
            case "article":
                return article(id);
            case "discount":
                return id.isEmpty() ? discountIndex() : discount(id);
            case "product":
                return productIndex();
            case "cityNow":
                return cityNow(id);
            case "comments":
                return recentComments();
            case "orderSuccess":
                return orderSuccess(id);
            case "redeem":
                return redeem(id);
            default:
                return missing(req.path);
        }
    }

    private String productLink(JSONObject p) {
        return "<a href=\"/m/product#/" + p.getString("product_id") + "/type=" + p.getString("type") + "\">" + esc(p.getString("name")) + "</a>";
    }

    private String commentList(List<JSONObject> comments) {
        if (comments.isEmpty()) {
            return "<p class=\"muted\">暂无评价</p>";
        }
        StringBuilder sb = new StringBuilder("<ul>");
        for (JSONObject c : comments) {
            JSONObject item = views.commentItem(c);
            sb.append("<li><b>").append(esc(item.getJSONObject("customer").getString("firstname"))).append("</b> ")
                    .append("★".repeat(Math.max(0, c.getIntValue("level")))).append("<br>").append(esc(c.getString("content")));
            for (Object image : c.getJSONArray("images")) {
                sb.append("<br><img src=\"").append(esc(image)).append("\">");
            }
            sb.append(" <span class=\"muted\">").append(esc(c.getString("date_added"))).append("</span></li>");
        }
        return sb.append("</ul>").toString();
    }

    private Reply productDetail(String id) {
        JSONObject p = store.products.get(id);
        if (p == null) {
            return missing("商品不存在");
        }
        JSONObject description = p.getJSONObject("description");
        StringBuilder sb = new StringBuilder();
        sb.append("<img src=\"").append(esc(p.getString("cover"))).append("\"><p>").append(esc(p.getString("summary"))).append("</p><ul>");
        for (Object line : description.getJSONArray("description")) {
            sb.append("<li>").append(esc(line)).append("</li>");
        }
        sb.append("</ul><h2>服务包含</h2><ul>");
        for (Object include : p.getJSONObject("introduction").getJSONArray("service_include")) {
            sb.append("<li><b>").append(esc(((JSONObject) include).getString("title"))).append("</b> ")
                    .append(esc(((JSONObject) include).getString("detail"))).append("</li>");
        }
        sb.append("</ul>").append(p.getString("usage"));
        sb.append("<p>起价 ￥").append(esc(Pricing.showPrices(p, store.today()).getString("price")))
                .append(" · 已售 ").append(esc(views.saleNum(p))).append("</p>");
        sb.append("<p><a href=\"/m/productComment/").append(esc(id)).append("\">查看全部评价</a></p>");
        return page(p.getString("name"), sb.toString());
    }

    private Reply productComments(String id) {
        JSONObject p = store.products.get(id);
        if (p == null) {
            return missing("商品不存在");
        }
        JSONObject state = views.commentState(id, false);
        return page(p.getString("name") + " 的评价", "<p>共 " + esc(state.getString("total")) + " 条，平均 "
                + esc(state.getString("avg_privarel_service_level")) + " 分</p>" + commentList(views.commentsOf(id)));
    }

    private Reply merchant(String id, boolean commentsOnly) {
        JSONObject m = store.merchants.get(id);
        if (m == null) {
            return missing("商户不存在");
        }
        StringBuilder sb = new StringBuilder();
        if (!commentsOnly) {
            sb.append("<img src=\"").append(esc(m.getString("cover_image"))).append("\"><p>").append(esc(m.getString("brief"))).append("</p>")
                    .append("<p>地址：").append(esc(m.getString("address_cn"))).append("<br>").append(esc(m.getString("arrival")))
                    .append("<br>人均 ￥").append(esc(m.getString("average_cost"))).append("</p><ul>");
            for (String key : new String[]{"coupon_ids", "package_ids", "express_ids"}) {
                for (String productId : Store.ids(m, key)) {
                    sb.append("<li>").append(productLink(store.products.get(productId))).append("</li>");
                }
            }
            sb.append("</ul><h2>用户评价</h2>");
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (Object c : m.getJSONArray("comments")) {
            JSONObject comment = (JSONObject) c;
            list.append("<li><b>").append(esc(comment.getString("name"))).append("</b> ")
                    .append("★".repeat(Math.max(0, comment.getIntValue("level")))).append("<br>").append(esc(comment.getString("content"))).append("</li>");
        }
        list.append("</ul>");
        sb.append(m.getJSONArray("comments").isEmpty() ? "<p class=\"muted\">暂无评价</p>" : list.toString());
        return page(m.getString("name") + (commentsOnly ? " 的评价" : ""), sb.toString());
    }

    private Reply aboutUs() {
        StringBuilder sb = new StringBuilder("<p>玩途为自由行旅客提供目的地玩乐、交通与住宿预订。</p><p>客服电话：")
                .append(esc(store.settings.getString("customer_service_phone"))).append("</p><h2>热门推荐</h2><ul>");
        for (String id : Store.ids(store.groups.get("101"), "product_ids")) {
            sb.append("<li>").append(productLink(store.products.get(id))).append("</li>");
        }
        sb.append("</ul>");
        return page("关于玩途", sb.toString());
    }

    private Reply article(String id) {
        JSONObject a = store.articles.get(id);
        if (a == null) {
            return missing("文章不存在");
        }
        StringBuilder sb = new StringBuilder("<img src=\"").append(esc(a.getString("head_image_url"))).append("\"><p class=\"muted\">")
                .append(esc(a.getString("expert_name"))).append(" · ").append(esc(a.getString("date_added"))).append("</p>");
        for (Object paragraph : a.getJSONArray("body")) {
            sb.append("<p>").append(paragraph).append("</p>");
        }
        return page(a.getString("title"), sb.toString());
    }

    private Reply discount(String id) {
        JSONObject d = store.discounts.get(id);
        if (d == null) {
            return missing("折扣券不存在");
        }
        StringBuilder sb = new StringBuilder("<p>").append(esc(d.getString("content"))).append("</p><p>规则：").append(esc(d.getString("rule")))
                .append("</p><p>有效期：").append(esc(d.getString("from_date"))).append(" 至 ").append(esc(d.getString("to_date"))).append("</p><ul>");
        for (Object s : d.getJSONArray("stores")) {
            JSONObject shop = (JSONObject) s;
            sb.append("<li>").append(esc(shop.getString("store_name"))).append(" ").append(esc(shop.getString("open_time"))).append("</li>");
        }
        sb.append("</ul>");
        return page(d.getString("discount_name"), sb.toString());
    }

    private Reply productIndex() {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JSONObject p : store.products.values()) {
            sb.append("<li>").append(productLink(p)).append(" <span class=\"muted\">").append(esc(store.cityName(p.getString("city_code")))).append("</span></li>");
        }
        return page("全部商品", sb.append("</ul>").toString());
    }

    private Reply discountIndex() {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JSONObject d : store.discounts.values()) {
            sb.append("<li><a href=\"/m/discount#/x/").append(esc(d.getString("discount_id"))).append("\">").append(esc(d.getString("discount_name"))).append("</a></li>");
        }
        return page("全部折扣", sb.append("</ul>").toString());
    }

    private Reply cityNow(String id) {
        JSONObject info = store.cityNow.get(id);
        if (info == null) {
            return missing("活动不存在");
        }
        StringBuilder sb = new StringBuilder("<img src=\"").append(esc(info.getString("cover_image_url"))).append("\"><p>")
                .append(esc(info.getString("from_date"))).append(" ~ ").append(esc(info.getString("to_date"))).append("</p>");
        for (Object line : info.getJSONArray("description")) {
            sb.append("<p>").append(esc(line)).append("</p>");
        }
        for (String productId : info.getString("relate_product_ids").split(",")) {
            if (store.products.containsKey(productId)) {
                sb.append("<p>相关商品：").append(productLink(store.products.get(productId))).append("</p>");
            }
        }
        return page(info.getString("cn_name"), sb.toString());
    }

    private Reply recentComments() {
        List<JSONObject> all = new java.util.ArrayList<>(store.comments);
        java.util.Collections.reverse(all);
        return page("精选晒单", commentList(all.subList(0, Math.min(20, all.size()))));
    }

    private Reply orderSuccess(String id) {
        JSONObject order = store.orders.get(id);
        if (order == null) {
            return missing("订单不存在");
        }
        JSONObject p = store.products.get(order.getString("product_id"));
        return page("下单成功", "<p>订单 " + esc(id) + "：" + esc(p.getString("name")) + "</p><p>状态："
                + esc(Views.statusName(order.getString("status_id"), false)) + "，实付 ￥" + order.getIntValue("total") + "</p>");
    }

    private Reply redeem(String ref) {
        JSONObject order = orders.redeem(ref);
        if (order == null) {
            return missing("凭证不存在");
        }
        JSONObject p = store.products.get(order.getString("product_id"));
        String state = "待使用";
        for (Object voucher : order.getJSONArray("vouchers")) {
            for (Object d : ((JSONObject) voucher).getJSONObject("redeem_info").getJSONArray("details")) {
                if (ref.equals(((JSONObject) d).getString("redeem_ref"))) {
                    state = "2".equals(((JSONObject) d).getString("redeem_status")) ? "已核销" : "不可核销（" + Views.statusName(order.getString("status_id"), false) + "）";
                }
            }
        }
        return page("凭证核销", "<p>" + esc(ref) + " · " + esc(p.getString("name")) + "</p><p><b>" + esc(state) + "</b></p>");
    }
}
