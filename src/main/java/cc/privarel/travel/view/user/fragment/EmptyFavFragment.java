/*
 * Empty-state screen for the favorites list. It inflates the empty layout and lets the caller
 * replace its title and message through changeWord. Its explore button opens the city list, or
 * leaves the host activity when no context was given.
 */
package cc.privarel.travel.view.user.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.IntentHelper;

public class EmptyFavFragment extends BaseFragment {

    /**
     * Set by the host; when it is null, the explore button finishes the activity instead of
     * opening the city list.
     */
    public Context context;

    public LinearLayout block;//布局
    public TextView word;//文字
    public TextView myFav;
    private TextView startExplore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.user_fragment_empty_favourite_list_logined, container, false);
        startExplore = (TextView) view.findViewById(R.id.start_explore);
        word = (TextView) view.findViewById(R.id.word);
        myFav = (TextView) view.findViewById(R.id.my_fav);
        block = (LinearLayout) view.findViewById(R.id.empty_favourite_block);
        startExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context != null) {
                    IntentHelper.goCityList(context);
                } else {
                    getActivity().finish();
                }
            }
        });
        return view;

    }

    /**
     * 更改word
     */
    public void changeWord(String title, String text) {

        // The views are only bound in onCreateView, so this must be called after it; title goes to
        // myFav and text goes to word.
        word.setText(text);
        myFav.setText(title);

    }
}
