/*
 * Displays one HtHotelInfo, which the creator puts in the public hotel field (and optionally
 * showBottom) before the view is created. Text rows are filled and empty ones hidden, and the info
 * block disappears when phone, check-in and check-out are all hidden. One image goes into a single
 * HTImageView. Several images go into a ViewPager backed by imageViewList, with a row of dots in
 * dotsList that a page listener keeps in step. With no images, the pager is hidden.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HtHotelInfo;
import cc.privarel.travel.models.HtImage;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public class ProductHotelItemFragment extends BaseFragment {
    public View view;
    public HtHotelInfo hotel;
    public ViewPager vp;
    public LinearLayout dotLl;
    /**
     * imageViewList and dotsList run in parallel: index i holds both the page view and the dot for
     * page i, and the adapter and page listener rely on that.
     */
    public List<HTImageView> imageViewList = new ArrayList<>();
    public List<ImageView> dotsList = new ArrayList<>();

    public HTImageView hotelImage;//当只有一张图片的时候
    public TextView hotelName;
    public TextView hotelInfo;
    public TextView hotelAddress;
    public TextView hotelTel;
    public TextView hotelCheckIn;
    public TextView hotelCheckOut;
    public LinearLayout hotelAddLl;
    public LinearLayout hotelInfoLl;
    public View bottomBlock;

    /**
     * Read only in initView, so it must be set before onCreateView runs.
     */
    public boolean showBottom = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_hotel_item_fragment, container, false);
        vp = (ViewPager) view.findViewById(R.id.hotel_image_vp);
        dotLl = (LinearLayout) view.findViewById(R.id.hotel_dots);
        hotelImage = (HTImageView) view.findViewById(R.id.hotel_img);
        hotelName = (TextView) view.findViewById(R.id.hotel_name);
        hotelInfo = (TextView) view.findViewById(R.id.hotel_info);
        hotelAddress = (TextView) view.findViewById(R.id.hotel_address);
        hotelTel = (TextView) view.findViewById(R.id.hotel_tel);
        hotelCheckIn = (TextView) view.findViewById(R.id.hotel_checkin);
        hotelCheckOut = (TextView) view.findViewById(R.id.hotel_checkout);
        hotelAddLl = (LinearLayout) view.findViewById(R.id.hotel_add);
        hotelInfoLl = (LinearLayout) view.findViewById(R.id.hotel_infomation);
        bottomBlock = view.findViewById(R.id.bottom_block);
        initView();
        return view;
    }

    private void initView() {
        if (showBottom)
            bottomBlock.setVisibility(View.VISIBLE);
        else
            bottomBlock.setVisibility(View.GONE);
        // hotel must be non-null by now. Name and summary are set without an emptiness check,
        // unlike the rows below.
        hotelName.setText(hotel.name);
        hotelInfo.setText(hotel.summary);
        if (null != hotel.address && hotel.address.length() > 0) {
            hotelAddress.setText(hotel.address);
        } else {
            hotelAddLl.setVisibility(View.GONE);
        }

        if (null != hotel.phone_no && hotel.phone_no.length() > 0) {
            hotelTel.setText("酒店电话：" + hotel.phone_no);
        } else {
            hotelTel.setVisibility(View.GONE);
        }

        if (null != hotel.check_in_time && hotel.check_in_time.length() > 0) {
            hotelCheckIn.setText("入住时间：" + hotel.check_in_time);
        } else {
            hotelCheckIn.setVisibility(View.GONE);
        }

        if (null != hotel.check_out_time && hotel.check_out_time.length() > 0) {
            hotelCheckOut.setText("退房时间：" + hotel.check_out_time);
        } else {
            hotelCheckOut.setVisibility(View.GONE);
        }

        // Empty rows are hidden above, so this reads each row's resulting visibility.
        if (hotelTel.getVisibility() == View.VISIBLE || hotelCheckIn.getVisibility() == View.VISIBLE || hotelCheckOut.getVisibility() == View.VISIBLE) {
            hotelInfoLl.setVisibility(View.VISIBLE);
        } else {
            hotelInfoLl.setVisibility(View.GONE);
        }

        // There are three cases: no images hides the pager, exactly one uses hotelImage without
        // attaching an adapter, and two or more build the pager and dots.
        if (null != hotel.images && hotel.images.size() > 0) {
            if (hotel.images.size() == 1) {
                hotelImage.setVisibility(View.VISIBLE);
                hotelImage.loadImage(hotel.images.get(0).image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(200));
            } else {
                boolean first = true;
                // The lists belong to the fragment instance and outlive its view, so they are
                // cleared before a recreated view rebuilds them. Without this, a second
                // onCreateView would append duplicate pages and dots, while dotLl, freshly
                // inflated, would hold only the new dots.
                imageViewList.clear();
                dotsList.clear();
                for (HtImage image : hotel.images) {
                    // This local view shadows the field of the same name.
                    HTImageView view = new HTImageView(getContext());
                    view.loadImage(image.image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(200));
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViewList.add(view);
                    ImageView iv = new ImageView(getContext());
                    // The first dot starts checked to match page 0, where the pager opens. The
                    // isAdded check guards getResources, which needs an attached fragment; when it
                    // is not attached, the dot is left without a drawable.
                    if (first) {
                        if (isAdded()) {
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                        }
                    } else {
                        if (isAdded()) {
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                        }
                    }
                    first = false;
                    // The padding is in raw pixels, not dp.
                    iv.setPadding(8, 0, 8, 0);
                    dotsList.add(iv);
                    dotLl.addView(iv);
                }
                // The page count comes from hotel.images.size(), which equals imageViewList's size
                // because one view is built per image.
                vp.setAdapter(new slideImgVpAdapter());
                vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // With 3 images, selecting page 2 unchecks dots 0 and 1 and checks dot 2.
                        for (int i = 0; i < dotsList.size(); i++) {
                            ImageView dot = dotsList.get(i);
                            if (i == position) {
                                dot.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                            } else {
                                dot.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }

        } else {
            vp.setVisibility(View.GONE);
        }
    }

    /**
     * Hands out the prebuilt views from imageViewList instead of creating pages. Each page's key
     * object is its view itself, so isViewFromObject is an identity check.
     */
    private class slideImgVpAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return hotel.images == null ? 0 : hotel.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in imageViewList to be reused when the page comes
            // back.
            HTImageView cv = imageViewList.get(position);
            container.removeView(cv);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HTImageView cv = imageViewList.get(position);
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so any previous parent is dropped first. This local vp shadows the pager field.
            ViewParent vp = cv.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(cv);
            }
            container.addView(cv);
            return cv;
        }
    }
}
