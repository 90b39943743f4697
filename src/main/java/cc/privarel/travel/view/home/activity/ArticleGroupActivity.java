/*
 * Lists the articles of the city stored in DataProvider's "cityInfo" entry in a vertical
 * RecyclerView. The list sits under a fixed title, with a back control that closes the screen. The
 * entry is read once in onCreate, so the list shows whatever city another screen stored there
 * last.
 */
package cc.privarel.travel.view.home.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.ArticleAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.util.DataProvider;

import java.util.ArrayList;

public class ArticleGroupActivity  extends BaseActivity {
    private RelativeLayout back;
    private TextView title;
    private RecyclerView listView;
    public  ArticleAdapter articleAdapter;
    public HTCityInfo cityInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_article_group);
        back = (RelativeLayout)findViewById(R.id.back);
        title = (TextView)findViewById(R.id.title_word);
        title.setText("逛吃.逛吃宝典");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (RecyclerView)findViewById(R.id.article_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        cityInfo =  (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        ArrayList<Object>list = new ArrayList<Object>();
        // The adapter gets a new list holding the same article objects, so adding or removing
        // items through it leaves cityInfo.articles unchanged.
        list.addAll(cityInfo.articles);
        // ArticleAdapter takes a list of Object, which is why the typed articles are copied into
        // one.
        articleAdapter = new ArticleAdapter(this, list,true);
        listView.setAdapter(articleAdapter);
    }
}
