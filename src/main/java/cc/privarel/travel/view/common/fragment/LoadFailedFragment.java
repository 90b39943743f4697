/*
 * Base for a load-failed panel: it starts hidden, showMe reveals it, and tapping reload hides it
 * and calls the subclass's reload. Both showMe and hideMe need onCreateView to have run first.
 */
package cc.privarel.travel.view.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;

public abstract class LoadFailedFragment extends BaseFragment {

    private TextView reload;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.common_fragment_load_failed, container, false);
        reload = (TextView) view.findViewById(R.id.reload_tv);


        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // GONE frees the panel's space before reload runs, while hideMe uses INVISIBLE.
                view.setVisibility(View.GONE);

                reload();
            }
        });

        view.setVisibility(View.GONE);
        return view;
    }

    public abstract void reload();

    public void showMe(){
        view.setVisibility(View.VISIBLE);
    }

    public void hideMe(){
        view.setVisibility(View.INVISIBLE);
    }
}
