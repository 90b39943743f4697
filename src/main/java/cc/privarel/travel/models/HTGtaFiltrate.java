/*
 * Carries search criteria: group and product ids, check-in and check-out dates, a day count, the
 * number of adults and child ages. params() packs the occupancy into a list holding a single map.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTGtaFiltrate implements Serializable{

    public String group_id;
    public String product_id;
    public Date check_in_date;
    public Date check_out_date;
    public int day ;
    public int adults;
    public ArrayList<Integer> childAges;
    /**
     * day starts at 2 rather than 0, and nothing here derives it from the check-in and check-out
     * dates.
     */
    public HTGtaFiltrate(){
        day=2;
    }
    /**
     * Puts adults in the map and adds child_ages only when childAges is non-null. For example,
     * adults 2 with ages [5] gives one map holding adults 2 and child_ages [5].
     */
    public List<Map<String,Object>> params(){
        List<Map<String,Object>> list = new ArrayList<>();
        Map<String,Object> map = new HashMap<>();
        map.put("adults",adults);
        if(childAges!=null){
            map.put("child_ages",childAges);
        }
        list.add(map);
        return  list;
    }
}
