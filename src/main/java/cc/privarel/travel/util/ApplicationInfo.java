/*
 * Supplies the identity values for this install: application id, terminal id, version name and
 * device token, plus a user-agent string built from the version. It also checks whether another
 * package is installed and registers the device with the server through a form post. VERSION_NAME
 * and DEVICE_TOKEN are computed once, when the class is first loaded. Both calls need
 * HiApplication's context and stored preferences to be ready before any member of this class is
 * touched.
 */
package cc.privarel.travel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.request.VolleyRequestManager;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONObject;

public class ApplicationInfo {

    public static String applicationId(){
        return "PrivarelAndroidApp";
    }
    /**
     * Evaluated once at class initialisation; a failed package lookup leaves the default from
     * getVersionName for the whole process.
     */
    public static final String VERSION_NAME = getVersionName();
    public static final String DEVICE_TOKEN = PreferencesHelper.getDeviceToken();
    public static String serialNumber(){


        // If the token was empty when the class loaded, preferences are read again on every call.
        // This lets a token that saveDeviceInfo stores later be picked up.
        return StringUtil.isEmpty(DEVICE_TOKEN) ? PreferencesHelper.getDeviceToken() : DEVICE_TOKEN;

    }
    public static String ANDROID_PHONE_TERMINAL_ID="3";
    public static String ANDROID_PAD_TERMINAL_ID="4";

    public static String terminalId(){
        return ANDROID_PHONE_TERMINAL_ID;
    }

    public static String applicationVersion(){

        return VERSION_NAME;
    }
    //检查某个应用是否安装
    public static boolean checkAPP(Context context,String packageName) {

        PackageInfo packageInfo = null;

        try {
            // Flags 0 requests only basic package info. NameNotFoundException is the normal signal
            // that the package is absent.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }

        if (packageInfo == null) {
            System.out.println("not installed");
            return false;
        } else {
            System.out.println("is installed");
            return true;
        }

    }

    public static void saveDeviceInfo(){
        String device_token = StringUtil.getDeviceID();
        // When no device id is available, nothing is stored or sent.
        if(!StringUtil.isEmpty(device_token) ) {

            TelephonyManager tm = (TelephonyManager) HiApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String sn = tm.getDeviceId();

            // The token is written only when none is stored yet, so a later different id is posted
            // but never replaces the saved one.
            if (StringUtil.isEmpty(PreferencesHelper.getDeviceToken())){
                PreferencesHelper.saveDeviceToken(device_token);
            }
            // "0" is sent for the customer when no user is logged in.
            String customer_id = "0";
            if(AccountManager.getInstance().isLogined()){
                customer_id = AccountManager.getInstance().currentAccount.getUserId();
            }
            HashMap<String, String > map = new HashMap<>();
            map.put("type", "2");
            map.put("token", device_token);
            map.put("customer_id", customer_id);
            map.put("app_id", "PrivarelAppAndroid");
            map.put("sn",sn);

            // Only the success callback is supplied here, and it just logs the server's reply.
            VolleyRequestManager.getInstance().postForm(URLProvider.saveDeviceURL,map, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    HTLog.d("saveDevice",response.toString());



                }
            });
        }

    }
    public static String getVersionName() {
        PackageManager packageManager = HiApplication.getAppContext().getPackageManager();
        // Returned unchanged when the package lookup throws.
        String version = "1.1.0";
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(HiApplication.getAppContext().getPackageName(),
                    0);
            version = packInfo.versionName;
        } catch (Exception e) {
            HTLog.d("getVersionName", e.getMessage());
        }
        return version;
    }
    public static String getUserAgent() {

        // For example, version name "2.3.1" yields "privarel/2.3.1".
        return "privarel/"+getVersionName();

    }

}
