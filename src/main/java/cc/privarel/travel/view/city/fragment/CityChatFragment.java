/*
 * Shows a banner page with a steward avatar; tapping anywhere on the page opens the chat robot
 * screen for one destination. newInstance stores the city code and name as fragment arguments, and
 * onCreate reads them back into fields. onCreateView inflates the layout, loads the avatar and
 * sets a click listener that sends those two fields as extras.
 */
package cc.privarel.travel.view.city.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.home.cityFragment.BanerFragment;

import in.srain.cube.util.LocalDisplay;

public class CityChatFragment extends BanerFragment {
    private static final String CITY_CODE = "cityCode";
    private static final String CITY_NAME = "cityName";
    private String cityCode;
    private String cityName;

    public static CityChatFragment newInstance(String cityCode, String cityName) {
        CityChatFragment cityChatFragment = new CityChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CITY_CODE, cityCode);
        bundle.putString(CITY_NAME, cityName);
        cityChatFragment.setArguments(bundle);
        return cityChatFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            // The literal "cityCode" must match CITY_CODE for the value to round-trip. Without
            // arguments both fields stay null, and the chat screen then receives null extras.
            this.cityCode = getArguments().getString("cityCode");
            this.cityName = getArguments().getString(CITY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_city_chat, viewGroup, false);
        ((HTImageView) view.findViewById(R.id.steward_head_portrait)).loadImage("http://images.example/d550c5612110f2f5e0eeaa15aefb1ab4.png", LocalDisplay.designedDP2px(70.0f), LocalDisplay.designedDP2px(70.0f));
        // The listener is set on the inflated root, so a tap anywhere on the page opens the chat.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is started from the application object rather than the host activity,
                // so the new-task flag is added before startActivity.
                Intent intent = new Intent(HiApplication.privarel, IMRobotActivity.class);
                intent.putExtra("fromWhere", "destination");
                intent.putExtra("destinationCode", CityChatFragment.this.cityCode);
                intent.putExtra("destinationName", CityChatFragment.this.cityName);
                intent.addFlags(268435456);
                HiApplication.privarel.startActivity(intent);
            }
        });
        return view;
    }
}
