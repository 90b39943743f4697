/*
 * Shows a header row followed by one row per order that can still take a comment. getItemViewType
 * treats each HTOrder as an order row and anything else as the header. The header counts orders
 * from the list size and reads the rules and link from the activity's commentInfo, while each
 * order row reads only its own HTOrder. Tapping an order starts the detail screen for a result on
 * the activity.
 */
package cc.privarel.travel.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.order.activity.ShowOrderDetailActivity;
import cc.privarel.travel.view.order.activity.UnCommentOrderListActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

/**
 * Orders waiting for a comment. Position 0 is the header String the activity puts first; every
 * later entry is an HTOrder whose row opens ShowOrderDetailActivity. A posted comment comes back
 * as RESULT_OK to the activity, which rebuilds the list.
 */
public class OrderToCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The activity only checks the result code, so any request code works here.
     */
    private static final int SHOW_ORDER_REQUEST = 1;

    /**
     * Supplies commentInfo for the header and is the activity that receives the order detail
     * result.
     */
    public UnCommentOrderListActivity mActivity;
    /**
     * The same list object the activity passed in.
     */
    public ArrayList<Object> mList;
    public LayoutInflater mLayoutInflater;

    public OrderToCommentAdapter(UnCommentOrderListActivity activity, ArrayList<Object> list) {
        mActivity = activity;
        mList = list;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    /**
     * The ordinals are used as view type ids.
     */
    public enum ITEM_TYPE {
        HEADER,
        ORDER
    }

    @Override
    public int getItemViewType(int position) {
        // Only HTOrder entries are orders; the header string, and any other entry including null,
        // get the header type.
        return mList.get(position) instanceof HTOrder ? ITEM_TYPE.ORDER.ordinal() : ITEM_TYPE.HEADER.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.ORDER.ordinal()) {
            return new OrderViewHolder(mLayoutInflater.inflate(R.layout.un_comment_order_item, parent, false));
        } else {
            return new HeaderViewHolder(mLayoutInflater.inflate(R.layout.un_comment_order_header_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof OrderViewHolder) {
            bindOrder((OrderViewHolder) holder, (HTOrder) mList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * The count of orders to comment on, the comment rules one per line, and the link to the best
     * comments when the server gives one.
     */
    private void bindHeader(HeaderViewHolder holder) {
        // One is subtracted for the header row itself, so a header plus 3 orders shows 3; this
        // count assumes exactly one non-order entry.
        holder.number.setText(String.format("您有%d个订单可以晒单，晒单可获得优惠券", mList.size() - 1));
        final HTCommentInfo commentInfo = mActivity.commentInfo;
        StringBuilder rules = new StringBuilder();
        // Empty rules are skipped, and a newline goes only between kept rules: ["a", "", "b"]
        // gives "a\nb".
        if (commentInfo != null && commentInfo.comment_rule != null) {
            for (String rule : commentInfo.comment_rule) {
                if (StringUtil.isNotEmpty(rule)) {
                    if (rules.length() > 0) {
                        rules.append("\n");
                    }
                    rules.append(rule);
                }
            }
        }
        // With no rule left the text view is hidden instead of shown blank.
        if (rules.length() > 0) {
            holder.rule.setVisibility(View.VISIBLE);
            holder.rule.setText(rules.toString());
        } else {
            holder.rule.setVisibility(View.GONE);
        }
        // The link shows only when commentInfo exists and its URL is non-empty; the URL is
        // captured when the header is bound.
        if (commentInfo != null && StringUtil.isNotEmpty(commentInfo.best_comment_url)) {
            holder.bestComment.setVisibility(View.VISIBLE);
            holder.bestComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, HiWebViewActivity.class);
                    intent.putExtra("url", commentInfo.best_comment_url);
                    mActivity.startActivity(intent);
                }
            });
        } else {
            holder.bestComment.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the cover, name and tour date of one order and makes the whole row open its detail
     * screen.
     */
    private void bindOrder(OrderViewHolder holder, final HTOrder order) {
        if (StringUtil.isNotEmpty(order.product_cover)) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.loadImage(order.product_cover, LocalDisplay.designedDP2px(65), LocalDisplay.designedDP2px(65));
        } else {
            // INVISIBLE rather than GONE, so the image still takes its space in the row layout.
            holder.image.setVisibility(View.INVISIBLE);
        }
        holder.productName.setText(order.product_name);
        // StringUtil.isDateEmpty decides whether tour_date counts as set; only then is the date
        // line shown after 出行日期：.
        if (!StringUtil.isDateEmpty(order.tour_date)) {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(String.format("出行日期：%s", order.tour_date));
        } else {
            holder.date.setVisibility(View.GONE);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, ShowOrderDetailActivity.class);
                // The whole order goes as an extra, so the detail screen starts from the data this
                // row shows.
                intent.putExtra("order", order);
                mActivity.startActivityForResult(intent, SHOW_ORDER_REQUEST);
            }
        });
    }

    /**
     * Views of the header row: order count, rules text and best-comment link.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView number;
        public TextView rule;
        public TextView bestComment;

        HeaderViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            number = (TextView) view.findViewById(R.id.comment_number_tv);
            rule = (TextView) view.findViewById(R.id.comment_rule_tv);
            bestComment = (TextView) view.findViewById(R.id.best_comment_tv);
        }
    }

    /**
     * Views of one order row; image is the 65 dp cover.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView image;
        public TextView productName;
        public TextView date;

        OrderViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.order_iv);
            productName = (TextView) view.findViewById(R.id.product_name_tv);
            date = (TextView) view.findViewById(R.id.date_tv);
        }
    }
}
