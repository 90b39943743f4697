/*
 * Shows a horizontal strip of up to three articles for the current city, taken from the shared
 * DataProvider entry "cityInfo", with a load-more area that opens ArticleGroupActivity.
 * onCreateView inflates and wires the views, then calls upData at once, so the list is filled as
 * soon as the view exists; upData can run again later to rebuild the adapter from whatever
 * "cityInfo" then holds.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.ArticleAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.ArticleGroupActivity;

import java.util.ArrayList;

public class ArticleFragment extends BaseFragment {
    private View view;
    private RecyclerView articleListView;
    private RelativeLayout loadMore;
    public HTCityInfo cityInfo;
    public ArticleAdapter articleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_fragment_article, null);
        loadMore = (RelativeLayout) view.findViewById(R.id.load_more_rl);
        articleListView = (RecyclerView) view.findViewById(R.id.article_list);
        // Horizontal and not reversed, so articles scroll sideways in list order.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        articleListView.setLayoutManager(manager);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toMore = new Intent(getActivity(), ArticleGroupActivity.class);
                getActivity().startActivity(toMore);
            }
        });

        upData();
        return view;
    }

    public void upData(){
        // The stored "cityInfo" value is cast, so it must be an HTCityInfo; upData also uses
        // articleListView, so it only works after onCreateView.
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        // With no articles the adapter is not replaced, so any earlier list stays on screen.
        if ((cityInfo.articles != null) && (cityInfo.articles.size() != 0)){
            // show at most the first three articles
            ArrayList<Object> list = new ArrayList<Object>();
            // For example, five articles give min(3, 5) = 3 and copy indices 0 to 2; two articles
            // copy both.
            for (int i = 0; i < Math.min(3, cityInfo.articles.size()) ; i++){
                list.add(cityInfo.articles.get(i));
            }

            articleAdapter = new ArticleAdapter(getContext(), list, false);
            articleListView.setAdapter(articleAdapter);
        }
    }
}
