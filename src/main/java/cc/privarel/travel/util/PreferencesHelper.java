package cc.privarel.travel.util;

import android.content.Context;
import android.content.SharedPreferences;

import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.models.HTContact;
import cc.privarel.travel.models.HTPassenger;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small values kept between runs in the app's preference file: the push device token, the last
 * order contact and the passengers entered before.
 */
public class PreferencesHelper {

    private static final String PREF = "privarel.pref";
    private static final String DEVICE_TOKEN_KEY = "PreferencesHelper.deviceToken";
    private static final String CONTACT_KEY = "PreferencesHelper.singleContact";
    private static final String PASSENGERS_KEY = "PreferencesHelper.recentPassengers";

    private static SharedPreferences preferences() {
        return HiApplication.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * "" when no token has been saved.
     */
    public static String getDeviceToken() {
        return preferences().getString(DEVICE_TOKEN_KEY, "");
    }

    public static void saveDeviceToken(String token) {
        preferences().edit().putString(DEVICE_TOKEN_KEY, token).commit();
    }

    /**
     * The contact saved last, or null when none was saved.
     */
    public static HTContact getSingleContact() {
        String json = preferences().getString(CONTACT_KEY, null);
        return json == null ? null : JSON.parseObject(json, HTContact.class);
    }

    public static void saveSingleContact(HTContact contact) {
        preferences().edit().putString(CONTACT_KEY, JSON.toJSONString(contact)).commit();
    }

    /**
     * The passengers saved so far, by name, oldest first; each value is that passenger's field
     * map (a Map<String, String> keyed by storage field).
     */
    public static Map<String, Object> recentPassengersDataMap() {
        Map<String, Object> passengers = new LinkedHashMap<String, Object>();
        String json = preferences().getString(PASSENGERS_KEY, null);
        if (json != null) {
            Map<String, LinkedHashMap<String, String>> stored = new Gson().fromJson(json,
                    new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>() {}.getType());
            passengers.putAll(stored);
        }
        return passengers;
    }

    /**
     * Saves the passenger's fields under its name. A name saved before is replaced and moves to
     * the end, so the order stays oldest first.
     */
    public static void savePassenger(HTPassenger pax) {
        Map<String, Object> passengers = recentPassengersDataMap();
        String name = pax.getName();
        passengers.remove(name);
        passengers.put(name, new LinkedHashMap<String, String>(pax.paxDataMap));
        preferences().edit().putString(PASSENGERS_KEY, new Gson().toJson(passengers)).commit();
    }
}
