/*
 * Shows one city tag as a tappable tile inside a LocationFragment. The caller sets tag before the
 * view is built. onCreateView finds the views and calls upDate, which fills them and sets the
 * click action. With no tag, a tap asks the parent to show all tags. With a tag, a tap opens the
 * tag's products and asks the parent to hide the tag.
 */
package cc.privarel.travel.view.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCityTag;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;

/**
 * 首页定位到城市后的tag的Fragment
 */
public class TagFragment extends BaseFragment {

    public View view;
    public TextView tagTv;
    public HTImageView tagImg;
    public LinearLayout inLl;

    /**
     * Read only while the view is built, so a value assigned after onCreateView is not shown until
     * the view is created again.
     */
    public HTCityTag tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.home_fragment_tag, null);

        tagTv = (TextView) view.findViewById(R.id.tag_text);
        tagImg = (HTImageView) view.findViewById(R.id.tag_image);
        inLl = (LinearLayout) view.findViewById(R.id.in_ll);

        // Must come after the findViewById calls, since upDate writes into these views.
        upDate();

        return view;
    }

    /**
     * 更新tag界面
     */
    private void upDate() {

        // A null tag makes the tile an entry to the full tag list; the cast requires the parent
        // fragment to be a LocationFragment, or a tap throws ClassCastException.
        if (tag == null) {
            inLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LocationFragment) getParentFragment()).showAllTag();
                }
            });

        } else {

            tagTv.setText(tag.name);
            tagImg.loadImage(tag.image_url, 40, 40);

            inLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tag is copied into a product group with show_map set to the string
                    // false; the same object goes into the intent and into DataProvider under
                    // productGroupDetail, so it can be reached both ways.
                    HTProductGroup productGroup = new HTProductGroup();
                    productGroup.name = tag.name;
                    productGroup.product_ids = tag.product_ids;
                    productGroup.show_search = tag.show_search;
                    productGroup.show_map = "false";
                    Intent intent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                    intent.putExtra("goWhere", "group");
                    intent.putExtra("group", productGroup);

                    DataProvider.getInstance().put("productGroupDetail", productGroup);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    ((LocationFragment) getParentFragment()).hiddenTag();

                }
            });
        }
    }
}
