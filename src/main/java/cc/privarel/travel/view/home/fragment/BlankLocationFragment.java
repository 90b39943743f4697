package cc.privarel.travel.view.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;

/**
 * Destination page of HomeActivity: shows LocationFragment for a city or CountryFragment for a
 * country (DataProvider "city", type "2"), with the CitySelectNFragment picker over it.
 */
public class BlankLocationFragment extends BaseFragment {

    public CitySelectNFragment citySelectNFragment;
    public LocationFragment locationFragment;
    public CountryFragment countryFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_blank_location, container, false);
        // One picker for the page's life: replacing it with itself keeps it, whose view is then
        // built again with this one.
        if (citySelectNFragment == null) {
            citySelectNFragment = new CitySelectNFragment();
        }
        getChildFragmentManager().beginTransaction().replace(R.id.city_select_n_fragment, citySelectNFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLocationFragment();
    }

    public void hideOrShowCitySelectNFragment() {
        citySelectNFragment.hideOrShow();
    }

    /**
     * Shows DataProvider "city": a country in CountryFragment, any other destination in
     * LocationFragment. When the right page is already shown it reloads, at once while resumed,
     * else on its next resume.
     */
    public void setLocationFragment() {
        HTDestination city = (HTDestination) DataProvider.getInstance().get("city");
        // Before its view exists this page has nothing to swap; onViewCreated comes back here.
        if (getView() == null || city == null) {
            return;
        }
        if ("2".equals(city.type)) {
            if (countryFragment == null) {
                countryFragment = new CountryFragment();
            }
            if (countryFragment.isAdded()) {
                // CountryFragment reloads in its own onResume.
                if (countryFragment.isResumed()) {
                    countryFragment.upData();
                }
            } else {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.blank_location_fragment, countryFragment).commitAllowingStateLoss();
            }
        } else {
            if (locationFragment == null) {
                locationFragment = new LocationFragment();
            }
            if (locationFragment.isAdded()) {
                if (locationFragment.isResumed()) {
                    locationFragment.upDate();
                } else {
                    ((HomeActivity) getActivity()).needUpDateLocation = true;
                }
            } else {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.blank_location_fragment, locationFragment).commitAllowingStateLoss();
            }
        }
    }
}
