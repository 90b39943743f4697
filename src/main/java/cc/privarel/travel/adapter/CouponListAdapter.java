/*
 * Shows a mixed list in a RecyclerView, where coupon objects become coupon cards and String
 * entries become one of two section header rows. getItemViewType picks the row type from each
 * entry's class and string value, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder fills only coupon rows, through bindCoupon, because header rows carry no data.
 * Tapping a coupon card opens the coupon detail screen with that coupon passed as an extra.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.user.activity.CouponDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class CouponListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context mContext;
    /**
     * Holds HTCouponExt and String entries. The constructor keeps the caller's list object itself,
     * so changes the caller makes later show up here once the adapter is notified. A null list
     * counts as empty in getItemCount.
     */
    public List<Object> dataList;
    public LayoutInflater mLayoutInflater;

    public CouponListAdapter(Context context, Activity activity, List<Object> messageList) {
        mContext = context;
        dataList = new ArrayList<>();
        dataList = messageList;
        mLayoutInflater = LayoutInflater.from(context);

    }

    /**
     * getItemViewType and onCreateViewHolder both compare ordinals, so the view-type ints are
     * COUPON=0, COUPON_TITLE=1 and CANNOT_USE_TITLE=2.
     */
    public enum ITEM_TYPE {
        COUPON,
        COUPON_TITLE,
        CANNOT_USE_TITLE
    }


    /**
     * An entry that is not an HTCouponExt is cast to String. Only the exact string "coupon" gives
     * the usable-coupons header. Any other string, or null, gives the cannot-use header.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = dataList.get(position);
        int viewType = 0;
        if (obj instanceof HTCouponExt) {
            viewType = ITEM_TYPE.COUPON.ordinal();
        } else {
            if ("coupon".equals((String) obj)) {
                viewType = ITEM_TYPE.COUPON_TITLE.ordinal();
            } else {
                viewType = ITEM_TYPE.CANNOT_USE_TITLE.ordinal();
            }
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than the first two falls through to the cannot-use header layout.
        if (viewType == ITEM_TYPE.COUPON.ordinal()) {
            return new CouponViewHolder(mLayoutInflater.inflate(R.layout.fragment_booking_coupon_item, parent, false));
        } else if (viewType == ITEM_TYPE.COUPON_TITLE.ordinal()) {
            return new CouponTitleViewHolder(mLayoutInflater.inflate(R.layout.coupon_list_title, parent, false));
        } else {
            return new CanNotUsedTitleViewHolder(mLayoutInflater.inflate(R.layout.coupon_list_un_title, parent, false));
        }
    }


    /**
     * Header rows are bound to nothing, and their text comes entirely from the inflated layouts.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object obj = dataList.get(position);
        if (obj instanceof HTCouponExt) {
            HTCouponExt coupon = (HTCouponExt) obj;
            bindCoupon((CouponViewHolder) holder, coupon);
        }
    }

    /**
     * Holders are recycled between coupons, so the views that only some branches show are reset
     * first. useCoupon, icon and limit are hidden, and usedImg is shown only when getUse() returns
     * exactly 1.
     */
    private void bindCoupon(CouponViewHolder holder, final HTCouponExt coupon) {
        holder.condition.setText(coupon.use_desc == null ? "" : coupon.use_desc);
        holder.useCoupon.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
        holder.limit.setVisibility(View.GONE);
        if (coupon.getUse()==1){
            holder.usedImg.setVisibility(View.VISIBLE);
        } else {
            holder.usedImg.setVisibility(View.GONE);
        }
        // With an empty description the title is cleared, so a recycled card does not keep the
        // previous coupon's title.
        if (StringUtil.isNotEmpty(coupon.description)) {
            holder.title.setText(coupon.description);
        } else {
            holder.title.setText("");
        }

        // Type "P" is a rate-based coupon. discount is truncated and shown as a number followed by
        // the rate unit, so 85.0 shows "85". The value 100 instead shows a single full-deduction
        // label with amount2 hidden.
        if (coupon.type.equals("P")) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.coupon_all);
            holder.couponLeft.setBackground(drawable);
            if (coupon.discount == 100) {
                holder.amount1.setText("全额抵扣");
                holder.amount2.setVisibility(View.GONE);
            } else {
                holder.amount1.setText((int) coupon.discount + "");
                holder.amount2.setText("折");
                holder.amount2.setVisibility(View.VISIBLE);
            }
            holder.amount1.setTextSize(17);
            holder.amount2.setTextSize(17);
            holder.date.setText(coupon.getUseDateDesc());

            // The cap line is only made visible here when a cap is set; it is hidden at the start
            // of each bind.
            if (coupon.discount_upper_limit != 0) {
                holder.limit.setVisibility(View.VISIBLE);
                // The cap is truncated to an int before formatting, so 49.9 is shown as 49.
                holder.limit.setText(String.format("最高优惠%d元", (int) coupon.discount_upper_limit));
            }

        } else {
            // Any other type is a fixed-amount coupon. The truncated amount picks a background
            // band and is shown after a currency sign. For example, 20 (or anything under 21,
            // including zero) gives coupon_10_20, 150 gives coupon_100_199, and 1000 or more gives
            // coupon_1000.
            int disCount = (int) coupon.discount;
            Drawable drawable;
            if (disCount < 21) {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_10_20);
                holder.couponLeft.setBackground(drawable);
            } else if (disCount < 50) {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_21_49);
                holder.couponLeft.setBackground(drawable);
            } else if (disCount < 100) {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_50_99);
                holder.couponLeft.setBackground(drawable);
            } else if (disCount < 200) {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_100_199);
                holder.couponLeft.setBackground(drawable);
            } else if (disCount < 500) {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_200_499);
                holder.couponLeft.setBackground(drawable);
            } else if (disCount < 1000) {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_500_999);
                holder.couponLeft.setBackground(drawable);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.coupon_1000);
                holder.couponLeft.setBackground(drawable);
            }
            // A recycled holder may come from a full-deduction rate coupon whose amount2 was
            // hidden, so it is made visible again here.
            holder.amount2.setVisibility(View.VISIBLE);
            holder.amount1.setText("￥");
            // Both sizes are set on every bind because the rate branch leaves amount2 at 17 and
            // this branch needs 30.
            holder.amount1.setTextSize(17);
            holder.amount2.setText(disCount + "");
            holder.amount2.setTextSize(30);
            holder.date.setText(coupon.getUseDateDesc());
        }

        // This check runs after both branches, so the unavailable background overrides whichever
        // band or rate background was just set.
        if (!coupon.isAvailable()) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.coupon_un);
            holder.couponLeft.setBackground(drawable);
        }

        // Each bind replaces the listener, so a tap always opens the coupon currently bound to
        // this holder. FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
        // Activity.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, CouponDetailActivity.class);
                intent.putExtra("coupon", coupon);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Looks up every card view once at creation, so bindCoupon can set them directly on each bind.
     */
    public class CouponViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public LinearLayout couponLeft;
        public TextView amount1;
        public TextView amount2;
        public TextView title;
        public TextView condition;
        public TextView limit;
        public TextView useCoupon;
        public TextView date;
        public ImageView usedImg;
        public ImageView icon;

        CouponViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            couponLeft = (LinearLayout) itemView.findViewById(R.id.coupon_left);
            amount1 = (TextView) view.findViewById(R.id.coupon_amount1);
            amount2 = (TextView) view.findViewById(R.id.coupon_amount2);
            title = (TextView) view.findViewById(R.id.coupon_title);
            condition = (TextView) view.findViewById(R.id.coupon_condition_tv);
            limit = (TextView) view.findViewById(R.id.coupon_limit);
            useCoupon = (TextView) view.findViewById(R.id.use_coupon_tv);
            date = (TextView) view.findViewById(R.id.coupon_date_tv);
            icon = (ImageView) view.findViewById(R.id.right_icon);
            usedImg = (ImageView) view.findViewById(R.id.used_img);
        }
    }

    /**
     * Has no fields, because the header's content is fixed by its layout.
     */
    public class CouponTitleViewHolder extends RecyclerView.ViewHolder {

        public CouponTitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Also has no fields, and its text comes from the inflated layout alone.
     */
    public class CanNotUsedTitleViewHolder extends RecyclerView.ViewHolder {

        public CanNotUsedTitleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
