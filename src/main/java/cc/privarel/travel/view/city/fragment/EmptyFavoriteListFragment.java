/*
 * Shows the empty state of the favourites list. "Start exploring" opens the city list when outside
 * code has set the public context field; otherwise it finishes the host activity. The back button
 * always finishes the host activity. changeWord swaps the message and hides the favourites label
 * and block. It relies on the views that onCreateView assigns, so it must be called after that.
 */
package cc.privarel.travel.view.city.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.IntentHelper;

public class EmptyFavoriteListFragment extends BaseFragment {
    private ImageView backBtn;
    public LinearLayout block;
    /**
     * Set from outside; when it is null, the explore button closes the activity instead of opening
     * the city list.
     */
    public Context context;
    public TextView myFav;
    private TextView startExplore;
    public TextView word;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.city_fragment_empty_favourite_list_logined, viewGroup, false);
        this.startExplore = (TextView) view.findViewById(R.id.start_explore);
        this.backBtn = (ImageView) view.findViewById(R.id.back_btn);
        this.word = (TextView) view.findViewById(R.id.word);
        this.myFav = (TextView) view.findViewById(R.id.my_fav);
        this.block = (LinearLayout) view.findViewById(R.id.empty_favourite_block);
        this.startExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the stored context, not the host activity, to open the city list.
                if (EmptyFavoriteListFragment.this.context != null) {
                    IntentHelper.goCityList(EmptyFavoriteListFragment.this.context);
                } else {
                    EmptyFavoriteListFragment.this.getActivity().finish();
                }
            }
        });
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmptyFavoriteListFragment.this.getActivity().finish();
            }
        });
        return view;
    }

    /**
     * Throws NullPointerException if called before onCreateView, because word, myFav and block are
     * still null then.
     */
    public void changeWord(String text) {
        this.word.setText(text);
        this.myFav.setVisibility(8);
        this.block.setVisibility(8);
    }
}
