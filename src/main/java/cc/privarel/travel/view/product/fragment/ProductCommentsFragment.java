/*
 * Renders the review summary for the product held by the hosting ProductDetailActivity. It shows
 * the average service score as a label and number, then the first comment with its author, star
 * rating, avatar and up to three or four thumbnails, plus a link to the remaining comments.
 * Everything is read from activity.productDetail.comments during onCreateView, so the activity
 * must have its product detail loaded before this view is created. Tapping the thumbnail row opens
 * every image URL of the first comment in a zoom pager. Tapping the "more" text starts
 * ProductCommentWebView with the title, sale count, totals, average and a comment URL built from
 * productId.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCommentStat;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.product.activity.ProductCommentWebView;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ProductCommentsFragment extends BaseFragment {

    public View view;
    private LinearLayout commentsLl;
    private TextView commentsScore;
    private TextView commentsTitle;
    private TextView customerContent;
    private TextView customerEmail;
    private TextView customerScore;
    private LinearLayout commenIvLl;
    private HTImageView userHeadPortrait;
    private RatingBar rb2;
    private TextView moreContent;
    private LinearLayout comment;
    public ProductDetailActivity activity;
    private ArrayList<String> imagesUrls;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.product_comments_fragment, container, false);

        commentsLl = (LinearLayout) view.findViewById(R.id.comments);
        commentsLl.setVisibility(View.GONE);
        commentsScore = (TextView) view.findViewById(R.id.comments_score);
        commentsTitle = (TextView) view.findViewById(R.id.comments_title);
        customerContent = (TextView) view.findViewById(R.id.comments_content);
        customerEmail = (TextView) view.findViewById(R.id.customer_email);
        customerScore = (TextView) view.findViewById(R.id.customer_score);
        commenIvLl = (LinearLayout) view.findViewById(R.id.comment_iv_ll);
        userHeadPortrait = (HTImageView) view.findViewById(R.id.user_head_portrait);
        rb2 = (RatingBar) view.findViewById(R.id.rb2);
        moreContent = (TextView) view.findViewById(R.id.more_content);
        comment = (LinearLayout) view.findViewById(R.id.comment);
        activity = (ProductDetailActivity) getActivity();
        imagesUrls = new ArrayList<>();
        initView();
        return view;
    }

    private void initView() {
        commentsTitle.setText("用户评价");
        String commentScore;
        // Float.parseFloat throws on null or non-numeric text. Each band includes its upper bound:
        // for example "3.5" fails <= 3, passes <= 4 and gets 非常满意, and anything above 4 gets 超级赞.
        float score = Float.parseFloat(activity.productDetail.comments.state.avg_privarel_service_level);
        if (score <= 1) {
            commentScore = "差";
        } else if (score <= 2) {
            commentScore = "一般";
        } else if (score <= 3) {
            commentScore = "满意";
        } else if (score <= 4) {
            commentScore = "非常满意";
        } else {
            commentScore = "超级赞";
        }
        // Uses the original average string rather than the parsed float, so "3.5" shows as
        // "非常满意,3.5分".
        commentsScore.setText(String.format("%s,%s分",
                commentScore,
                activity.productDetail.comments.state.avg_privarel_service_level
        ));
        //评论第一条内容
        commentsLl.setVisibility(View.VISIBLE);
        // Only the first comment is shown, so items needs at least one entry.
        HTCommentStat comments = activity.productDetail.comments;
        customerContent.setText(comments.items[0].content);
        Float f = Float.parseFloat(comments.items[0].privarel_service_level);
        // Rounds the comment's level half-up to a whole number to build the star_rule key: "3.5"
        // gives key "4" and "2.4" gives key "2". The rating bar below gets the unrounded value
        // instead.
        BigDecimal b = new BigDecimal(f).setScale(0, BigDecimal.ROUND_HALF_UP);
        customerScore.setText(" " + comments.star_rule.get("" + b));
        customerEmail.setText(comments.items[0].customer.firstname);
        rb2.setRating(Float.parseFloat(comments.items[0].privarel_service_level));
        if (StringUtil.isNotEmpty(comments.items[0].customer.avatar_url)) {
            userHeadPortrait.loadImage(comments.items[0].customer.avatar_url, LocalDisplay.dp2px(20), LocalDisplay.dp2px(20));
        }


        // Every image URL is collected for the zoom viewer, including ones beyond the thumbnail
        // limit.
        if (comments.items[0].comment_image.size() > 0) {
            int imgSize = 0;
            for (int i = 0; i < comments.items[0].comment_image.size(); i++) {
                imagesUrls.add(comments.items[0].comment_image.get(i).image_url);
            }
            // Narrow screens show at most 3 thumbnails, wider ones at most 4
            if (LocalDisplay.SCREEN_WIDTH_PIXELS < 720) {
                imgSize = 3;
                for (int i = 0; i < imgSize; i++) {
                    if (i < comments.items[0].comment_image.size()) {
                        HTImageView imageView = new HTImageView(getContext());
                        commenIvLl.addView(imageView);
                        // addView has already given the child LinearLayout.LayoutParams from its
                        // parent, which is why this cast works and the params are non-null. That
                        // depends on addView coming first.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        // The first thumbnail sits flush left, and each later one gets a 5dp gap
                        // before it.
                        if (i == 0) {
                            lp.setMargins(0, 0, 0, 0);
                        } else {
                            lp.setMargins(LocalDisplay.dp2px(5), 0, 0, 0);
                        }
                        lp.width = LocalDisplay.designedDP2px(75);
                        lp.height = LocalDisplay.designedDP2px(75);
                        imageView.setLayoutParams(lp);
                        imageView.loadImage(comments.items[0].comment_image.get(i).image_url, LocalDisplay.dp2px(75), LocalDisplay.dp2px(75));
                    }
                }
            } else {
                imgSize = 4;
                for (int i = 0; i < imgSize; i++) {
                    if (i < comments.items[0].comment_image.size()) {
                        HTImageView imageView = new HTImageView(getContext());
                        commenIvLl.addView(imageView);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        if (i == 0) {
                            lp.setMargins(0, 0, 0, 0);
                        } else {
                            lp.setMargins(LocalDisplay.dp2px(5), 0, 0, 0);
                        }
                        lp.width = LocalDisplay.designedDP2px(75);
                        lp.height = LocalDisplay.designedDP2px(75);
                        imageView.setLayoutParams(lp);
                        imageView.loadImage(comments.items[0].comment_image.get(i).image_url, LocalDisplay.dp2px(75), LocalDisplay.dp2px(75));
                    }
                }
            }

        } else {
            commenIvLl.setVisibility(View.GONE);
        }
        // total is parsed only when it is present and not "0", and parseInt throws on non-numeric
        // text. For a total of 6 the link reads 查看其他5条评价, since the shown comment is subtracted,
        // and a total of 1 hides the link.
        if (activity.productDetail.comments != null) {
            if (activity.productDetail.comments.state.total != null && !activity.productDetail.comments.state.total.equals("0")) {
                int totalCommentsNum = Integer.parseInt(activity.productDetail.comments.state.total);
                if (totalCommentsNum > 1) {
                    moreContent.setText(String.format("查看其他%d条评价", (totalCommentsNum - 1)));
                } else {
                    moreContent.setVisibility(View.GONE);
                }
            }
        }

        // The listener covers the whole thumbnail row, so any tap opens the viewer at the first
        // image.
        commenIvLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.goZoomViewPager(imagesUrls, 0);
            }
        });

        moreContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forward = new Intent(getContext(), ProductCommentWebView.class);
                forward.putExtra("title", "用户评价");
                forward.putExtra("saleNum", activity.productDetail.sale_num);
                forward.putExtra("total", activity.productDetail.comments.state.total);
                forward.putExtra("avg", activity.productDetail.comments.state.avg_privarel_service_level);
                // URLProvider.productComment is used as a format string, with the product id
                // filled in.
                forward.putExtra("url", String.format(URLProvider.productComment, activity.productId));
                getActivity().startActivity(forward);
            }
        });


    }
}
