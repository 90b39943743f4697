/*
 * Renders one horizontal strip of a city page: a header with icon, name and brief, above a
 * RecyclerView of items fed by CityGroupItemListAdapter. Each of the two newInstance factories
 * packs one model, either an HTProductGroup or an HtCityHotSale, into the arguments Bundle, along
 * with the item list and a type flag. onCreate reads the flag back and unpacks only the matching
 * model, and onCreateView branches on the same flag. For a group, its type string picks which
 * screen the header opens and whether the list is cut to 100 designed dp; for a hot sale, the
 * header always opens HotSaleGroupActivity.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.CityGroupItemListAdapter;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtCityHotSale;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.city.activity.CityGroupGroupActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.ArticleGroupActivity;
import cc.privarel.travel.view.home.activity.DiscountGroupActivity;
import cc.privarel.travel.view.home.activity.HotSaleGroupActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class CityGroupFragment extends BaseFragment {
    /**
     * Values for fragmentType, also handed to CityGroupItemListAdapter so it knows which kind of
     * data it was given.
     */
    public static final int HOT_SALE_TYPE = 1000;
    public static final int GROUP_TYPE = 1001;

    /**
     * Handed straight to the adapter; because it travels in the arguments Bundle, its elements
     * must themselves be Serializable for the Bundle to be saved.
     */
    private ArrayList<Object> groupList;
    /**
     * Only one of group and hotSale is filled, chosen by fragmentType; the other stays null and
     * must not be read in the other branch.
     */
    private HTProductGroup group;
    private HtCityHotSale hotSale;
    /**
     * Argument keys shared by newInstance and onCreate; renaming one side alone leaves the fields
     * null after onCreate.
     */
    private static final String FRAGMENT_TYPE = "fragmentType";
    private static final String HOT_SALE = "hotSale";
    private static final String GROUP = "group";
    private static final String GROUP_LIST = "groupList";


    //商品组类型
    private static final String PRODUCT = "8";
    private static final String MERCHANT = "10";
    private static final String GROUPS = "12";
    private static final String ARTICLE = "13";
    private static final String DISCOUNT = "14";


    /**
     * Held per instance. newInstance sets it, and onCreate reloads it from this fragment's own
     * arguments, so onCreateView sees this instance's type.
     */
    private int fragmentType ;

    /**
     * Builds a group strip. fragmentType is set on the new instance and also written to the
     * arguments, so an instance the system recreates with the no-arg constructor still gets
     * GROUP_TYPE back in onCreate.
     */
    public static CityGroupFragment newInstance(HTProductGroup group,ArrayList<Object> mList){
        CityGroupFragment fragment = new CityGroupFragment();
        Bundle args = new Bundle();
        fragment.fragmentType = GROUP_TYPE;
        args.putSerializable(GROUP,group);
        args.putSerializable(GROUP_LIST, mList);
        args.putInt(FRAGMENT_TYPE,fragment.fragmentType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a hot-sale strip the same way, storing HOT_SALE_TYPE both on the instance and in the
     * arguments.
     */
    public static CityGroupFragment newInstance (HtCityHotSale hotSale,ArrayList<Object> mList){
        CityGroupFragment fragment = new CityGroupFragment();
        Bundle args = new Bundle();
        fragment.fragmentType = HOT_SALE_TYPE;
        args.putSerializable(HOT_SALE,hotSale);
        args.putSerializable(GROUP_LIST, mList);
        args.putInt(FRAGMENT_TYPE,fragment.fragmentType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, nothing is reloaded: fragmentType keeps whatever the instance holds,
        // and the list and both models stay null.
        if (getArguments() != null) {
            fragmentType = getArguments().getInt(FRAGMENT_TYPE);
            groupList = (ArrayList<Object>) getArguments().getSerializable(GROUP_LIST);
            // Any flag other than GROUP_TYPE, including 0 from a missing key, is read as a hot
            // sale.
            if (fragmentType == GROUP_TYPE)
                group =  (HTProductGroup)getArguments().getSerializable(GROUP);
            else
                hotSale = (HtCityHotSale) getArguments().getSerializable(HOT_SALE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_city_group, container, false);
        // Header row; each branch below installs its own click listener on it.
        LinearLayout city_group_name_ll = (LinearLayout) view.findViewById(R.id.city_group_name_ll);
        HTImageView group_icon_iv = (HTImageView) view.findViewById(R.id.group_icon_iv);
        TextView group_name_tv = (TextView) view.findViewById(R.id.group_name_tv);
        TextView group_brief_tv = (TextView) view.findViewById(R.id.group_brief_tv);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.group_item_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Fetched once and changed in place; the later setLayoutParams calls are what make a new
        // height take effect.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();

        // In both branches the icon loads at 20 by 20 designed dp, and an empty tag_image_url
        // falls back to the default mipmap icon.
        if (fragmentType == GROUP_TYPE) {
            //设置图标
            if (StringUtil.isNotEmpty(group.tag_image_url))
                group_icon_iv.loadImage(group.tag_image_url, LocalDisplay.designedDP2px(20), LocalDisplay.designedDP2px(20));
            else
                group_icon_iv.setBackground(getResources().getDrawable(R.mipmap.hi_default_icon));

            //设置类型名称
            group_name_tv.setText(group.name);

            //设置类型简介
            group_brief_tv.setText(group.brief);
            // A switch on a String compares with equals, so group.type must match the constants
            // exactly; a null type throws NullPointerException, and an unlisted type hits default,
            // leaving the header without a click action.
            switch (group.type) {
                case PRODUCT:
                    city_group_name_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Started from the application context, which is why
                            // FLAG_ACTIVITY_NEW_TASK is added below.
                            Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);

                            productGroupIntent.putExtra("goWhere", "group");
                            productGroupIntent.putExtra("group", group);
                            productGroupIntent.putExtra("show_alias_name", true);
                            // The group is passed twice: as an intent extra and through
                            // DataProvider under "productGroupDetail".
                            DataProvider.getInstance().put("productGroupDetail", group);
                            productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The same arg2String value of city code, group id and name is sent to
                            // both Umeng and Mixpanel under "from_city".
                            umengEvent.put("from_city", StringUtil.arg2String(group.city_code, group.group_id, group.name));
                            UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP,
                                    "from_city",StringUtil.arg2String(group.city_code, group.group_id, group.name));
                            getActivity().startActivity(productGroupIntent);
                        }
                    });
                    // PRODUCT and MERCHANT differ only in the show_alias_name extra, which
                    // MERCHANT does not send.
                    break;
                case GROUPS:
                    city_group_name_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes only the id and name; unlike the product branches, it uses
                            // the activity context and adds no new-task flag.
                            Intent groupIntent = new Intent(getActivity(), CityGroupGroupActivity.class);
                            groupIntent.putExtra("groupId", group.group_id);
                            groupIntent.putExtra("groupName", group.name);
                            getActivity().startActivity(groupIntent);
                        }
                    });

                    // GROUPS, ARTICLE and DISCOUNT shorten the list to 100 designed dp; PRODUCT
                    // and MERCHANT keep the height from the layout.
                    params.height = LocalDisplay.designedDP2px(100);
                    recyclerView.setLayoutParams(params);
                    break;
                case MERCHANT:
                    city_group_name_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);

                            productGroupIntent.putExtra("goWhere", "group");
                            productGroupIntent.putExtra("group", group);
                            DataProvider.getInstance().put("productGroupDetail", group);
                            productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            umengEvent.put("from_city", StringUtil.arg2String(group.city_code, group.group_id, group.name));
                            UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP,
                                    "from_city",StringUtil.arg2String(group.city_code, group.group_id, group.name));
                            getActivity().startActivity(productGroupIntent);
                        }
                    });
                    break;
                case ARTICLE:
                    city_group_name_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the article list without passing any group data.
                            Intent toMore = new Intent(getActivity(), ArticleGroupActivity.class);
                            getActivity().startActivity(toMore);
                        }
                    });
                    params.height = LocalDisplay.designedDP2px(100);
                    recyclerView.setLayoutParams(params);

                    break;
                case DISCOUNT:
                    city_group_name_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the discount list without passing any group data.
                            Intent info = new Intent(getActivity(), DiscountGroupActivity.class);
                            getActivity().startActivity(info);
                        }
                    });
                    params.height = LocalDisplay.designedDP2px(100);
                    recyclerView.setLayoutParams(params);
                    break;
                default:
                    break;
            }
            // Group-aware adapter constructor; the hot-sale branch uses the overload without a
            // group.
            recyclerView.setAdapter(new CityGroupItemListAdapter(getActivity(), group, groupList,fragmentType));
        }else{

            // The hot-sale header always opens HotSaleGroupActivity and tracks only the city code
            // as "from_city".
            city_group_name_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent activityIntent = new Intent(getActivity(), HotSaleGroupActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    umengEvent.put("from_city", hotSale.city_code);
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT_HOT_SALE_GROUP, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT_HOT_SALE_GROUP,
                            "from_city",hotSale.city_code);
                    getActivity().startActivity(activityIntent);
                }
            });
            if (StringUtil.isNotEmpty(hotSale.tag_image_url))
                group_icon_iv.loadImage(hotSale.tag_image_url, LocalDisplay.designedDP2px(20), LocalDisplay.designedDP2px(20));
            else
                group_icon_iv.setBackground(getResources().getDrawable(R.mipmap.hi_default_icon));

            //设置类型名称
            group_name_tv.setText(hotSale.name);

            //设置类型简介
            group_brief_tv.setText(hotSale.brief);
            // No height change is made in this branch, so the list keeps its layout height.
            recyclerView.setAdapter(new CityGroupItemListAdapter(getActivity(),groupList,fragmentType));
        }



        return view;
    }
}
