/*
 * Backend stand-in (test scope): flash-sale activity endpoints of the travel app.
 * Replaces the real server's activityGroups and activityTime. An activity's state (2 pending,
 * 3 running, 4 ended) and countdowns are computed from its start and end times; a group runs from
 * its first activity's start to its last activity's end.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;

final class ActivityApi {

    private final Store store;
    private final Views views;

    ActivityApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    Reply activityGroups(Req req) {
        JSONArray list = new JSONArray();
        for (JSONObject group : store.activityGroups.values()) {
            list.add(views.activityGroup(group));
        }
        return Reply.ok(list);
    }

    Reply activityTime(Req req) {
        LocalDateTime start = null;
        LocalDateTime end = null;
        if (!req.str("activity_id").isEmpty()) {
            JSONObject activity = store.activities.get(req.str("activity_id"));
            if (activity == null) {
                throw new Reply.Refusal(404, "活动不存在");
            }
            start = Store.time(activity.getString("start"));
            end = Store.time(activity.getString("end"));
        } else {
            JSONObject group = store.activityGroups.get(req.str("activity_group_id"));
            if (group == null) {
                throw new Reply.Refusal(404, "活动不存在");
            }
            for (String id : Store.ids(group, "activity_ids")) {
                JSONObject activity = store.activities.get(id);
                LocalDateTime s = Store.time(activity.getString("start"));
                LocalDateTime e = Store.time(activity.getString("end"));
                start = start == null || s.isBefore(start) ? s : start;
                end = end == null || e.isAfter(end) ? e : end;
            }
            if (start == null) {
                throw new Reply.Refusal(404, "活动不存在");
            }
        }
        LocalDateTime now = store.now();
        JSONObject data = new JSONObject(true);
        data.put("status", now.isBefore(start) ? 2 : now.isBefore(end) ? 3 : 4);
        data.put("start_interval", String.valueOf(Views.seconds(now, start)));
        data.put("end_interval", String.valueOf(Views.seconds(now, end)));
        return Reply.ok(data);
    }
}
