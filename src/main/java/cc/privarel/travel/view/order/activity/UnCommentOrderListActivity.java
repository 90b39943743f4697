/*
 * Shows the orders that still need a comment, in a RecyclerView, with one header entry before
 * them. When started with the from_push extra, it first fetches the customer's orders, groups and
 * comment info from the server and caches them in the shared DataProvider, then builds the list.
 * Otherwise it builds the list straight from what DataProvider already holds. Both paths and
 * onActivityResult read "order_comment_info" and pick the orders listed in its need_comment_list.
 * After a child screen returns RESULT_OK, the list is rebuilt, or the activity closes when no
 * orders are left.
 */
package cc.privarel.travel.view.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.OrderToCommentAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTOrderGroup;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UnCommentOrderListActivity extends BaseActivity{
    public ArrayList<Object> mList;
    public OrderToCommentAdapter adapter;
    public RecyclerView recyclerView;
    public ArrayList<HTOrder> orderList;
    public RelativeLayout top;
    public HTCommentInfo commentInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate, and finish() applies the matching exit
        // animation so the screen slides back out.
        overridePendingTransition(R.anim.activity_right_show, R.anim.activity_right_hidden);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_un_comment_list);
        ViewHelper.changeTitle("晒单享优惠",this,R.mipmap.back_white_new, R.color.ht_orange, R.color.ht_white);
        findViewById(R.id.booking_title).setBackgroundColor(getResources().getColor(R.color.ht_orange));
        ((TextView)findViewById(R.id.title_word)).setTextColor(getResources().getColor(R.color.ht_white));
        recyclerView=(RecyclerView)findViewById(R.id.order_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        orderList=new ArrayList<>();
        mList=new ArrayList<>();
        // A push launch cannot rely on cached data, so it loads first; the user_id extra is sent
        // as customer_id.
        if (getIntent().getBooleanExtra("from_push",false)){
            String user_id=getIntent().getStringExtra("user_id");
            loadOrderList(user_id);
        }else {
            init();
        }
    }
    //点push消息要先获取数据
    private void loadOrderList(final String user_id){
        // The request is asynchronous, so the list stays empty until the response arrives and
        // init() runs from the callback.
        HashMap<String, String> paras = new HashMap<>();
        paras.put("customer_id", user_id);
        String url = URLProvider.createUrl(URLProvider.orderListWithGroupURL, paras);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The payload under "data" must hold "orders", "groups" and "comment_info"; a
                // missing key makes get() return null and the toString() call throw.
                com.alibaba.fastjson.JSONObject dataBack=JSON.parseObject(response.opt("data").toString());
                List<HTOrder> orders = JSON.parseArray(dataBack.get("orders").toString(), HTOrder.class);
                List<HTOrderGroup> orderGroups = JSON.parseArray(dataBack.get("groups").toString(), HTOrderGroup.class);
                // Everything is cached before init() at the end, because init() reads
                // "order_comment_info" back out of DataProvider rather than using these locals.
                DataProvider.getInstance().put("order_groups", orderGroups);
                DataProvider.getInstance().putOrder(orders);
                HTCommentInfo commentInfo= JSON.parseObject(dataBack.get("comment_info").toString(),HTCommentInfo.class);
                DataProvider.getInstance().put("order_comment_info",commentInfo);
                // The comment info carries an upload token and star rule, which are stored
                // globally for use outside this screen.
                DataProvider.getInstance().qiniuToken=commentInfo.upload_token;
                DataProvider.getInstance().put("star_rule",commentInfo.star_rule);
                init();
            }
        });
    }
    private void init(){
        // If nothing is cached under this key, orderList keeps its previous value (empty from
        // onCreate), so only the header entry is shown.
        commentInfo=(HTCommentInfo)DataProvider.getInstance().get("order_comment_info");
        if (commentInfo!=null){
            orderList= DataProvider.getInstance().getOrders(commentInfo.need_comment_list);
        }
        // A String entry is put at index 0 ahead of the HTOrder items, so the adapter receives a
        // mixed list of Objects.
        mList.add("我来组成头部~");
        mList.addAll(orderList);
        adapter=new OrderToCommentAdapter(this,mList);
        recyclerView.setAdapter(adapter);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any child that returns RESULT_OK triggers a refresh from
        // DataProvider.
        if (resultCode==RESULT_OK){
            // Clearing first keeps the header and orders from being added twice.
            mList.clear();
            commentInfo=(HTCommentInfo)DataProvider.getInstance().get("order_comment_info");
            if (commentInfo!=null){
                orderList= DataProvider.getInstance().getOrders(commentInfo.need_comment_list);
            }
            // With no orders left to comment on, the screen closes instead of showing only the
            // header.
            if (orderList.size()>0){
                mList.add("我来组成头部~");
                mList.addAll(orderList);
                adapter.notifyDataSetChanged();
            }else {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish(), mirroring the one set in onCreate.
        overridePendingTransition(R.anim.activity_left_show, R.anim.activity_left_hidden);
    }
}
