/*
 * Describes rooms by category: each category carries bed details, images, a service block and
 * bookable items, and bedInfo turns the bed fields into one display line.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtGtaRoom implements Serializable {

    public class HtGtaRoomCategory implements Serializable {
        public class HtGtaRoomImage implements Serializable {
            public String image_url;
            public String image;
            public String display_order;
            public String room_type_id;
        }

        public String area;
        public String highlight;
        public String bed_policy_text;
        public String name;
        public String bed_type;
        public String second_bed_type;
        public String bed_size;
        public String second_bed_size;
        public HTHotelService hotel_service;
        public List<HtGtaRoomImage> images;
        public List<HtGtaRoomCategoryItem> items;

        /**
         * Returns the fixed placeholder when bed_type is null or empty; otherwise joins type and
         * size, and appends the second bed after a slash only if second_bed_type is set, e.g.
         * "Queen","1.8m" plus "Sofa","1.2m" gives "Queen，宽1.8m/Sofa，宽1.2m".
         */
        public String bedInfo() {
            String result = "暂无信息";
            if (bed_type != null &&  bed_type.length() > 0) {
                result =  bed_type + "，" + "宽" + bed_size;
                if (second_bed_type != null &&  second_bed_type.length() > 0) {
                    result+= "/" + second_bed_type + "，" + "宽" + second_bed_size;
                }
            }
            return result;
        }
    }

    public String room_index;
    public List<HtGtaRoomCategory> room_categorys;
}
