/*
 * Runs a search for one city and shows the matching products, reporting back to the screen that
 * started it. onCreate reads the words and city code from the extras, binds the search bar, takes
 * the city's products from the DataProvider cache and requests the search endpoint. The response
 * carries only product ids, which are matched against the cached products in the order the server
 * lists them. A non-empty match fills the RecyclerView and sets result 0, while no match sets
 * result 1 and closes the screen at once. Queries from the bar reuse the same request path, and a
 * failed request shows the reload fragment, which repeats the original words.
 */
package cc.privarel.travel.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.ProductListAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 搜索结果界面
 */
public class SearchResultActivity extends BaseActivity {
    private EditText search;
    private String words;
    /**
     * Latest trimmed text from the search bar, overwritten by both the editor-action and focus
     * listeners.
     */
    private String searchWords;
    private ImageView imageBack;
    private String city_code;
    /**
     * 删除按钮
     */
    private RelativeLayout deletet_btn;

    private ImageView delete;
    /**
     * 搜索回退按钮
     */
    private FrameLayout backFrameLayout;
    private LoadingFragment loadingFragment;
    public RecyclerView productList;
    /*
    是否返回的标志
    */
    private Boolean backFlag;
    private LoadFailedFragment loadFailedFragment;
    private ImageView imageSearch;
    /**
     * 全部商品
     */
    private List<HTProduct> allProducts;
    public ProductListAdapter productAdapter;
    /**
     * Typed as Object because ProductListAdapter takes it in that form; getSearchResult adds only
     * HTProduct entries.
     */
    private ArrayList<Object> resultProductsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels the enter transition, matching the no-animation flag SearchActivity sets on the
        // intent.
        overridePendingTransition(0,0);
        setContentView(R.layout.activity_search_rsult);
        backFlag = false;//是否返回的标志

        resultProductsList = new ArrayList<Object>();
        Intent intent=getIntent();

        Bundle bundle=intent.getExtras();

        city_code = bundle.getString("city_code");
        words = bundle.getString("words");

        // initView only binds views and listeners; the first request waits until loadingFragment,
        // productList and allProducts are set, since the response handler uses all three.
        initView();

        loadingFragment = (LoadingFragment)getSupportFragmentManager().findFragmentById(R.id.search_result_loading_fragment);
        HTCityInfo cityInfo = (HTCityInfo)DataProvider.getInstance().get("cityInfo");
        // Requires an HTCityInfo cached under "cityInfo"; its products are the only ones a search
        // can return.
        allProducts = cityInfo.products;

        productList = (RecyclerView) findViewById(R.id.product_list);
        productList.setLayoutManager(new LinearLayoutManager(this));

        loadFailedFragment = new ReloadFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        getSearchResult(words);
    }

    private void initView(){
        search = (EditText)findViewById(R.id.search_result_et_search);
        imageBack = (ImageView)findViewById(R.id.search_result_iv_back);
        delete = (ImageView)findViewById(R.id.search_result_iv_delete);
        imageSearch = (ImageView)findViewById(R.id.search_result_iv_search);
        deletet_btn= (RelativeLayout) findViewById(R.id.search_result_delete_btn);
        backFrameLayout = (FrameLayout) findViewById(R.id.search_result_back_framelayout);

        search.setText(null);
        imageSearch.setVisibility(View.INVISIBLE);
        // The 30-pixel left padding and hidden icon give the same look SearchActivity uses while
        // the field is being edited.
        search.setPadding(30, 0, 0, 0);
        deletet_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search.setText(null);
                imageSearch.setVisibility(View.INVISIBLE);
                search.setPadding(30,0,0,0);
            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0, 0);
            }

        });

        backFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText(null);
                imageSearch.setVisibility(View.INVISIBLE);
                search.setPadding(30,0,0,0);
            }
        });

        // Shows the query that opened this screen, replacing the null text set above.
        search.setText(words);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search.setText(null);
            }
        });
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) view;
                editText.setText(editText.getText().toString().trim());
                editText.selectAll();
                imageSearch.setVisibility(View.INVISIBLE);
                editText.setPadding(30,0,0,0);
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                EditText editText = (EditText) textView;
                searchWords = editText.getText().toString().trim();
                // This follows the same rule as SearchActivity: blank Enter or search is ignored,
                // but SEND is not.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (actionId == EditorInfo.IME_ACTION_SEARCH && searchWords.length() > 0)
                        || (keyEvent != null
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && searchWords.length() > 0)) {
                    getSearchResult(searchWords);
                    // The keyboard is hidden only when a search was actually sent.
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                EditText editText = (EditText) view;
                searchWords = editText.getText().toString().trim();
                if(!isFocus && searchWords.length() > 0) {
                    // 焦点丢失，即表示需要用户不再编辑了，即表示把编辑的热词搜索
                    getSearchResult(searchWords);
                    hideSoftKeyboard();
                }
              }
        });
    }

    private void getSearchResult(String searchWords) {
        // The overlay is hidden again only when a search yields products; an empty result closes
        // the screen instead.
        loadingFragment.showMe();
        // Replaced before each request so that results from an earlier query are not mixed in.
        resultProductsList = new ArrayList<Object>();

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("city_code", city_code);
        parameters.put("words", searchWords);

        // URLProvider builds the request from the search endpoint plus city_code and words.
        String url = URLProvider.createUrl(URLProvider.searchInCityURL, parameters);
        VolleyRequestManager.getInstance().get(true, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response holds data.product_ids as a JSON array of id strings,
                        // parsed by fastjson into a list.
                        List<String> resultProductIds = JSON.parseArray(response.optJSONObject("data").optString("product_ids"), String.class);

                        resultProductsList = new ArrayList<Object>();
                        // Each id is matched by a linear scan of the cached products and the first
                        // match is added. Example: ids ["7", "", "3"] with 3 and 7 cached give [7,
                        // 3]; the blank id is skipped, and ids not in the cache are dropped.
                        for(String id:resultProductIds){
                            if (StringUtil.isNotEmpty(id)) {
                                 for(HTProduct product:allProducts){
                                    if(id.equals(product.product_id)){
                                        resultProductsList.add(product);
                                        break;
                                    }
                                }
                            }
                        }


                        if(resultProductsList.size()!=0) {
                            productAdapter = new ProductListAdapter(SearchResultActivity.this, resultProductsList, 0, SearchResultActivity.this, 0);
                            productList.setAdapter(productAdapter);
                            setResult(0);
                            loadingFragment.hideMe();
                        }else if(resultProductsList.size()==0){
                            // Result 1 tells SearchActivity to show its no-result header; this
                            // closes the screen even when the search came from this screen's own
                            // bar.
                            setResult(1);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadFailedFragment.showMe();
                    }
                }
        );
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no repeat closes without animation; if no result was set, the caller gets
        // RESULT_CANCELED, which is also 0. Repeated key events go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), 0);
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            // Repeats the words from the launching intent, not the latest text typed in the bar.
            SearchResultActivity activity = (SearchResultActivity) getActivity();
            activity.getSearchResult(activity.words);
        }
    }
}
