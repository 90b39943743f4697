/*
 * Models an activity group and indexes groups and their activities in the shared DataProvider
 * singleton. cityActivityListHelper walks a list of groups and stores each group under id +
 * "activityGroup". It stamps each activity with its owning group id, stores the activity under
 * activity_id + "activity", and adds it to a per-city list under city_code + "activities".
 * getActivityGroupByID reads the group key back, so it finds nothing for an id the helper has not
 * yet indexed.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DataProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HTActivityGroup implements Serializable {

    public String id;
    public String name;
    public String description;
    public String app_cover_image;
    public String app_rule_image;
    public String mobile_link;
    public String status;
    // 活动id
    public String activity_ids;
    public List<String> app_rule_description;

    public List<HtActivity> activities;

    public static void cityActivityListHelper(List<HTActivityGroup> activityGroupList) {
        for(int i=0;i<activityGroupList.size();i++){
            HTActivityGroup activityGroup = activityGroupList.get(i);
            DataProvider.getInstance().put(activityGroup.id + "activityGroup", activityGroup);
            // Each group's activities list must be non-null, or the loop throws
            // NullPointerException.
            for (HtActivity activity : activityGroup.activities) {
                // The back-reference lets code holding only an activity find its group through
                // getActivityGroupByID.
                activity.ownerActivityGroupID=activityGroup.id;
                DataProvider.getInstance().put(activity.activity_id + "activity", activity);
                // City lists are keyed by city_code + "activities"; an activity is appended unless
                // its id is already listed, and a missing list is created with one element.
                List<HtActivity> existList=(List<HtActivity>)DataProvider.getInstance().get(activity.city_code+"activities");
                if(existList!=null&&!isInCityList(existList,activity)) {
                    existList.add(activity);
                    DataProvider.getInstance().put(activity.city_code+"activities",existList);
                }else if(existList==null){
                    List<HtActivity> newList=new ArrayList<>();
                    newList.add(activity);
                    DataProvider.getInstance().put(activity.city_code+"activities",newList);
                }
            }
        }
    }
    private static boolean isInCityList(List<HtActivity> list, HtActivity mActivity){
        for(HtActivity activity:list){
            // Ids are compared null-safely with equals, so two activities that both have a null id
            // count as the same entry.
            if(activity.activity_id==null?mActivity.activity_id==null:activity.activity_id.equals(mActivity.activity_id)){
                return true;
            }
        }
        return false;
    }
    public static HTActivityGroup getActivityGroupByID(String id){
        return  (HTActivityGroup)DataProvider.getInstance().get(id + "activityGroup");
    }
    /**
     * Only checks whether anything is stored under the literal key "activityGroupList".
     * cityActivityListHelper writes per-group, per-activity and per-city keys, never this one.
     */
    public static boolean ActivityListIsNull(){
        if (DataProvider.getInstance().get("activityGroupList") == null) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isInGroup(HTActivityGroup mGroup,HtActivity mActivity){
        for(HtActivity activity:mGroup.activities){
            if(activity.activity_id==mActivity.activity_id){
                return false;
            }
        }
        return true;
    }
}
