/*
 * Hosts the order detail title bar. onCreateView inflates it, keeps the action button and has
 * ViewHelper.changeTitle set it up with an empty title, white colour and a back icon; updateTitle
 * later replaces the title text.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.ViewHelper;

/**
 * 订单详情title
 */
public class OrderDetailTitleFragment extends BaseFragment {

    /**
     * Public so the host can configure it; it stays null until onCreateView has run.
     */
    public Button btnAction;

    public OrderDetailTitleFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.order_fragment_order_detail_title, container, false);

        btnAction = (Button) view.findViewById(R.id.btn_action);
        // The title starts empty here, and the real text arrives later through updateTitle.
        ViewHelper.changeTitle("", getActivity(), getResources().getColor(R.color.white), R.mipmap.back_white_new, view);

        return view;
    }

    /**
     * 更新Title内容
     */
    public void updateTitle(String title) {
        // getView() returns the fragment's view only between onCreateView and the destruction of
        // that view, so call this only within that window.
        TextView tvTitle = (TextView) getView().findViewById(R.id.title_word);
        tvTitle.setText(title);
    }

}
