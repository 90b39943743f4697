/*
 * Shows the user's favourite articles grouped by city in a RecyclerView, and lets checked articles
 * be removed. updateList flattens the groups into one list of city-name headers and articles and
 * builds the adapter, so it must run after onCreateView and before changeView or delete. delete
 * passes the adapter's checked positions to delList, which removes those articles from the groups,
 * stores the groups in DataProvider, posts their ids to the server and returns the list rebuilt
 * from them.
 */
package cc.privarel.travel.view.common.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.adapter.ArticleAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.models.HtFavoriteArticle;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ArticleListCanDelFragment extends BaseFragment{
    public RelativeLayout favBtn;
    public ArticleAdapter adapter;
    /**
     * Flattened rows in display order: a city-name String followed by that city's HtArticle
     * objects. The adapter's positions index into this list.
     */
    public ArrayList<Object> datas;
    private RecyclerView productRecycler;
    /**
     * Grouped source of the rows. delList edits these groups in place, and datas is always rebuilt
     * from them.
     */
    public List<HtFavoriteArticle> favArticle;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        datas = new ArrayList<>();
        favArticle = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_fragment_product_list_del,  container, false);
        productRecycler = (RecyclerView)view.findViewById(R.id.product_recycler_list);
        return view;
    }

    //切换是否处于编辑状态
    public void changeView(boolean del) {
        // adapter is created in updateList, so this needs updateList to have run first.
        adapter.delView=del;
        adapter.notifyDataSetChanged();
    }

    public  void updateList(List<HtFavoriteArticle> favArticleIn) {
        favArticle = favArticleIn;
        ArrayList<Object> list = turnList(favArticle);
        datas.clear();
        // datas is pointed at the new list rather than refilled, so it is the same list object
        // that the new adapter holds.
        datas = list;
        adapter = new ArticleAdapter(getContext(), list,true);
        productRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        productRecycler.setAdapter(adapter);
    }
    public void delete(){
        // Checked positions refer to the current datas, so they must be read before datas is
        // replaced.
        datas =delList(adapter.checkPositionlist);
        adapter.mList=datas;
        // A fresh adapter over the rebuilt list keeps its positions in line with datas.
        adapter = new ArticleAdapter(getContext(), datas,true);
        productRecycler.setAdapter(adapter);
    }

    public ArrayList<Object> delList(List<Integer> checkPositionlist){
        ArrayList<String> delList = new ArrayList<String>();
        String del="";
        if (checkPositionlist.size() > 0) {
            for (int position : checkPositionlist) {
                // Header rows are Strings and are skipped, so checking a city header deletes
                // nothing.
                if (datas.get(position) instanceof HtArticle) {
                    HtArticle article = (HtArticle) datas.get(position);
                    for (HtFavoriteArticle fav : this.favArticle) {
                        if (fav.articles.contains(article)) {
                            delList.add(article.article_id);
                            // The article is removed from every group that contains it, not only
                            // the first.
                            fav.articles.remove(article);
                            del = del + article.article_id+",";
                        }
                        // A group left empty loses its city name, so turnList emits no header for
                        // it.
                        if (fav.articles == null || fav.articles.size() == 0) {
                            fav.city_name = null;
                        }
                    }
                }
            }
            DataProvider.getInstance().put("favArticleList", favArticle);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("type", "3");
            hashMap.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            // Ids are joined with a trailing comma, e.g. articles 12 and 34 give "12,34,".
            hashMap.put("id", del);
            VolleyRequestManager.getInstance().post(URLProvider.delFavoriteURLV2, hashMap, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                }
            });
        }
        return turnList(favArticle);

    }


    /**
     * Example: groups ("Paris", [a, b]) and (null, [c]) give ["Paris", a, b, c].
     */
    public ArrayList<Object> turnList(List<HtFavoriteArticle> favArticle){
        ArrayList<Object>  list = new ArrayList<>();
        for (HtFavoriteArticle group: favArticle) {
            if (group.city_name != null) {
                list.add(group.city_name);
            }
            list.addAll(group.articles);
        }
        return  list;
    }
}
