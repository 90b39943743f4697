/*
 * Turns the hotel page list into views and wires each row's taps. getItemViewType maps each entry
 * of mList to a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it. Room category and offer rows take their data from their own list entry. Every other
 * row reads the activity's productDetail, floorPrice, enshrine and filtrate, which are looked up
 * afresh on each bind, so productDetail and filtrate must be set before the list is bound. Taps
 * leave the page: the heart posts a favourite change, the stay filter starts GtaFiltrateActivity
 * for a result, and a room's buy button records a checkout, fills the product's data holder and
 * opens BookingActivity, or opens login when no user is logged in.
 */
package cc.privarel.travel.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCommentStat;
import cc.privarel.travel.models.HTGtaFiltrate;
import cc.privarel.travel.models.HTHotelIntro;
import cc.privarel.travel.models.HTHotelService;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.models.HTProductImagesSliders;
import cc.privarel.travel.models.HtGtaRoom;
import cc.privarel.travel.models.HtGtaRoomCategoryItem;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.common.activity.GtaFiltrateActivity;
import cc.privarel.travel.view.product.activity.GtaHotelActivity;
import cc.privarel.travel.view.product.activity.ProductCommentWebView;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rows of the hotel page, in the order GtaHotelActivity builds them: the marker strings "title",
 * "description", "comment", "information", "help" and "choose" (position 5, the stay filter the
 * activity scrolls to), the section header "可选房型", then each room category followed by its
 * offers, or "noResearch" when the search found none, and a trailing " " filler row.
 */
public class GtaHotelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Built from the activity in the constructor and used to inflate every row layout, always with
     * attachToRoot false because the RecyclerView adds the views itself.
     */
    public LayoutInflater mLayoutInflater;
    /**
     * Holds all page-wide state the rows show: productDetail, filtrate, floorPrice, enshrine and
     * product_id are read from it at bind or click time, so a change there appears at the next
     * bind.
     */
    public GtaHotelActivity mActivity;
    /**
     * Replaced as a whole by GtaHotelActivity.changeFiltrate before notifyDataSetChanged.
     */
    public ArrayList<Object> mList;
    /**
     * Reused by every checkout; goOrder overwrites its one "product" key before each post, so it
     * never holds more than that entry.
     */
    private Map<String, String> umengEvent = new HashMap<>();

    /**
     * Keeps the caller's list reference itself, so the entries shown are whatever the activity has
     * put in that list.
     */
    public GtaHotelAdapter(ArrayList<Object> list, GtaHotelActivity activity) {
        mLayoutInflater = LayoutInflater.from(activity);
        mActivity = activity;
        mList = list;
    }

    /**
     * The ordinals are used as view type ids.
     */
    public enum ITEM_TYPE {
        TITLE,
        DESCRIPTION,
        COMMENT,
        INFORMATION,
        HELP,
        CHOOSE,
        ROOM_TITLE,
        ROOM_CATEGORY,
        ROOM,
        NO_RESEARCH,
        BLANK
    }

    /**
     * Model rows are recognised by class before any string test, so they never reach the cast
     * below. A null entry passes the cast, matches no marker and becomes BLANK. An entry of any
     * other class fails the cast with ClassCastException.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = mList.get(position);
        if (obj instanceof HtGtaRoom.HtGtaRoomCategory) {
            return ITEM_TYPE.ROOM_CATEGORY.ordinal();
        } else if (obj instanceof HtGtaRoomCategoryItem) {
            return ITEM_TYPE.ROOM.ordinal();
        }
        // Every other row is one of the activity's marker strings; an unknown string is a filler.
        String marker = (String) obj;
        // Each test puts the literal first, so a null marker gives false instead of throwing.
        if ("title".equals(marker)) {
            return ITEM_TYPE.TITLE.ordinal();
        } else if ("description".equals(marker)) {
            return ITEM_TYPE.DESCRIPTION.ordinal();
        } else if ("comment".equals(marker)) {
            return ITEM_TYPE.COMMENT.ordinal();
        } else if ("information".equals(marker)) {
            return ITEM_TYPE.INFORMATION.ordinal();
        } else if ("help".equals(marker)) {
            return ITEM_TYPE.HELP.ordinal();
        } else if ("choose".equals(marker)) {
            return ITEM_TYPE.CHOOSE.ordinal();
        } else if ("可选房型".equals(marker)) {
            return ITEM_TYPE.ROOM_TITLE.ordinal();
        } else if ("noResearch".equals(marker)) {
            return ITEM_TYPE.NO_RESEARCH.ordinal();
        }
        return ITEM_TYPE.BLANK.ordinal();
    }

    /**
     * One holder class per view type, except that the room section header and the no-result notice
     * share TextViewHolder and its layout, and onBindViewHolder tells them apart again by view
     * type. Any type not matched here, BLANK included, gets the blank row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.TITLE.ordinal()) {
            return new TitleViewHolder(mLayoutInflater.inflate(R.layout.product_gta_title_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.DESCRIPTION.ordinal()) {
            return new DescriptionViewHolder(mLayoutInflater.inflate(R.layout.product_gta_description_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.COMMENT.ordinal()) {
            return new CommentViewHolder(mLayoutInflater.inflate(R.layout.product_gta_comment_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.INFORMATION.ordinal()) {
            return new InformationViewHolder(mLayoutInflater.inflate(R.layout.product_gta_information_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.HELP.ordinal()) {
            return new HelpViewHolder(mLayoutInflater.inflate(R.layout.product_gta_help_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.CHOOSE.ordinal()) {
            return new ChooseViewHolder(mLayoutInflater.inflate(R.layout.product_gta_choose_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROOM_CATEGORY.ordinal()) {
            return new RoomCategoryViewHolder(mLayoutInflater.inflate(R.layout.product_gta_room_category_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROOM.ordinal()) {
            return new RoomViewHolder(mLayoutInflater.inflate(R.layout.product_gta_room_adapter_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROOM_TITLE.ordinal() || viewType == ITEM_TYPE.NO_RESEARCH.ordinal()) {
            return new TextViewHolder(mLayoutInflater.inflate(R.layout.product_gta_text_adapter_item, parent, false));
        } else {
            return new BlankViewHolder(mLayoutInflater.inflate(R.layout.product_gta_blank_adapter_item, parent, false));
        }
    }

    /**
     * Dispatches on the holder class that onCreateViewHolder picked for the view type. The rows
     * above the rooms all read productDetail from the activity, while category and offer rows cast
     * their own list entry, which must match the class getItemViewType saw.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HTProductDetail productDetail = mActivity.productDetail;
        if (holder instanceof TitleViewHolder) {
            bindTitle((TitleViewHolder) holder, productDetail);
        } else if (holder instanceof DescriptionViewHolder) {
            bindDescription((DescriptionViewHolder) holder, productDetail);
        } else if (holder instanceof CommentViewHolder) {
            bindComment((CommentViewHolder) holder, productDetail);
        } else if (holder instanceof InformationViewHolder) {
            bindInformation((InformationViewHolder) holder, productDetail);
        } else if (holder instanceof HelpViewHolder) {
            // The help text is fixed. The whole row starts the activity's online chat when tapped.
            HelpViewHolder helpViewHolder = (HelpViewHolder) holder;
            helpViewHolder.help.setText("对酒店有疑问？咨询在线客服");
            helpViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.chatEM();
                }
            });
        } else if (holder instanceof ChooseViewHolder) {
            bindChoose((ChooseViewHolder) holder);
        } else if (holder instanceof RoomCategoryViewHolder) {
            bindRoomCategory((RoomCategoryViewHolder) holder, (HtGtaRoom.HtGtaRoomCategory) mList.get(position));
        } else if (holder instanceof RoomViewHolder) {
            bindRoom((RoomViewHolder) holder, (HtGtaRoomCategoryItem) mList.get(position));
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            // The view type is checked again because this holder serves two types.
            if (getItemViewType(position) == ITEM_TYPE.NO_RESEARCH.ordinal()) {
                textViewHolder.text.setText("没有符合条件的房型，请修改入住日期或人数");
                // Both branches set the colour, since a recycled text holder may last have shown
                // the other type.
                textViewHolder.text.setTextColor(mActivity.getResources().getColor(R.color.ht_gray));
            } else {
                textViewHolder.text.setText((String) mList.get(position));
                textViewHolder.text.setTextColor(mActivity.getResources().getColor(R.color.ht_black));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Binds the header image, names, star rating, starting price and favourite heart. Every
     * listener is set again on each bind, and the cover's listener is cleared when there are no
     * sliders, so an earlier target does not linger.
     */
    private void bindTitle(final TitleViewHolder holder, final HTProductDetail productDetail) {
        holder.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow lives in this row, so leaving the page means finishing the
                // activity.
                mActivity.finish();
            }
        });
        // The cover is requested at full screen width and 220 design dp high. With no images block
        // or no cover, nothing is loaded.
        if (productDetail.images != null && productDetail.images.cover != null) {
            holder.cover.loadImage(productDetail.images.cover.image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(220));
        }
        // The cover opens the zoom viewer on the slider images, starting at the first.
        if (productDetail.images != null && productDetail.images.sliders != null && productDetail.images.sliders.size() > 0) {
            // Built on each bind and captured by the listener, so the viewer gets the slider URLs
            // as they were when the row was bound.
            final ArrayList<String> imagesUrls = new ArrayList<>();
            for (HTProductImagesSliders slider : productDetail.images.sliders) {
                imagesUrls.add(slider.image_url);
            }
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentHelper.goZoomViewPager(imagesUrls, 0);
                }
            });
        } else {
            holder.cover.setOnClickListener(null);
        }
        // description and hotel_intro are dereferenced without a null check, so productDetail must
        // carry both; images is the only block tested.
        holder.name.setText(productDetail.description.name);
        holder.enName.setText(productDetail.description.en_name);
        // Same star_level parsing as the activity's sticky header.
        int star = Integer.parseInt(productDetail.hotel_intro.star_level);
        // star_level must be an integer string: "4" gives four stars and "(4星)", while null or
        // "4.5" makes parseInt throw NumberFormatException.
        holder.starLevel.setRating(star);
        holder.starLevelText.setText(String.format("(%d星)", star));
        // %d needs floorPrice to be a whole number; 1280 shows as ￥1280起.
        holder.price.setText(String.format("￥%d起", mActivity.floorPrice));

        // The icon follows the activity's enshrine flag on each bind, so a rebind shows whatever
        // state changeFavorite last set.
        holder.heart.setImageDrawable(mActivity.getResources().getDrawable(mActivity.enshrine ? R.mipmap.heart_red : R.mipmap.heart_gray));
        holder.heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder is final so the click changes the heart of this very row.
                changeFavorite(holder.heart);
            }
        });
    }

    /**
     * Adds the hotel to, or removes it from, the favourites, as the product page heart does. The
     * icon and enshrine change at once; a failed request turns them back and shows a toast.
     */
    private void changeFavorite(ImageView heart) {
        // The login test comes first; only a logged-in user changes the favourite or marks the
        // collection for reloading.
        if (AccountManager.getInstance().isLogined()) {
            // The collection list reloads the next time it is shown.
            DataProvider.needLoadCollection = true;
            // Add and remove send the same two parameters: the current user's id and this page's
            // product id.
            HashMap<String, String> params = new HashMap<>();
            params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            params.put("product_id", mActivity.product_id);
            // enshrine is the state before the tap: true means the hotel is already a favourite,
            // so this branch sends the delete request.
            if (mActivity.enshrine) {
                mActivity.enshrine = false;
                heart.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.heart_gray));
                showCenterToast("已取消收藏");
                // The success listener is empty because the icon and flag already show the new
                // state.
                VolleyRequestManager.getInstance().post(URLProvider.delFavoriteURL, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The rollback restores the state from before the tap and shows a network
                        // error toast.
                        mActivity.enshrine = true;
                        heart.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.heart_red));
                        showCenterToast("网络连接失败,请检查网络后重新尝试");
                    }
                });
            } else {
                mActivity.enshrine = true;
                heart.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.heart_red));
                showCenterToast("已加入心愿单\n可在“个人中心”中查看我的心愿单");
                // Adding posts the same parameters to getFavoriteURL.
                VolleyRequestManager.getInstance().post(URLProvider.getFavoriteURL, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply is only logged; nothing in it is read.
                        Log.e("add", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mActivity.enshrine = false;
                        heart.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.heart_gray));
                        showCenterToast("收藏失败,请检查网络后重新尝试");
                    }
                });
            }
        } else {
            // Without a login no request is sent and the heart stays as it was; the login screen
            // opens instead.
            Intent loginIntent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(loginIntent);
        }
    }

    /**
     * Uses the application-wide context HiApplication.privarel rather than the activity, and
     * centres the toast on screen instead of the default position near the bottom.
     */
    private void showCenterToast(String text) {
        Toast toast = Toast.makeText(HiApplication.privarel, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Each optional part is shown or hidden on every bind, so a recycled row carries no visibility
     * left from earlier data.
     */
    private void bindDescription(DescriptionViewHolder holder, HTProductDetail productDetail) {
        // When the summary is empty the view is only hidden; its old text is left in place but not
        // shown.
        if (StringUtil.isNotEmpty(productDetail.description.summary)) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(productDetail.description.summary);
        } else {
            holder.summary.setVisibility(View.GONE);
        }
        // Each facility label shows only when its flag is set; without the service block none do.
        HTHotelService service = productDetail.hotel_service;
        holder.wifi.setVisibility(service != null && service.has_wifi ? View.VISIBLE : View.GONE);
        holder.breakfast.setVisibility(service != null && service.has_breakfast ? View.VISIBLE : View.GONE);
        holder.park.setVisibility(service != null && service.has_park ? View.VISIBLE : View.GONE);
        holder.swim.setVisibility(service != null && service.has_swim ? View.VISIBLE : View.GONE);
    }

    /**
     * Average score and count of the hotel's comments; the row opens the full comment page. With
     * no comments the row is hidden.
     */
    private void bindComment(CommentViewHolder holder, final HTProductDetail productDetail) {
        final HTCommentStat comments = productDetail.comments;
        // A missing stat block, a missing state, an empty total or a total of exactly "0" all
        // count as no comments. total is compared as text, not as a number.
        if (comments == null || comments.state == null || StringUtil.isEmpty(comments.state.total)
                || "0".equals(comments.state.total)) {
            showRow(holder.view, false);
            // The listener is cleared so the hidden row keeps no click target from an earlier
            // bind.
            holder.view.setOnClickListener(null);
            return;
        }
        showRow(holder.view, true);
        // Score and total are server strings shown as they are, e.g. "4.8" and "12" give 4.8分 and
        // 共12条评价.
        holder.score.setText(String.format("%s分", comments.state.avg_privarel_service_level));
        holder.total.setText(String.format("共%s条评价", comments.state.total));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment page receives the header figures as extras and a URL made by putting
                // product_id into the productComment format.
                Intent forward = new Intent(mActivity, ProductCommentWebView.class);
                forward.putExtra("title", "用户评价");
                forward.putExtra("saleNum", productDetail.sale_num);
                forward.putExtra("total", comments.state.total);
                forward.putExtra("avg", comments.state.avg_privarel_service_level);
                forward.putExtra("url", String.format(URLProvider.productComment, mActivity.product_id));
                mActivity.startActivity(forward);
            }
        });
    }

    /**
     * A GONE row would still take its measured height in the list, so a hidden row also gets a
     * height of 0.
     */
    private void showRow(View row, boolean show) {
        // The cast holds because the row is an item view of this RecyclerView, whose children
        // carry RecyclerView.LayoutParams.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) row.getLayoutParams();
        lp.height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        // setLayoutParams is called again so the changed height is applied in the next layout
        // pass.
        row.setLayoutParams(lp);
        row.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Check-in and check-out times and the address; the address opens the map when the hotel has
     * coordinates.
     */
    private void bindInformation(InformationViewHolder holder, final HTProductDetail productDetail) {
        // hotel_intro must be non-null. Each of its four text fields goes through setTextOrHide,
        // so a missing value hides only its own line.
        final HTHotelIntro intro = productDetail.hotel_intro;
        setTextOrHide(holder.checkInTime, intro.check_in_time, "入住时间：%s");
        setTextOrHide(holder.checkOutTime, intro.check_out_time, "离店时间：%s");
        setTextOrHide(holder.address, intro.address_zh, "%s");
        setTextOrHide(holder.addressEn, intro.address_en, "%s");
        // The map screen gets latlng as a single string, together with the hotel name and the
        // Chinese address.
        if (StringUtil.isNotEmpty(intro.latlng)) {
            holder.addressLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentHelper.showMapView(mActivity, intro.latlng, productDetail.description.name, intro.address_zh);
                }
            });
        } else {
            // Without coordinates the address is not tappable, and any listener from an earlier
            // bind is removed.
            holder.addressLl.setOnClickListener(null);
        }
    }

    /**
     * Shows value through a format holding one %s, or hides the view when value is empty. For
     * example "14:00" with "入住时间：%s" shows 入住时间：14:00. A hidden view keeps its old text.
     */
    private void setTextOrHide(TextView textView, String value, String format) {
        if (StringUtil.isNotEmpty(value)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.format(format, value));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The stay filter. GtaFiltrateActivity stores the edited filter in DataProvider and returns
     * RESULT_OK to the activity, which searches the rooms again under request code 1101.
     */
    private void bindChoose(ChooseViewHolder holder) {
        // filtrate must be non-null; its dates are turned into text by DateHelper.dateToString.
        HTGtaFiltrate filtrate = mActivity.filtrate;
        holder.checkInDate.setText(DateHelper.dateToString(filtrate.check_in_date));
        holder.checkOutDate.setText(DateHelper.dateToString(filtrate.check_out_date));
        // day is the number of nights, and bindRoom divides each offer's price by the same value.
        holder.day.setText(String.format("共%d晚", filtrate.day));
        holder.adult.setText(String.format("成人%d人", filtrate.adults));
        // A null childAges list counts as no children, the same rule enterBookingActivity uses for
        // the pax count.
        holder.child.setText(String.format("儿童%d人", filtrate.childAges == null ? 0 : filtrate.childAges.size()));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changeFiltrate = new Intent(mActivity, GtaFiltrateActivity.class);
                // The current filter travels as an extra, so the filter screen starts from what
                // this row shows.
                changeFiltrate.putExtra("filtrate", mActivity.filtrate);
                changeFiltrate.putExtra("for_what", "room");
                // Started on the activity, so the activity's onActivityResult receives the result
                // under DataProvider.FLAG_ROOM_SEARCH.
                mActivity.startActivityForResult(changeFiltrate, DataProvider.FLAG_ROOM_SEARCH);
            }
        });
    }

    /**
     * Binds one room category's name, bed text from bedInfo(), optional area and thumbnail.
     */
    private void bindRoomCategory(RoomCategoryViewHolder holder, HtGtaRoom.HtGtaRoomCategory category) {
        holder.name.setText(category.name);
        holder.bedInfo.setText(category.bedInfo());
        setTextOrHide(holder.area, category.area, "面积：%s");
        // The thumbnail is the first image, requested at 80 by 60 design dp; tapping it opens the
        // zoom viewer on all of the category's images, starting at the first.
        if (category.images != null && category.images.size() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.loadImage(category.images.get(0).image_url, LocalDisplay.designedDP2px(80), LocalDisplay.designedDP2px(60));
            final ArrayList<String> imagesUrls = new ArrayList<>();
            for (HtGtaRoom.HtGtaRoomCategory.HtGtaRoomImage image : category.images) {
                imagesUrls.add(image.image_url);
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentHelper.goZoomViewPager(imagesUrls, 0);
                }
            });
        } else {
            // With no images the thumbnail is hidden and its listener removed, so a recycled
            // holder cannot open another category's pictures.
            holder.image.setVisibility(View.GONE);
            holder.image.setOnClickListener(null);
        }
    }

    /**
     * One bookable offer, shown and booked the same way as GtaRoomItemFragment.
     */
    private void bindRoom(RoomViewHolder holder, final HtGtaRoomCategoryItem room) {
        holder.title.setText(room.getRoomName());
        // Per-night price: total divided by the number of days, e.g. 900 over 3 days shows ￥300.
        holder.price.setText(String.format("￥%d", room.price / mActivity.filtrate.day));
        // The special-price mark shows only for a non-empty offer code.
        if (room.offer_code != null && room.offer_code.length() > 0) {
            holder.specialPrice.setVisibility(View.VISIBLE);
        } else {
            holder.specialPrice.setVisibility(View.GONE);
        }
        // room is final and captured, so the button books the offer bound at that moment; each
        // bind replaces the listener.
        holder.buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goOrder(room);
            }
        });
    }

    /**
     * A logged-in user sees a short toast, one checkout event goes to each of the two analytics
     * helpers, keyed by product id and name, and the booking screen opens.
     */
    private void goOrder(HtGtaRoomCategoryItem room) {
        // Users who are not logged in go to login instead, and the booking is not started.
        if (AccountManager.getInstance().isLogined()) {
            Toast.makeText(mActivity.getApplicationContext(), "准备进入下单页面", Toast.LENGTH_SHORT).show();

            // put replaces the previous value, so the shared map holds only this hotel's product
            // key when posted.
            umengEvent.put("product", StringUtil.arg2String(mActivity.product_id, mActivity.productDetail.description.name));
            UmengEvent.postUmengEvent(UmengEvent.CHECKOUT, umengEvent);
            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CHECKOUT, "product", StringUtil.arg2String(mActivity.product_id, mActivity.productDetail.description.name));

            enterBookingActivity(room);
        } else {
            Intent loginIntent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(loginIntent);
        }
    }

    /**
     * Puts the stay filter, the pax counts (adults under "2", children under "3") and the chosen
     * room into the product's data holder, then opens the booking screen.
     */
    private void enterBookingActivity(HtGtaRoomCategoryItem room) {
        Intent forward = new Intent(mActivity, BookingActivity.class);
        forward.putExtra("product_id", mActivity.product_id);

        // The data holder and the intent extra use the same product_id.
        HTProductDataHolder dataHolder = DataProvider.getInstance().getProductDataHolder(mActivity.product_id);
        dataHolder.updateFiltrate(mActivity.filtrate);
        dataHolder.changePaxQtyDesc("2", mActivity.filtrate.adults);
        dataHolder.changePaxQtyDesc("3", mActivity.filtrate.childAges == null ? 0 : mActivity.filtrate.childAges.size());

        // Every holder update happens before startActivity, so the filter, pax counts and room are
        // all in place when the booking screen is opened.
        dataHolder.updateRoom(room);

        mActivity.startActivity(forward);
    }

    /**
     * Views of the header row, looked up once when the holder is created and reused on every bind.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView cover;
        public ImageView back;
        public ImageView heart;
        public TextView name;
        public TextView enName;
        public RatingBar starLevel;
        public TextView starLevelText;
        public TextView price;

        TitleViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            cover = (HTImageView) view.findViewById(R.id.cover_iv);
            back = (ImageView) view.findViewById(R.id.back_img);
            heart = (ImageView) view.findViewById(R.id.heart);
            name = (TextView) view.findViewById(R.id.name_tv);
            enName = (TextView) view.findViewById(R.id.en_name_tv);
            starLevel = (RatingBar) view.findViewById(R.id.star_level);
            starLevelText = (TextView) view.findViewById(R.id.star_level_tv);
            price = (TextView) view.findViewById(R.id.price_tv);
        }
    }

    /**
     * Views of the description row: the summary and four facility labels toggled by the hotel's
     * service flags.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView summary;
        public TextView wifi;
        public TextView breakfast;
        public TextView park;
        public TextView swim;

        DescriptionViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            summary = (TextView) view.findViewById(R.id.summary_tv);
            wifi = (TextView) view.findViewById(R.id.wifi_tv);
            breakfast = (TextView) view.findViewById(R.id.breakfast_tv);
            park = (TextView) view.findViewById(R.id.park_tv);
            swim = (TextView) view.findViewById(R.id.swim_tv);
        }
    }

    /**
     * Views of the comment row; the row view itself takes the tap and has its height set by
     * showRow.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView score;
        public TextView total;

        CommentViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            score = (TextView) view.findViewById(R.id.comment_score_tv);
            total = (TextView) view.findViewById(R.id.comment_total_tv);
        }
    }

    /**
     * Views of the information row; addressLl is the view that takes the map tap.
     */
    public class InformationViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView checkInTime;
        public TextView checkOutTime;
        public LinearLayout addressLl;
        public TextView address;
        public TextView addressEn;

        InformationViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            checkInTime = (TextView) view.findViewById(R.id.check_in_time_tv);
            checkOutTime = (TextView) view.findViewById(R.id.check_out_time_tv);
            addressLl = (LinearLayout) view.findViewById(R.id.address_ll);
            address = (TextView) view.findViewById(R.id.address_tv);
            addressEn = (TextView) view.findViewById(R.id.address_en_tv);
        }
    }

    /**
     * Holds the single text view of the help row.
     */
    public class HelpViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView help;

        HelpViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            help = (TextView) view.findViewById(R.id.help_tv);
        }
    }

    /**
     * Views of the stay filter row: both dates, the night count and the adult and child counts.
     */
    public class ChooseViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView checkInDate;
        public TextView checkOutDate;
        public TextView day;
        public TextView adult;
        public TextView child;

        ChooseViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            checkInDate = (TextView) view.findViewById(R.id.check_in_date);
            checkOutDate = (TextView) view.findViewById(R.id.check_out_date);
            day = (TextView) view.findViewById(R.id.day_tv);
            adult = (TextView) view.findViewById(R.id.adult);
            child = (TextView) view.findViewById(R.id.child);
        }
    }

    /**
     * Views of a room category row; image is hidden when the category has no pictures.
     */
    public class RoomCategoryViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView image;
        public TextView name;
        public TextView bedInfo;
        public TextView area;

        RoomCategoryViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.room_iv);
            name = (TextView) view.findViewById(R.id.category_name_tv);
            bedInfo = (TextView) view.findViewById(R.id.bed_info_tv);
            area = (TextView) view.findViewById(R.id.area_tv);
        }
    }

    /**
     * Views of one offer row; specialPrice is the mark toggled by offer_code.
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;
        public ImageView specialPrice;
        public TextView price;
        public TextView buyBtn;

        RoomViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = (TextView) view.findViewById(R.id.room_name);
            specialPrice = (ImageView) view.findViewById(R.id.special_price);
            price = (TextView) view.findViewById(R.id.price);
            buyBtn = (TextView) view.findViewById(R.id.buy_btn);
        }
    }

    /**
     * Shared by the room section header and the no-result notice, told apart by view type at bind
     * time.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView text;

        TextViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            text = (TextView) view.findViewById(R.id.text_tv);
        }
    }

    /**
     * Has no child views, and onBindViewHolder binds nothing for it.
     */
    public class BlankViewHolder extends RecyclerView.ViewHolder {
        public View view;

        BlankViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }
}
