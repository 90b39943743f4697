/*
 * Loading overlay: showMe makes it visible and starts the circle animation through IntentHelper,
 * and hideMe hides it (INVISIBLE, keeping its space) and clears the animation. Both need
 * onCreateView to have run, since they use the view and circle set there.
 */
package cc.privarel.travel.view.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.IntentHelper;

public class LoadingFragment extends BaseFragment {


    private ImageView circle;
    private View myView ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_fragment_loading, container, false);
        circle = (ImageView) view.findViewById(R.id.loading_circle);
        myView = view;
        return view;


    }


    public void showMe(){
        myView.setVisibility(View.VISIBLE);
        startAnimation();
    }

    public void hideMe(){
        myView.setVisibility(View.INVISIBLE);
        stopAnimation();
    }

    private void startAnimation() {
        IntentHelper.animateLoadingCircle(getActivity(), circle);
    }

    private void stopAnimation() {
        // Clearing the animation stops it running while the overlay is hidden.
        circle.clearAnimation();
    }
}
