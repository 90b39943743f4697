/*
 * Shows the signed-in user's orders in a pull-to-refresh list with four filter buttons: all,
 * unpaid, unused and refund. Orders and order groups come from the shared DataProvider. filterData
 * keeps the orders whose ids appear in the group for the current filter and puts a blank
 * placeholder in front. updateList then pushes that result into the adapter, which always draws
 * row 0 as a header. Reloads go through loadData, started by a pull, a local broadcast or a
 * changed result from the order detail screen, and each reload ends in refresh. Login state
 * decides whether the list or the empty view with its login bar is shown.
 */
package cc.privarel.travel.view.order.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTOrderGroup;
import cc.privarel.travel.util.ArrayUtil;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.LoadComplete;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.order.activity.UnCommentOrderListActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import in.srain.cube.request.JsonData;
import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Action of the local broadcast this fragment listens for; any broadcast with it reloads the
     * orders through loadData.
     */
    public static final String LOCAL_ACTION_DATA_CHANGED = "local_action_data_changed";
    /**
     * Request code for the order detail screen; onActivityResult reacts only to results that carry
     * this code.
     */
    private static final int ORDER_DETAIL_ACTIVITY = 1;
    private View mainView;

    private String[] order_ids;
    private BroadcastReceiver broadcastReceiver;
    private ListView mListView;
    private PtrClassicFrameLayout mPtrFrame;
    private RelativeLayout orderEmptyView;
    public ProgressBar loading;
    private List<HTOrderGroup> mOrderGroupsNew;
    private LinearLayout loginBar;
    public HTCommentInfo commentInfo;
    private View shadow;
    private OrderListAdapter mAdapter;
    public enum FilterType {
        Total, Unpaid, Unused, Refund
    }

    private LinearLayout order_group_btn_ll;
    /**
     * Orders shown for the current filter. After filterData, index 0 always holds an empty
     * placeholder HTOrder that the adapter draws as a header, so a size of 1 means no matching
     * orders.
     */
    private ArrayList<HTOrder> mFilteredOrders;
    private ArrayList<HTOrder> mOrders;
    private ArrayList<String> order_group_name;
    /**
     * Id arrays of the order groups, in the order DataProvider lists them. filterData reads
     * indexes 0 to 3 for Total, Unpaid, Unused and Refund, so the groups must arrive in that
     * order.
     */
    private ArrayList<String[]> group_order_id;
    private JsonData mOrderGroups;
    private Button mTotalOrderButton;
    private Button mUnpaidOrderButton;
    private Button mUnusedOrderButton;
    private Button mRefundOrderButton;
    /**
     * Starts at Total and changes only through a button tap in onClick or a reset in refreshView.
     */
    private FilterType mFilterType = FilterType.Total;
    private IntentFilter filterDataChanged = new IntentFilter(LOCAL_ACTION_DATA_CHANGED);
    private TextView tvNoOrder;
    private String sNoOrderInfo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refresh does nothing while mFilteredOrders is null, so calls that arrive before onCreate
        // are ignored.
        mFilteredOrders = new ArrayList<HTOrder>();
        order_group_name = new ArrayList<String>();
        group_order_id = new ArrayList<String[]>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(HiApplication.getAppContext()).unregisterReceiver(broadcastReceiver);
        }
        // Each broadcast triggers a reload. The receiver is registered later in getNormalView,
        // once the views it updates exist.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadData();
            }
        };
        return getNormalView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When logged out, the list area is hidden and the empty view shows its login bar. When
        // logged in, the empty view follows whether any orders are cached, and the button
        // highlight is synced with mFilterType, which refreshView may have reset.
        if (!AccountManager.getInstance().isLogined()) {
            hideNormalView();
            showOrderEmptyView();
        } else {
            if (ArrayUtil.isEmpty(mOrders)) {
                showOrderEmptyView();
            } else {
                hideOrderEmptyView();
            }
            setOrderGroupButton();
            
        }
    }

    /**
     * Re-reads the cached orders through refresh without calling loadData.
     */
    public void updateView(){
        refresh();
    }

    private View getNormalView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment host adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        mainView = view;

        orderEmptyView = (RelativeLayout) mainView.findViewById(R.id.empty_order);
        // The login bar sits inside the empty view; showOrderEmptyView shows it only while the
        // user is logged out.
        loginBar = (LinearLayout) orderEmptyView.findViewById(R.id.empty_order_list_login_bar);
        loginBar.findViewById(R.id.empty_order_list_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HomeActivity's FLAG_LOGIN result loads the new account's orders.
                getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), DataProvider.FLAG_LOGIN);
            }
        });
        shadow = mainView.findViewById(R.id.header_shadow);

        //loading
        loading = (ProgressBar) view.findViewById(R.id.loading);

        //按钮
        order_group_btn_ll = (LinearLayout) view.findViewById(R.id.order_group_btn_ll);
        mTotalOrderButton = (Button) view.findViewById(R.id.order_list_btn_total);
        mUnpaidOrderButton = (Button) view.findViewById(R.id.order_list_btn_unpaid);
        mUnusedOrderButton  = (Button) view.findViewById(R.id.order_list_btn_unused);
        mRefundOrderButton  = (Button) view.findViewById(R.id.order_list_btn_refund);
        // The labels read All, Unpaid, Unused and Refund orders, in the same order as FilterType.
        mTotalOrderButton.setText("全部");
        mUnpaidOrderButton.setText("未付款");
        mUnusedOrderButton.setText("未使用");
        mRefundOrderButton.setText("退款单");
        
        // The selection follows mFilterType, so a rebuilt view keeps the filter chosen before;
        // setOrderGroupButton applies the same rule later.
        mTotalOrderButton.setSelected(mFilterType == FilterType.Total );
        mUnpaidOrderButton.setSelected(mFilterType == FilterType.Unpaid);
        mUnusedOrderButton.setSelected(mFilterType == FilterType.Unused);
        mRefundOrderButton.setSelected(mFilterType  == FilterType.Refund);

        // Each tag carries its button's filter, which onClick reads back, so all four buttons
        // share one listener.
        mTotalOrderButton.setTag(FilterType.Total);
        mUnpaidOrderButton.setTag(FilterType.Unpaid);
        mUnusedOrderButton.setTag(FilterType.Unused);
        mRefundOrderButton.setTag(FilterType.Refund);

        mTotalOrderButton.setOnClickListener(this);
        mUnpaidOrderButton.setOnClickListener(this);
        mUnusedOrderButton.setOnClickListener(this);
        mRefundOrderButton.setOnClickListener(this);

        //定义布局参数
        int width = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(48)) / 4;
        // The four buttons split the screen width minus 48dp evenly. On a 1080 px screen at 3x
        // density, 48dp is 144 px, so each button is (1080 - 144) / 4 = 234 px wide.
        mTotalOrderButton.getLayoutParams().width=width;
        mUnpaidOrderButton.getLayoutParams().width=width;
        mUnusedOrderButton.getLayoutParams().width=width;
        mRefundOrderButton.getLayoutParams().width=width;

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.order_list_fragment_ptr_frame);
        mListView = (ListView) view.findViewById(R.id.order_list_fragment_list_view);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Cached orders come from DataProvider. If none are cached, or the user is logged out, an
        // empty list is used and the views keep their layout defaults until onResume picks the
        // list or the empty view.
        mOrders = DataProvider.getInstance().getOrderList();
        if (mOrders == null || !AccountManager.getInstance().isLogined()) {
            mOrders = new ArrayList<HTOrder>();
        } else {
            hideOrderEmptyView();
            showNormalView();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(HiApplication.getAppContext());
        // Registration happens on each onCreateView. The previous receiver is unregistered in
        // onCreateView before the field is replaced, and the last one is unregistered in onDetach.
        lbm.registerReceiver(broadcastReceiver, filterDataChanged);

        // filterData needs a non-null mOrders, which the branch above ensures. It fills
        // mFilteredOrders with the placeholder header plus the matching orders.
        filterData();

        // The adapter gets its own list, so later updateList calls clear and refill that list
        // without touching mFilteredOrders.
        ArrayList<HTOrder> initData = new ArrayList<HTOrder>();
        if (mFilteredOrders.size() > 0) {
            initData.addAll(mFilteredOrders);
        }
        mAdapter = new OrderListAdapter(getActivity(), R.layout.order_list_item_view, initData);
        mListView.setAdapter(mAdapter);

        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrame);

        // The refresh header stays up for at least 1000 ms even when the load returns sooner, and
        // it takes 1500 ms to close.
        mPtrFrame.setLoadingMinTime(1000);
        mPtrFrame.setDurationToCloseHeader(1500);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start only when the list is at its very top. The first visible
                // position must be 0, which it also is for an empty list, and the first child's
                // top must be 0. A child scrolled up by 20 px has a top of -20, which becomes 20,
                // so the pull is refused.
                int pos = mListView.getFirstVisiblePosition();
                boolean canRefresh = false;
                if (pos <= 0) {
                    View c = mListView.getChildAt(0);
                    // No child views means nothing is scrolled, so the refresh is allowed.
                    if (c == null) {
                        canRefresh = true;
                    } else {
                        int top = c.getTop();
                        top = -top;
                        if (top == 0) {
                            canRefresh = true;
                        } else {
                            canRefresh = false;
                        }
                    }
                }
                return canRefresh;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // While the list is hidden, because the user is logged out or has no orders, a
                // pull starts no load.
                if (mListView.getVisibility() == View.VISIBLE) {
                    loadData();
                }
            }
        });

        return view;
    }



    /**
     * Paired with hideNormalView, which uses INVISIBLE rather than GONE, so the hidden views keep
     * their space in the layout.
     */
    private void showNormalView() {
        mPtrFrame.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        shadow.setVisibility(View.VISIBLE);
        order_group_btn_ll.setVisibility(View.VISIBLE);
    }

    private void hideNormalView() {
        mPtrFrame.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.INVISIBLE);
        shadow.setVisibility(View.INVISIBLE);
        order_group_btn_ll.setVisibility(View.INVISIBLE);
    }

    private void showOrderEmptyView() {
        orderEmptyView.setVisibility(View.VISIBLE);
        // The login bar only makes sense when logged out, so a logged-in user sees just the empty
        // message.
        if (AccountManager.getInstance().isLogined()) {
            loginBar.setVisibility(View.INVISIBLE);
        } else {
            loginBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideOrderEmptyView() {
        orderEmptyView.setVisibility(View.INVISIBLE);
    }

    public void refresh() {
        if (mFilteredOrders != null) {
            mOrders = DataProvider.getInstance().getOrderList();
            // With no orders, the list is hidden and the adapter keeps its old rows. Otherwise the
            // current filter is applied again and the result is pushed to the adapter.
            if (ArrayUtil.isEmpty(mOrders)) {
                mOrders = new ArrayList<HTOrder>();
                showOrderEmptyView();
                hideNormalView();
            } else {
                hideOrderEmptyView();
                showNormalView();
                filterData();
                updateList();
            }
        }
    }

    public void refreshView(){
        // Only resets the field. The list keeps its rows until the next filterData, and the button
        // highlight updates on the next setOrderGroupButton call from onResume or updateList.
        mFilterType = FilterType.Total;
        if (!AccountManager.getInstance().isLogined()) {
            order_group_btn_ll.setVisibility(View.INVISIBLE);
            showOrderEmptyView();
        } else {
            if(order_group_btn_ll != null){
                order_group_btn_ll.setVisibility(View.VISIBLE);
                hideOrderEmptyView();
            }
            
        }
    }

    private void loadData() {
        // refresh runs whether or not the load succeeded, so after a failure the view is rebuilt
        // from whatever DataProvider still holds. refreshComplete then closes the pull header;
        // mPtrFrame is null while no view has been created.
        DataProvider.getInstance().loadOrderList(false, new LoadComplete() {
            @Override
            public void onLoadFinished(boolean isSuccess) {
                refresh();
                if (mPtrFrame!=null) {
                    mPtrFrame.refreshComplete();
                }

            }
        });
    }

    private void filterData() {
        // All three lists are emptied at the start of each call, so groups and orders from an
        // earlier call never carry over.
        mFilteredOrders.clear();
        order_group_name.clear();
        group_order_id.clear();

        // Kept in a field for the adapter, which reads it when it builds the header row.
        commentInfo = (HTCommentInfo) DataProvider.getInstance().get("order_comment_info");
        if (DataProvider.getInstance().get("order_groups") != null) {
            mOrderGroupsNew  = (List) DataProvider.getInstance().get("order_groups");
            // Each group adds its title and its id array at the same index of the two lists.
            for (HTOrderGroup mOrderGroup:mOrderGroupsNew) {
                order_group_name.add(mOrderGroup.title);
                order_ids = mOrderGroup.order_ids;
                group_order_id.add(order_ids);
            }
        }
        // Each branch keeps the orders whose id appears in the matching group. The output follows
        // the order of mOrders, not the order of the ids: orders A, B, C with group ids [C, A]
        // give A, C. An id that appears twice in a group adds its order twice.
        if (mFilterType == FilterType.Total) {
            for (HTOrder order : mOrders) {
                for (String order_id_string : group_order_id.get(0)) {
                    if (order.order_id.equals(order_id_string)) {
                        mFilteredOrders.add(order);
                    }
                }
            }
        } else if (mFilterType == FilterType.Unpaid) {
            for (HTOrder order : mOrders) {
                for (String order_id_string : group_order_id.get(1)) {
                    if (order.order_id.equals(order_id_string)) {
                        mFilteredOrders.add(order);
                    }
                }
            }
        }  else if (mFilterType == FilterType.Unused) {
            for (HTOrder order : mOrders) {
                for (String order_id_string : group_order_id.get(2)) {
                    if (order.order_id.equals(order_id_string)) {
                        mFilteredOrders.add(order);
                    }
                }
            }
        } else if(mFilterType == FilterType.Refund) {
            for (HTOrder order : mOrders) {
                for (String order_id_string : group_order_id.get(3)) {
                    if (order.order_id.equals(order_id_string)) {
                        mFilteredOrders.add(order);
                    }
                }
            }
        }

        // 添加一个空的头部占位项，列表第一行显示头部视图
        mFilteredOrders.add(0, new HTOrder());
    }

    private void updateList() {
        // clear and addAll replace the rows in the adapter's own list; mFilteredOrders stays the
        // source and is not shared with the adapter.
        mAdapter.clear();
        mAdapter.addAll(mFilteredOrders);
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();

        // Keeps the button highlight in line with the filter the rows were built for.
        setOrderGroupButton();
        if (mFilteredOrders.size() == 0) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    private class OrderListAdapter extends ArrayAdapter<HTOrder> {
        int mLayoutResourceId;
        /**
         * getItemViewType returns TYPE_2 for row 0 and TYPE_1 for every other row, so header views
         * and order rows are recycled separately. getViewTypeCount reports VIEW_TYPE + 1 = 3
         * types.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        public OrderListAdapter(Context context, int resource, List<HTOrder> objects) {
            super(context, resource, objects);
            mLayoutResourceId = resource;
        }

        @Override
        public HTOrder getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            return position > 0? TYPE_1 : TYPE_2;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE + 1;
        }

        /**
         * Holds the header built most recently; a new one is inflated on every call for row 0.
         */
        View headerView;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            getItemViewType(position);
            ViewHolder holder = null;
            // A new row is inflated from the item layout, and its child views are cached in a
            // ViewHolder set as its tag; a recycled row reuses that holder. At position 0 the
            // holder is never read, because a header view replaces convertView.
            if (convertView == null) {
                LayoutInflater inflater =((Activity) getContext()).getLayoutInflater();
                convertView = inflater.inflate(mLayoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.orderIDView = (TextView) convertView.findViewById(R.id.order_list_item_view_order_id);
                holder.imageView = (HTImageView) convertView.findViewById(R.id.order_list_item_view_image);
                holder.productNameView = (TextView) convertView.findViewById(R.id.order_list_item_view_product_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.order_list_item_view_date);
                holder.totalPriceView = (TextView) convertView.findViewById(R.id.order_list_item_view_total_price);
                holder.statusView = (TextView) convertView.findViewById(R.id.order_list_item_view_status);
                holder.showOrderView = (TextView) convertView.findViewById(R.id.order_list_item_view_show_order);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == 0) {
                // Only the placeholder is present, so the header shows a no-orders message for the
                // current filter: no orders, no unpaid, no unused or no refund orders. Refund
                // falls into the final else.
                if (mFilteredOrders.size() == 1) {
                    headerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.orderlist_emptylayout, parent, false);
                    TextView no_order_tv = (TextView) headerView.findViewById(R.id.no_order_info1);
                    if (mFilterType == FilterType.Total) {
                        sNoOrderInfo = "您没有订单。";
                    } else if (mFilterType == FilterType.Unpaid) {
                        sNoOrderInfo = "您没有未支付订单。";
                    } else if (mFilterType == FilterType.Unused) {
                        sNoOrderInfo = "您没有未使用订单。";
                    } else {
                        sNoOrderInfo = "您没有退款订单。";
                    }
                    no_order_tv.setText(sNoOrderInfo);
                    convertView = headerView;
                } else {
                    // When there are orders, the Total filter shows a banner if the comment info
                    // lists orders awaiting comment. Its text says N coupons are waiting, with N
                    // as the list size, so 3 pending orders give 有3张优惠券向你招手 and a badge of 3.
                    // Tapping it opens UnCommentOrderListActivity through the activity, so its
                    // result goes to the activity, not to this fragment.
                    if(mFilterType == FilterType.Total && commentInfo != null && commentInfo.need_comment_list != null && commentInfo.need_comment_list.size() > 0) {
                        headerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.orderlist_show_order_item, parent, false);
                        TextView show_order_item_number_tv = (TextView) headerView.findViewById(R.id.show_order_item_number_tv);
                        TextView number_tv = (TextView) headerView.findViewById(R.id.number_tv);
                        show_order_item_number_tv.setText("有" + commentInfo.need_comment_list.size() + "张优惠券向你招手");
                        number_tv.setText(commentInfo.need_comment_list.size() + "");
                        headerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), UnCommentOrderListActivity.class);
                                getActivity().startActivityForResult(intent, DataProvider.FLAG_SHOW_ORDER);
                            }
                        });
                        convertView = headerView;
                    } else{
                        // Any other filter, or having no orders to comment on, gets a plain header
                        // item.
                        headerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.orderlist_empty_item, parent, false);
                        convertView = headerView;
                    }
                }
            } else {
                final HTOrder item = this.getItem(position);
                holder.orderIDView.setText(item.order_id);
                holder.orderIDView.setTag(item);
                holder.imageView.loadImage(item.product_cover, LocalDisplay.dp2px(38), LocalDisplay.dp2px(38));
                holder.productNameView.setText(item.product_name);
                holder.statusView.setText(item.status_name);
                // Orders where needAction is true get orange status text, all others gray.
                if (item.needAction()) {
                    holder.statusView.setTextColor(getResources().getColor(R.color.ht_orange));
                } else {
                    holder.statusView.setTextColor(getResources().getColor(R.color.ht_gray));
                }
                if ("0".equals(item.allow_comment)) {
                    holder.showOrderView.setVisibility(View.GONE);
                } else {
                    holder.showOrderView.setVisibility(View.GONE);
                }
                // Product type "11" shows the total price in place of a date. Other types show the
                // tour date when it is set, labelled as a check-in date for type "18" and as a
                // travel date for every other type.
                if ("11".equals(item.product_type)) {
                    holder.dateView.setVisibility(View.GONE);
                    holder.totalPriceView.setVisibility(View.VISIBLE);
                    holder.totalPriceView.setText("总价￥" + item.total);
                } else {
                    holder.totalPriceView.setVisibility(View.GONE);
                    if (StringUtil.isDateEmpty(item.tour_date)) {
                        holder.dateView.setVisibility(View.GONE);
                    } else {
                        holder.dateView.setVisibility(View.VISIBLE);
                        if ("18".equals(item.product_type)) {
                            holder.dateView.setText("入住日期：" + item.tour_date);
                        } else {
                            holder.dateView.setText("出行日期：" + item.tour_date);
                        }
                    }
                }
                // Each bind sets a new listener that captures this row's order. The detail screen
                // is started from the fragment, so its result comes back to this fragment's
                // onActivityResult under ORDER_DETAIL_ACTIVITY.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HTLog.d("order_id", item.order_id);
                        Intent intent = new Intent(getActivity().getApplicationContext(), OrderDetailActivity.class);
                        intent.putExtra("order_id", item.order_id);
                        intent.putExtra("product_type", item.product_type);
                        intent.putExtra("order_image", item.product_cover);
                        intent.putExtra("list_order", item);
                        startActivityForResult(intent, ORDER_DETAIL_ACTIVITY);
                    }
                });
            }
            return convertView;
        }
    }

    public void setOrderGroupButton() {
        // The buttons exist only after onCreateView, and all four are assigned together, so
        // checking one of them covers the rest.
        if (mTotalOrderButton != null ) {
            mTotalOrderButton.setSelected(mFilterType == FilterType.Total);
            mUnpaidOrderButton.setSelected(mFilterType == FilterType.Unpaid);
            mUnusedOrderButton.setSelected(mFilterType == FilterType.Unused);
            mRefundOrderButton.setSelected(mFilterType == FilterType.Refund);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(HiApplication.getAppContext());
        lbm.unregisterReceiver(broadcastReceiver);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only results from the detail screen with data_changed set to true trigger a reload. A
        // missing extra counts as false, and a null intent is ignored.
        if(requestCode == ORDER_DETAIL_ACTIVITY) {
            if (data != null) {
                boolean isDataChanged = data.getBooleanExtra("data_changed", false);
                if (isDataChanged) {
                    loadData();
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        Button btn = (Button) v;
        // The tags were set in getNormalView, and tapping the filter that is already selected does
        // nothing. mFilterType must change before filterData runs, because filterData reads it.
        FilterType newFilterType = (FilterType) btn.getTag();
        if (mFilterType != newFilterType) {
            mFilterType = newFilterType;
            setOrderGroupButton();
            filterData();
            updateList();
        }

    }

    /**
     * The child views of one order row, looked up once at inflation and stored as the row's tag.
     */
    public static class ViewHolder {
        public TextView orderIDView;
        public HTImageView imageView;
        public TextView productNameView;
        public TextView statusView;
        public TextView dateView;
        public TextView totalPriceView;
        public TextView showOrderView;
    }
}
