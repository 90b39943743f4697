/*
 * Shows a city's popular search words as a tappable list, plus a button that leads to all of the
 * city's products. onCreate reads the serialized destination from the fragment arguments and keeps
 * its top_search list and code, and onCreateView then builds the list from those words, so the
 * arguments must be set before the fragment is created. Tapping a word opens the search screen
 * with that word, the city code and the whole word list. The button opens the all-products screen
 * with the destination. updateProductGroups only stores the groups it is given.
 */
package cc.privarel.travel.view.city.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.view.city.activity.CityAllProductsActivity;
import cc.privarel.travel.view.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class CityHotSearchFragment extends BaseFragment {
    private ArrayList<String> topSearchWords;
    private HTDestination city;
    private String city_code;
    private String words;
    private List<HTProductGroup> groupList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments must carry a "city" entry; nothing here checks for a missing bundle or
        // entry.
        city = (HTDestination) bundle.getSerializable("city");
        // The field is an ArrayList because putStringArrayList in the click handler accepts only
        // that type.
        topSearchWords = (ArrayList<String>) city.top_search;
        city_code = city.code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.city_fragment_top_search, container, false);

        ListView topSearchListView = view.findViewById(R.id.city_top_search_list_view);
        TopSearchListAdapter topSearchListAdapter = new TopSearchListAdapter(getActivity(), R.layout.top_search_item_view, topSearchWords);
        topSearchListView.setAdapter(topSearchListAdapter);
        ListViewHelper.setListViewHeightBasedOnChildren(topSearchListView);

        TextView topSearch = view.findViewById(R.id.city_fragment_top_search_tv);
        // A city with no hot words keeps an empty list but hides its heading.
        if (topSearchWords.size() == 0) {
            topSearch.setVisibility(View.GONE);
        }

        Button btnAllProducts = view.findViewById(R.id.btn_city_all_products);
        btnAllProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent allProductsIntent = new Intent(HiApplication.privarel, CityAllProductsActivity.class);
                allProductsIntent.putExtra("city", city);
                // Both intents are started from the application object rather than an Activity,
                // and Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a
                // non-Activity context.
                allProductsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HiApplication.privarel.startActivity(allProductsIntent);
            }
        });
        return view;
    }

    class TopSearchListAdapter extends ArrayAdapter<String> {
        public TopSearchListAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only a fresh row is inflated; the cast holds because
            // the adapter is built with getActivity().
            if (convertView == null) {
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.top_search_item_view, parent, false);
            }

            CityHotSearchFragment.this.getResources();
            TextView tvTopSearch = convertView.findViewById(R.id.top_search_text);
            tvTopSearch.setText(getItem(position));

            // A new listener is attached on every bind so that a recycled row captures its current
            // position rather than the one it was first built for.
            tvTopSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared words field is overwritten on each tap, so it holds only the most
                    // recently tapped word.
                    words = getItem(position);
                    Intent searchIntent = new Intent(HiApplication.privarel, SearchActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("words", words);
                    extras.putString("city_code", city_code);
                    extras.putString("search", "search");
                    extras.putStringArrayList("top_search", topSearchWords);
                    searchIntent.putExtras(extras);
                    searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(searchIntent);
                }
            });
            return convertView;
        }
    }

    /**
     * The parent calls this after its groups load; the list is kept by reference.
     */
    public void updateProductGroups(List<HTProductGroup> groupList) {
        this.groupList = groupList;
    }
}
