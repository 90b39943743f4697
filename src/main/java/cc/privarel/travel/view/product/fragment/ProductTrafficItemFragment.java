/*
 * Renders one flight card with an outbound leg and a return leg, each showing departure time and
 * city, arrival time and city, travel date and recommended flight, plus a caption number. The
 * caller creates the fragment and assigns infoNumText and fightInfo before the view is built.
 * onCreateView inflates the card layout and looks up every TextView. initView then copies the
 * model's strings into them unchanged.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtFlightInfo;

public class ProductTrafficItemFragment extends BaseFragment {

    public View view;
    /**
     * Caption for the info_num view. It is read only when the view is created, so it must be set
     * before that; a null value leaves the view empty.
     */
    public String infoNumText;
    /**
     * Flight model read once in initView. It must be assigned before onCreateView runs, because a
     * null value there throws NullPointerException on the first field access.
     */
    public HtFlightInfo fightInfo;
    private TextView infoNum, leftTopTime, leftTopPlace,
            leftBottomTime, leftBottomPlace, rightTopTime, rightTopPlace,
            rightBottomTime, rightBottomPlace, goDay, goNo, backDay, backNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_traffic_item_fragment, container,
                false);
        infoNum = (TextView) view.findViewById(R.id.info_num);
        leftTopTime = (TextView) view.findViewById(R.id.left_top_time);
        leftTopPlace = (TextView) view.findViewById(R.id.left_top_place);
        goDay = (TextView) view.findViewById(R.id.traffic_info_go_day);
        goNo = (TextView) view.findViewById(R.id.traffic_info_go_no);
        backDay = (TextView) view.findViewById(R.id.traffic_info_back_day);
        backNo = (TextView) view.findViewById(R.id.traffic_info_back_no);
        leftBottomTime = (TextView) view.findViewById(R.id.left_bottom_time);
        leftBottomPlace = (TextView) view.findViewById(R.id.left_bottom_place);
        rightTopTime = (TextView) view.findViewById(R.id.right_top_time);
        rightTopPlace = (TextView) view.findViewById(R.id.right_top_place);
        rightBottomTime = (TextView) view.findViewById(R.id.right_bottom_time);
        rightBottomPlace = (TextView) view.findViewById(R.id.right_bottom_place);
        initView();
        return view;

    }

    /**
     * The left column holds departure data and the right column holds arrival data. The top row is
     * the outbound leg and the bottom row is the return leg. Nothing is formatted, so the model's
     * strings appear exactly as received.
     */
    private void initView() {
        infoNum.setText(infoNumText);
        leftTopTime.setText(fightInfo.departure_time);
        leftTopPlace.setText(fightInfo.departure_city);
        leftBottomTime.setText(fightInfo.return_departure_time);
        leftBottomPlace.setText(fightInfo.return_departure_city);
        rightTopTime.setText(fightInfo.arrival_time);
        rightTopPlace.setText(fightInfo.arrival_city);
        rightBottomTime.setText(fightInfo.return_arrival_time);
        rightBottomPlace.setText(fightInfo.return_arrival_city);
        goDay.setText(fightInfo.travel_start_date);
        goNo.setText(fightInfo.recommend_flight);
        backDay.setText(fightInfo.travel_end_date);
        backNo.setText(fightInfo.return_recommend_flight);
    }
}
