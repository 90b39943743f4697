/*
 * Shows a search screen that lists the current city's groups and optional hot-search terms, and
 * hands each query to SearchResultActivity. onCreate reads the city code, hot terms and initial
 * words from the launching intent's extras. initView then takes the city's groups from the
 * DataProvider cache, looks up views in initId, styles the headers in initUI and wires listeners
 * in initData. Editor actions, focus loss and hot-term taps all call search, which starts
 * SearchResultActivity for a result. That screen answers 0 when products matched and 1 when none
 * did, and onActivityResult hides or shows the no-result header to match.
 */
package cc.privarel.travel.view.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HeadGridView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.CityGroupGroupActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.activity.ArticleGroupActivity;
import cc.privarel.travel.view.home.activity.DiscountGroupActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private LinearLayout no_Result_ll;
    private TextView tvhotsearch;
    private TextView tvrecommend;
    private RelativeLayout delete_btn;
    private String words;
    private EditText search;
    /**
     * Extras of the launching intent, kept as a field because the focus listener rereads the
     * "search" flag each time focus arrives.
     */
    private Bundle bundle;
    private FrameLayout backFrameLayout;
    private ImageView imageBack;
    private ImageView imageSearch;
    private String city_code;
    private ImageView delete;
    /**
     * Hot-search terms from the extras; null or empty hides both the hot grid and its title.
     */
    private List<String> top_search;
    private String search_words;
    /**
     * The city's groups from the cached HTCityInfo; the list adapter reads this same list by
     * position.
     */
    private List<HTProductGroup> groupList;
    private ListViewAdapter listViewAdapter;
    private HeadGridView hotGridView;
    private LinearLayout noResult;
    private ListView recommend;
    private View headView;
    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;
    /**
     * Group type codes compared with HTProductGroup.type in the list's click handler; each code
     * picks which screen a tapped row opens.
     */
    private static final String PRODUCT = "8";
    private static final String MERCHANT = "10";
    private static final String GROUPS = "12";
    private static final String ARTICLE = "13";
    private static final String DISCOUNT = "14";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searches);
        // Inflated here so initData can add it as the list's first header, above headView.
        noResult = (LinearLayout)getLayoutInflater().inflate(R.layout.search_lv_head2,null);
        setTheme(android.R.style.Theme_NoTitleBar);
        headView = getLayoutInflater().inflate(R.layout.search_lv_head, null);

        Intent intent=getIntent();

        bundle=intent.getExtras();

        // getExtras returns null for an intent without extras, so this screen must be started with
        // a bundle; city_code is forwarded unchanged with every query.
        city_code = bundle.getString("city_code");
        top_search=bundle.getStringArrayList("top_search");
        search_words = bundle.getString("words");

        // Resolved before initView runs, because initView ends by hiding this fragment.
        loadingFragment = (LoadingFragment)getSupportFragmentManager().findFragmentById(R.id.search_result_loading_fragment);

        // Retrying reruns initView, which calls initData again and replaces every listener; the
        // headers are added only once.
        loadFailedFragment = new ReloadFragment();

        // The transaction is committed asynchronously, so the failure fragment is attached after
        // this call returns rather than during it.
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
        initView();

        // With "search" under the key "search", the screen searches at once, and the focus
        // listener then skips raising the keyboard.
        if("search".equals(bundle.getString("search"))) {
            search(search_words);
        }
    }

    public void initView() {
        // Reads the city cached under "cityInfo"; an HTCityInfo must already be stored there,
        // since its groups are read on the next line.
        HTCityInfo cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        groupList=new ArrayList<HTProductGroup>();
        groupList=cityInfo.groups;
        // Stores the same list under "cityAllProducts" each time the view is initialised,
        // including after a reload.
        DataProvider.getInstance().put("cityAllProducts",groupList);
        
        // Order matters: initUI and initData use the views initId finds, and several of them live
        // inside headView, which onCreate must have inflated first.
        initId();
        initUI();
        initData();

        // Loading comes from the in-memory cache, so the overlay can be hidden as soon as the list
        // is bound.
        loadingFragment.hideMe();
    }
    private void initUI(){
    	tvrecommend.getPaint().setFakeBoldText(true);
    	tvhotsearch.getPaint().setFakeBoldText(true);
    }
    private void initId() {
        imageBack = (ImageView) findViewById(R.id.search_iv_back);
        search = (EditText) findViewById(R.id.search_et_search);
        delete = (ImageView) findViewById(R.id.search_iv_delete);
        imageSearch = (ImageView) findViewById(R.id.search_iv_search);
        // Looked up in headView rather than the activity, because the header is not in the content
        // view until the list attaches it.
        hotGridView = (HeadGridView) headView.findViewById(R.id.gv_hot);
        recommend= (ListView) findViewById(R.id.lv_recommend);
        tvhotsearch= (TextView) headView.findViewById(R.id.tv_hotsearch);
        tvrecommend= (TextView) headView.findViewById(R.id.tv_recommend);
        delete_btn= (RelativeLayout) findViewById(R.id.search_delete_btn);
        backFrameLayout = (FrameLayout) findViewById(R.id.search_back_framelayout);
    }

    /**
     * Builds both adapters and sets every listener; reload runs it again, so it must stay
     * repeatable.
     */
    public void initData() {
        listViewAdapter = new ListViewAdapter();
        if (recommend.getHeaderViewsCount() == 0) {
            // noResult is added with isSelectable false, so tapping it does nothing; headView
            // stays selectable.
            recommend.addHeaderView(noResult,null,false);
            recommend.addHeaderView(headView);
        }
        // The adapter is set after the headers, because older platform versions reject
        // addHeaderView once an adapter is set.
        recommend.setAdapter(listViewAdapter);
        // onActivityResult checks this view for null before it toggles its visibility.
        no_Result_ll= (LinearLayout) findViewById(R.id.search_lv_head_ll);
        // The hot grid is shown only when there is at least one term; otherwise the grid and its
        // title are both removed from the layout.
        if(top_search!=null&&top_search.size()>0){
            hotGridView.setAdapter(new GridViewAdapter());
        }else{
            tvhotsearch.setVisibility(View.GONE);
            hotGridView.setVisibility(View.GONE);
        }

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(SearchActivity.this);
                finish();
            }
        });
        backFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(SearchActivity.this);
                finish();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also hides the search icon and sets a 30-pixel left padding,
                // the same state a tap on the field produces.
                search.setText(null);
                imageSearch.setVisibility(View.INVISIBLE);
                search.setPadding(30,0,0,0);
            }
        });
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search.setText(null);
                imageSearch.setVisibility(View.INVISIBLE);
                search.setPadding(30,0,0,0);
            }
        });

        // The field must be focusable for the requestFocus call at the end of this method to take
        // focus and fire the focus listener.
        search.setFocusableInTouchMode(true);
        search.setFocusable(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) view;
                editText.setHint("");
                // The trimmed text is set back before selectAll, so the next keystroke replaces
                // the whole query.
                editText.setText(editText.getText().toString().trim());
                editText.selectAll();
                imageSearch.setVisibility(View.INVISIBLE);
                editText.setPadding(30, 0, 0, 0);
            }
        });
        search.setSelectAllOnFocus(true);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                EditText editText = (EditText) textView;
                // Enter or IME_ACTION_SEARCH with blank text is ignored, but IME_ACTION_SEND goes
                // through even when empty. Returning false lets the editor run its default action
                // as well.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (actionId == EditorInfo.IME_ACTION_SEARCH
                        && editText.getText().toString().trim().length() > 0)
                        || (keyEvent != null
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && editText.getText().toString().trim().length() > 0)) {
                    search(editText.getText().toString());
                }
               // When an IME action rather than a key press fires this, keyEvent is null, so only
               // key presses clear the hint and icon here.
               if(keyEvent != null) {
                    editText.setHint("");
                    imageSearch.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText editText = (EditText) view;
                Editable word = editText.getText();
                // Example: leaving the field holding "  museum " searches for "museum"; leaving it
                // blank starts no search.
                if(!hasFocus && word.toString().trim().length() > 0) {
                    // 焦点丢失，即表示需要用户不再编辑了，即表示把编辑的热词搜索
                    search(editText.getText().toString().trim());
                }else if(hasFocus){
                    //获取焦点，弹出键盘
                    if(!"search".equals(bundle.getString("search"))){
                        showSoftKeyboard(SearchActivity.this);
                    }
                    if (word instanceof Spannable) {
                        Spannable spanText = (Spannable) word;
                        // Moves the cursor to the end of the text, so typing appends rather than
                        // replacing a selection.
                        Selection.setSelection(spanText, word.length());
                    }
                }
            }
        });
        // Taking focus here fires the focus listener, which raises the keyboard unless the screen
        // was opened in immediate-search mode.
        search.requestFocus();
    }


    /**
     * Sends the words unchanged, so trimming is left to the caller: the focus path trims, while
     * the editor-action path passes the raw text.
     */
    private void search(String words){
        this.words = words;
        Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("words", this.words);
        bundle.putString("city_code", city_code);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Started for a result (request code 0), so onActivityResult learns whether anything
        // matched.
        startActivityForResult(intent, 0);
        // Zero animation ids suppress the transition, matching the no-animation intent flag.
        overridePendingTransition(0, 0);
    }



    /**
     * hotGridView的适配器
     */
    private class GridViewAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return top_search.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new cell is inflated on each call, and the recycled view is not used, so each cell
            // gets its own listener bound to its position.
            View child = View.inflate(SearchActivity.this,R.layout.search_gridview_item,null);
            TextView textView = (TextView) child.findViewById(R.id.tv_hot);
            textView.setText(top_search.get(i));
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The term is put in the field before searching, and the cursor is moved to
                    // its end, so the field still shows it when this screen returns.
                    search.setText(top_search.get(i));
                    search(top_search.get(i));
                    setEditTextCursorLocation(search);
                }
            });
            return child;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the results screen, the cursor goes back to the end of the query.
        setEditTextCursorLocation(search);
    }

    /**
     * An EditText's Editable is normally Spannable; the selection collapses to the end, e.g.
     * "travel" puts the cursor at index 6.
     */
    public void setEditTextCursorLocation(EditText editText){
        Editable word = editText.getText();
        if (word instanceof Spannable) {
            Spannable spanText = (Spannable) word;
            Selection.setSelection(spanText, word.length());
        }
    }


    private void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                .getWindowToken(), 0);
    }

    // 显示键盘
    private void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)activity
                .getSystemService(activity.INPUT_METHOD_SERVICE);
        inputMethodManager. showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
        // toggleSoftInput flips the keyboard's visibility rather than only showing it; SHOW_FORCED
        // keeps it up until it is explicitly hidden.
        inputMethodManager .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 0 equals RESULT_CANCELED, so leaving the results screen with Back also hides
        // the no-result header; only an empty result sets 1 and shows it.
        if(no_Result_ll!=null&&listViewAdapter!=null) {
            if (resultCode == 0) {
                no_Result_ll.setVisibility(View.GONE);
                listViewAdapter.notifyDataSetChanged();
            }
            if (resultCode == 1) {
                no_Result_ll.setVisibility(View.VISIBLE);
                listViewAdapter.notifyDataSetChanged();
            }
        }
    }

    private class ListViewAdapter extends BaseAdapter {
        /**
         * Both sizes are 28 dp converted once to pixels and used for every row image.
         */
        private final int ROUND_IMAGE_VIEW_WIDTH_IN_PIXEL = LocalDisplay.dp2px(28);
        private final int ROUND_IMAGE_VIEW_HEIGHT_IN_PIXEL = LocalDisplay.dp2px(28);

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            // New rows build a holder and store it as the view's tag; recycled rows reuse it and
            // skip the findViewById lookups.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = View.inflate(SearchActivity.this, R.layout.search_listview_item, null);
                holder.roundImageView = (HTImageView) convertView.findViewById(R.id.search_activity_iv_image);
                holder.productGroupName = (TextView) convertView
                        .findViewById(R.id.search_activity_tv_name);
                holder.enterGroup = (ImageView)convertView
                        .findViewById(R.id.search_activity_iv_entergroup);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // 设置图片
            holder.roundImageView.loadImage(groupList.get(position).cover_image_url,
                    ROUND_IMAGE_VIEW_WIDTH_IN_PIXEL, ROUND_IMAGE_VIEW_HEIGHT_IN_PIXEL);
            holder.productGroupName.setText(groupList.get(position).name);
            // A new listener is set on every bind, because a recycled row may now show a different
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final HTProductGroup group = groupList.get(position);


                    // A switch on a String needs a non-null type; a code other than the five
                    // constants matches no case, and the tap opens nothing.
                    switch (group.type) {
                        // 跳到产品组
                        case PRODUCT:
                            // Product and merchant groups share this path: the group goes both as
                            // an extra and through DataProvider under "productGroupDetail", and
                            // the intent carries FLAG_ACTIVITY_NEW_TASK.
                            Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                            productGroupIntent.putExtra("goWhere", "group");
                            productGroupIntent.putExtra("group",group);
                            // 分类标签详情界面
                            DataProvider.getInstance().put("productGroupDetail", group);
                            productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(productGroupIntent);
                            break;
                        // 跳转到商户组
                        case MERCHANT:
                            Intent merchantIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                            merchantIntent.putExtra("goWhere", "group");
                            merchantIntent.putExtra("group", group);
                            // 分类标签详情界面
                            DataProvider.getInstance().put("productGroupDetail", group);
                            merchantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(merchantIntent);
                            break;
                        // 跳到分组
                        case GROUPS:
                            // Nested groups pass only their id and name; nothing is put in
                            // DataProvider.
                            Intent groupIntent = new Intent(HiApplication.privarel, CityGroupGroupActivity.class);
                            groupIntent.putExtra("groupId", group.group_id);
                            groupIntent.putExtra("groupName", group.name);
                            startActivity(groupIntent);
                            break;
                        // 跳转到指南
                        case ARTICLE:
                            // The article and discount screens are opened without any extras.
                            Intent toMore = new Intent(HiApplication.privarel,
                                    ArticleGroupActivity.class);
                            startActivity(toMore);
                            break;
                        // 跳转到优惠
                        case DISCOUNT:
                            Intent info = new Intent(HiApplication.privarel,DiscountGroupActivity.class);
                            startActivity(info);
                            break;
                    }
                }
            });
            return convertView;
        }
    }

    public final class ListViewHolder {
        public HTImageView roundImageView;
        public TextView productGroupName;
        public ImageView enterGroup;
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Rebuilds the whole screen from the cache; getActivity must return a SearchActivity, and
         * it returns null once the fragment is detached.
         */
        @Override
        public void reload() {
            ((SearchActivity) getActivity()).initView();
        }
    }
}
