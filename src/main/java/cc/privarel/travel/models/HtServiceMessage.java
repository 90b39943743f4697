/*
 * A top-level chat message with body, sender, receiver and an int type; ext holds a versioned
 * content block of dest_type, content_id, title and dest_code. Both nested types are non-static
 * inner classes, so each instance is tied to an enclosing HtServiceMessage.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

/**
 * 消息格式
 * "body":"ws://error/?dest_type=error&code=4982001",
 * "from":"notice",
 * "type":1,
 * "ext":{
 * "content":{
 * "dest_type":"error",
 * "content_id":"4982001",
 * "title":"没听懂您的意思"
 * },
 * "type":1,
 * "ver":"2.0"
 * }
 * body是一个ws 后面携带很多参数
 */

public class HtServiceMessage implements Serializable {
    public String body;
    public String from;
    public String to;
    public int type;
    public HtServiceMessageExt ext;


    public class HtServiceMessageExt implements Serializable {
        public HtMessageContent content;
        public int type;
        public String ver;

    }

    public class HtMessageContent implements Serializable {
        public String dest_type;
        public String content_id;
        public String title;
        public String dest_code;
    }
}
