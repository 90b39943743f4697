package cc.privarel.travel.view.home.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.HomeTagAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCityInfo;

/**
 * Drawer of LocationFragment with every tag of the city in a grid; a tag opens its products and
 * closes the drawer (HomeTagAdapter).
 */
public class AllTagsFragment extends BaseFragment {

    /**
     * Set by LocationFragment before the fragment is committed.
     */
    public HTCityInfo cityInfo;

    public RecyclerView allTagsRv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_all_tags, container, false);
        allTagsRv = (RecyclerView) view.findViewById(R.id.all_tags_rv);
        // Four columns, as the tag row of LocationFragment shows four tags.
        allTagsRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        allTagsRv.setAdapter(new HomeTagAdapter(getActivity(), cityInfo.tags, (LocationFragment) getParentFragment()));
        return view;
    }
}
