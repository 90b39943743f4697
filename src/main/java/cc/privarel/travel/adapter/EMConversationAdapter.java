/*
 * Renders a chat conversation in a RecyclerView whose list mixes EMMessage chat messages with
 * HtDialogs, HtServiceIntro, String and Integer marker items. getItemViewType picks a layout for
 * each item. For chat messages it parses robot payloads through resRobot, which caches them in
 * messageMap by list position. onBindViewHolder then dispatches on the holder class to one bind
 * method per kind, and the robot binders reuse that cached payload. The chat-message binders
 * decide whether to show a time header by comparing send times with the previous item, labelled
 * through getDate and daysBeforeToday. Images load through Volley, are cut into bubble shapes and
 * are cached in HtVolleyImageCache under keys prefixed with "mask"; taps open zoom, product,
 * article or web screens.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.models.HtDialogs;
import cc.privarel.travel.models.HtMessageLink;
import cc.privarel.travel.models.HtMessageProduct;
import cc.privarel.travel.models.HtNormalMessage;
import cc.privarel.travel.models.HtRobotMessage;
import cc.privarel.travel.models.HtServiceIntro;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.BitmapHelper;
import cc.privarel.travel.util.DensityUtil;
import cc.privarel.travel.util.HtVolleyImageCache;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MaskImageView;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.activity.ProductsBrowseActivity;
import cc.privarel.travel.view.common.activity.ZoomImageActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.srain.cube.util.LocalDisplay;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List positions are the shared key throughout. View types, messageMap entries and time headers
 * all index mMessageList directly, so any change to the list must be followed by a notify call
 * before positions are trusted again.
 */
public class EMConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One map is reused for every analytics event posted on taps; each click handler puts the same
     * from_IM entry before posting.
     */
    protected Map<String, String> umengEvent;
    /**
     * Holds items of mixed runtime classes. Only EMMessage, HtDialogs, HtServiceIntro, String and
     * Integer items get dedicated layouts; an item of any other class ends up as an empty
     * OTHER_TYPE row.
     */
    public List<Object> mMessageList = null;
    public LayoutInflater mLayoutInflater;
    public Context mContext;
    /**
     * Used to hide the soft keyboard before navigating away and to show the resend dialog. The
     * constructor's cast means the adapter can only be built with an IMRobotActivity.
     */
    public IMRobotActivity mActivity;
    /**
     * Avatar URL for the service side, shown on incoming and robot rows at 35 design dp, and only
     * when non-null.
     */
    public String imageURL;
    public String name;


    /**
     * Formats used by getDate: sdf1 for older messages, sdf2 for time only, and sdf3 as the
     * day-only pattern that daysBeforeToday uses to find midnight. SimpleDateFormat keeps mutable
     * state, so these shared instances must be used from one thread at a time.
     */
    public SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日 HH:mm");
    public SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
    public SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * List index whose row always shows its time header; the constructor overwrites this default
     * of 4. At any other index the header depends on the gap to the previous item.
     */
    public int beginPosition = 4;
    /**
     * Parsed robot payloads keyed by list position. int positions box to Integer in both put and
     * get, so the lookups match. notifyConversation leaves existing entries in place, and resRobot
     * overwrites an entry each time it parses the item at that position again.
     */
    public Map<Number, HtRobotMessage> messageMap = new HashMap<Number, HtRobotMessage>();
    /**
     * Three minutes in milliseconds (180000). Only a gap strictly larger than this between two
     * consecutive chat messages shows a new time header.
     */
    public int interval = 1000 * 60 * 3;

    /**
     * The activity argument must be an IMRobotActivity, or the cast throws ClassCastException.
     * begin sets beginPosition, and image is the service avatar URL used on incoming rows.
     */
    public EMConversationAdapter(Context context, Activity activity, List<Object> list, String image, String inName, int begin) {
        mContext = context;
        mActivity = (IMRobotActivity) activity;
        imageURL = image;

        mMessageList = new ArrayList<Object>();
        // The adapter keeps the caller's list itself rather than a copy. Items the activity adds
        // or removes appear after the next notify call, and a null list shows as empty through
        // getItemCount.
        mMessageList = list;
        mLayoutInflater = LayoutInflater.from(mContext);
        name = inName;
        beginPosition = begin;
        umengEvent = new HashMap<String, String>();

    }

    /**
     * Swaps in a new list and redraws every row. messageMap entries are refreshed only as
     * getItemViewType calls resRobot again for each item that gets laid out.
     */
    public void notifyConversation(List<Object> list) {
        mMessageList = list;
        this.notifyDataSetChanged();
    }


    /**
     * 构建item_type去进行布局对齐
     *
     * @param position 位置
     */
    @Override
    public int getItemViewType(int position) {
        // The returned ints are ITEM_TYPE ordinals, and onCreateViewHolder compares against the
        // same ordinals, so the two stay in step whatever order the enum constants have.
        Object message = mMessageList.get(position);
        HtRobotMessage robotMessage;
        //第一种type 服务商
        if (message instanceof EMMessage) {

            EMMessage emMessage = (EMMessage) message;
            // resRobot runs on every type query and writes messageMap as a side effect, which lets
            // the bind step reuse the parsed payload instead of parsing again. A null result means
            // the message carries no robot payload and is handled by the direction checks below.
            robotMessage = resRobot(emMessage, position);

            // A payload that parses but has no content_type is treated like an ordinary chat
            // message by the else branch.
            if (robotMessage != null && robotMessage.content_type != null) {

                // content_type codes map as follows: 3 to products, 1 to text, 2 to image, 4 to
                // article, 5 to activity and 6 to link. The checks run in order and the first
                // match returns.
                if (robotMessage.content_type.equals("3")) {
                    return ITEM_TYPE.ROBOT_PRODUCT.ordinal();
                }
                if (robotMessage.content_type.equals("1")) {
                    return ITEM_TYPE.ROBOT_TEXT.ordinal();
                }
                if (robotMessage.content_type.equals("2")) {
                    return ITEM_TYPE.ROBOT_IMAGE.ordinal();
                }
                if (robotMessage.content_type.equals("4")) {
                    return ITEM_TYPE.ROBOT_ARTICLE.ordinal();
                }
                if (robotMessage.content_type.equals("5")) {
                    return ITEM_TYPE.ROBOT_ACTIVITY.ordinal();
                }
                // Reached only when content_type is none of 1 to 5, so it is tried before the link
                // check. A robot payload that matches none of these checks skips the direction
                // checks and ends at OTHER_TYPE below.
                if (robotMessage.service_type != null && robotMessage.service_type.equals("3") && emMessage.getTo().equals(robotMessage.service_type != null && robotMessage.service_type.equals("3"))) {
                    return ITEM_TYPE.BEGIN_SEND.ordinal();
                }
                if (robotMessage.content_type.equals("6")) {
                    return ITEM_TYPE.LINK.ordinal();
                }
            } else {
                // Incoming messages get a layout only for TXT and IMAGE bodies; any other body
                // type falls through to OTHER_TYPE.
                if (emMessage.direct == EMMessage.Direct.RECEIVE) {
                    if (emMessage.getType() == EMMessage.Type.TXT) {
                        return ITEM_TYPE.SERVICE_TEXT.ordinal();
                    } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
                        return ITEM_TYPE.SERVICE_IMAGE.ordinal();
                    }
                    //第二种type 我的
                } else {
                    if (emMessage.getType() == EMMessage.Type.TXT) {
//                    自定义type判定
                        String type = emMessage.getStringAttribute("type", "0");
                        if (type.equals(MessageHelper.getInstance().USER_COMMENT)) {
                            return ITEM_TYPE.BEGIN_SEND.ordinal();
                        }
                        return ITEM_TYPE.MY_TEXT.ordinal();
                    } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
                        return ITEM_TYPE.MY_IMAGE.ordinal();
                    }
                }
            }
            //第三种type 自我介绍介绍机器人服务
        } else if (message instanceof HtDialogs) {
            return ITEM_TYPE.SELF_INTRODUCTION.ordinal();
            //第四种type 小秘书
        } else if (message instanceof HtServiceIntro) {
            return ITEM_TYPE.SECRETARY.ordinal();
            //第五种type 输入中
        } else if (message instanceof String) {
            // The String kong becomes an empty OTHER_TYPE row; any other String item shows the
            // typing indicator.
            if (((String) message).equals("kong"))
                return ITEM_TYPE.OTHER_TYPE.ordinal();
            else return ITEM_TYPE.INPUTTING.ordinal();
        } else if (message instanceof Integer) {
            // Only the integers 1001 and 1002 get the divider row; any other Integer item falls to
            // OTHER_TYPE.
            if (((Integer) message).intValue() == 1001 || ((Integer) message).intValue() == 1002) {
                return ITEM_TYPE.ROBOT_HUMAN_LINE.ordinal();
            }
        }
        // Default for unmatched items, including robot payloads with an unrecognised content_type
        // and unknown body types. It inflates the kong layout, and nothing binds content into it.
        return ITEM_TYPE.OTHER_TYPE.ordinal();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Several types share a layout but get different holder classes, because onBindViewHolder
        // dispatches on the holder class. Service text, self introduction, robot text and robot
        // activity all inflate im_list_service_text_item; MY_TEXT and BEGIN_SEND share the user
        // text layout; SERVICE_IMAGE and ROBOT_IMAGE share the service image layout.
        if (viewType == ITEM_TYPE.SERVICE_TEXT.ordinal()) {
            return new ServiceTextViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_text_item, parent, false));
        } else if (viewType == ITEM_TYPE.SERVICE_IMAGE.ordinal()) {
            return new ServiceImageViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_image_item, parent, false));
        } else if (viewType == ITEM_TYPE.MY_TEXT.ordinal()) {
            return new UserTextViewHolder(mLayoutInflater.inflate(R.layout.im_list_user_text_item, parent, false));
        } else if (viewType == ITEM_TYPE.MY_IMAGE.ordinal()) {
            return new UserImageViewHolder(mLayoutInflater.inflate(R.layout.im_list_user_image_item, parent, false));
        } else if (viewType == ITEM_TYPE.SELF_INTRODUCTION.ordinal()) {
            return new IntroductionTextViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_text_item, parent, false));
        } else if (viewType == ITEM_TYPE.SECRETARY.ordinal()) {
            return new SecretaryViewHolder(mLayoutInflater.inflate(R.layout.im_list_secretary_item, parent, false));
        } else if (viewType == ITEM_TYPE.INPUTTING.ordinal()) {
            return new InputtingViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_inputting_item, parent, false));
        } else if (viewType == ITEM_TYPE.BEGIN_SEND.ordinal()) {
            return new BeginTextViewHolder(mLayoutInflater.inflate(R.layout.im_list_user_text_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROBOT_PRODUCT.ordinal()) {
            return new RobotProductViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_products_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROBOT_TEXT.ordinal()) {
            return new RobotTextViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_text_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROBOT_IMAGE.ordinal()) {
            return new RobotImageViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_image_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROBOT_ARTICLE.ordinal()) {
            return new RobotArticleViewHolder(mLayoutInflater.inflate(R.layout.im_list_robot_article_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROBOT_ACTIVITY.ordinal()) {
            // ROBOT_ACTIVITY rows get OtherViewHolder, which onBindViewHolder leaves unbound, so
            // they show only what the text layout holds by default.
            return new OtherViewHolder(mLayoutInflater.inflate(R.layout.im_list_service_text_item, parent, false));
        } else if (viewType == ITEM_TYPE.ROBOT_HUMAN_LINE.ordinal()) {
            return new RobotHumanLineViewHolder(mLayoutInflater.inflate(R.layout.im_robot_humen_line_item, parent, false));
        } else if (viewType == ITEM_TYPE.LINK.ordinal()) {
            return new LinkViewHolder(mLayoutInflater.inflate(R.layout.im_list_robot_link_item, parent, false));
        } else {
            // TIME, OTHER_TYPE and any unexpected view type all get the kong layout.
            return new OtherViewHolder(mLayoutInflater.inflate(R.layout.kong, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Binding dispatches on the holder class chosen in onCreateViewHolder, not on the item.
        // The two agree only while getItemViewType still returns the same type for the item at
        // this position.
        final Object message = mMessageList.get(position);
        if (message instanceof EMMessage) {
            // The acknowledged flag set below is written for every chat message that gets bound,
            // whichever holder it lands in, including OtherViewHolder rows.
            final EMMessage emMessage = (EMMessage) message;
            //发送出信息的通知
            emMessage.isAcked = true;

            if (holder instanceof ServiceTextViewHolder) {
                bindServiceText(holder, position, emMessage);
            } else if (holder instanceof ServiceImageViewHolder) {
                bindServiceImage(holder, position, emMessage);
                //user 代码块
            } else if (holder instanceof UserTextViewHolder) {
                bindUserText(holder, position, emMessage);
            } else if (holder instanceof UserImageViewHolder) {
                bindUserImage(holder, position, emMessage);
            } else if (holder instanceof BeginTextViewHolder) {
                bindUserFirst(holder, position, emMessage);
            } else if (holder instanceof RobotProductViewHolder) {
                HtRobotMessage robotMessage;
                // Robot rows first use the payload cached by getItemViewType. resRobot is called
                // again only if that entry is missing, and it may still return null, which the
                // robot binders receive unchanged.
                if (messageMap.get(position) != null) {
                    robotMessage = messageMap.get(position);
                    bindRobotProducts(holder, position, robotMessage, emMessage);
                } else {
                    robotMessage = resRobot(emMessage, position);
                    bindRobotProducts(holder, position, robotMessage, emMessage);
                }
                //机器人文字展示
            } else if (holder instanceof RobotTextViewHolder) {
                HtRobotMessage robotMessage;
                if (messageMap.get(position) != null) {
                    robotMessage = messageMap.get(position);
                    bindRobotText(holder, position, robotMessage, emMessage);
                } else {
                    robotMessage = resRobot(emMessage, position);
                    bindRobotText(holder, position, robotMessage, emMessage);
                }
                //机器人图片展示
            } else if (holder instanceof RobotImageViewHolder) {
                HtRobotMessage robotMessage;
                if (messageMap.get(position) != null) {
                    robotMessage = messageMap.get(position);
                    bindRobotImage(holder, position, robotMessage, emMessage);
                } else {
                    robotMessage = resRobot(emMessage, position);
                    bindRobotImage(holder, position, robotMessage, emMessage);
                }
                //文章展示
            } else if (holder instanceof RobotArticleViewHolder) {
                HtRobotMessage robotMessage;
                if (messageMap.get(position) != null) {
                    robotMessage = messageMap.get(position);
                    bindRobotArticle(holder, position, robotMessage, emMessage);
                } else {
                    robotMessage = resRobot(emMessage, position);
                    bindRobotArticle(holder, position, robotMessage, emMessage);
                }
            } else if (holder instanceof LinkViewHolder) {
                HtRobotMessage robotMessage;
                if (messageMap.get(position) != null) {
                    robotMessage = messageMap.get(position);
                    bindLink(holder, position, robotMessage, emMessage);
                } else {
                    robotMessage = resRobot(emMessage, position);
                    bindLink(holder, position, robotMessage, emMessage);
                }
                //还有其他类型的可能
            } else if (holder instanceof OtherViewHolder) {

            }
            //第三种item 自我介绍和机器人对话介绍
        } else if (holder instanceof IntroductionTextViewHolder) {
            // This and the following branches run only for items that are not chat messages. Each
            // casts the item to the model class that getItemViewType matched for this holder type.
            IntroductionTextViewHolder viewHolder = (IntroductionTextViewHolder) holder;
            HtDialogs dialog = (HtDialogs) message;
            if (imageURL != null) {
                // 35 design dp square, the same avatar size that every incoming and robot row
                // uses.
                viewHolder.image.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
            }
            viewHolder.service_tv.setText(dialog.content);
            //第四种type 小秘书
        } else if (holder instanceof SecretaryViewHolder) {
            SecretaryViewHolder viewHolder = (SecretaryViewHolder) holder;
            HtServiceIntro secretary = (HtServiceIntro) message;
            // The secretary row takes its avatar from the HtServiceIntro item rather than
            // imageURL, loads it at 50 design dp, and shows a fixed title string.
            viewHolder.image.loadImage(secretary.avatar, LocalDisplay.designedDP2px(50), LocalDisplay.designedDP2px(50));
            viewHolder.brief.setText("你的玩途小管家");
            viewHolder.intro.setText(secretary.intro);
            //第五种type输入中
        } else if (holder instanceof InputtingViewHolder) {
            InputtingViewHolder viewHolder = (InputtingViewHolder) holder;
            String word = (String) message;
            if (imageURL != null) {
                viewHolder.image.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
            }
            // The typing indicator is a local animated resource played through a Fresco controller
            // with autoplay, so this row makes no network request.
            ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.mipmap.inputting)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)        // 设置ImageRequest
                    .setAutoPlayAnimations(true)    // 设置gif动图自动播放
                    .build();
            viewHolder.inputting.setController(controller);
        } else if (holder instanceof RobotHumanLineViewHolder) {
            RobotHumanLineViewHolder viewHolder = (RobotHumanLineViewHolder) holder;
            // Only 1001 or 1002 can arrive here, since getItemViewType routes no other Integer to
            // this holder.
            Integer in = (Integer) message;
            if (in.intValue() == 1002) {
                viewHolder.line_text_tv.setText("");
            } else {
                viewHolder.line_text_tv.setText("");
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can be attached before any data is set.
        if (mMessageList == null)
            return 0;
        else
            return mMessageList.size();
    }

    private void bindServiceText(RecyclerView.ViewHolder holder, final int position, final EMMessage emMessage) {

        // getItemViewType routes only incoming TXT messages without a robot payload here, so the
        // cast to a text body holds.
        final TextMessageBody textMessageBody = (TextMessageBody) emMessage.getBody();
        ServiceTextViewHolder viewHolder = (ServiceTextViewHolder) holder;
        viewHolder.service_tv.setText(textMessageBody.getMessage());
        if (imageURL != null) {
            viewHolder.image.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
        }
        // The time-header rule shared by the chat binders. The row at beginPosition always shows
        // its time. Any other row shows it only when the previous item is also a chat message sent
        // more than interval earlier. Example: previous at 10:00:00 and this one at 10:03:01 gives
        // 181000 > 180000, so the header shows; at exactly 10:03:00 the gap is 180000 and it
        // hides.
        if (position == beginPosition) {
            viewHolder.date.setVisibility(View.VISIBLE);
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));
        } else {
            // Reads position - 1, so this branch needs a position of at least 1. When the previous
            // item is not a chat message, visibility is left as the layout or an earlier bind set
            // it.
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);
            }
        }
        // Runs after the header rule and hides the header whenever the formatted label is null or
        // empty, overriding a VISIBLE set above.
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindServiceImage(RecyclerView.ViewHolder holder, final int position, final EMMessage emMessage) {
        final ImageMessageBody imageMessageBody = (ImageMessageBody) emMessage.getBody();
        final ServiceImageViewHolder viewHolder = (ServiceImageViewHolder) holder;
        // The layout's preset width acts as the maximum bubble width. The image is narrowed to it
        // and the height is scaled to keep the aspect ratio. Example: a 300 px limit and a 600x400
        // image give 300x200, while a 200x100 image stays 200x100. Integer division truncates, and
        // the body must report a non-zero width.
        int maxWidth = viewHolder.mask.getLayoutParams().width;
        int width = Math.min(maxWidth, imageMessageBody.getWidth());
        int height = width * imageMessageBody.getHeight() / imageMessageBody.getWidth();
        viewHolder.mask.getLayoutParams().height = height;
        viewHolder.mask.getLayoutParams().width = width;
        // The shadow view gets the same size as the bubble, so both cover the same area.
        viewHolder.shadow.getLayoutParams().height = height;
        viewHolder.shadow.getLayoutParams().width = width;
        if (imageURL != null) {
            viewHolder.image.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
        }
        // The masked bubble is cached under "mask" plus the remote URL, apart from the raw image
        // Volley stores under its own key in the same cache. A hit skips both the download and the
        // masking.
        if (HtVolleyImageCache.getInstance().getBitmap("mask" + imageMessageBody.getRemoteUrl()) == null) {
            // A new ImageLoader is created on each bind, but it shares the app's request queue and
            // the singleton cache.
            ImageLoader loader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
            // Volley scales the download to the computed width and height. Volley's ImageLoader
            // calls onResponse at once with isImmediate true, carrying a null bitmap when the
            // image is not cached yet, and again when the download finishes.
            loader.get(imageMessageBody.getRemoteUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bp = response.getBitmap();
                    // balloon_left shapes the picture as an incoming bubble at the computed size.
                    // The result is cached, so later binds of the same URL go straight to the else
                    // branch.
                    Bitmap bitmap = MaskImageView.createMaskBitmap(mContext, bp, R.mipmap.balloon_left, width, height);
                    viewHolder.mask.setImageBitmap(bitmap);
                    HtVolleyImageCache.getInstance().putBitmap("mask" + imageMessageBody.getRemoteUrl(), bitmap);
                }

                // A failed load leaves the bubble empty; nothing here retries it.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, width, height);
        } else {
            Bitmap bitmap = HtVolleyImageCache.getInstance().getBitmap("mask" + imageMessageBody.getRemoteUrl());
            viewHolder.mask.setImageBitmap(bitmap);
        }
        // At beginPosition only the header text is set; its visibility is left as it was.
        if (position == beginPosition) {
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));
        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);
            }
        }
        // A tap opens the full-size viewer with the remote URL under the url extra, hiding the
        // soft keyboard first.
        viewHolder.mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goZoom = new Intent(mContext, ZoomImageActivity.class);
                goZoom.putExtra("url", imageMessageBody.getRemoteUrl());
                mActivity.hideSoftKeyboard();
                mContext.startActivity(goZoom);
            }
        });
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }

    }

    private void bindUserText(RecyclerView.ViewHolder holder, final int position, final EMMessage emMessage) {
        // Only outgoing TXT messages whose type attribute is not USER_COMMENT reach here.
        final TextMessageBody textMessageBody = (TextMessageBody) emMessage.getBody();
        final UserTextViewHolder viewHolder = (UserTextViewHolder) holder;
        viewHolder.user_tv.setText(textMessageBody.getMessage());
        // An empty or null text hides the whole row and skips the rest of the binding; only the
        // final date guard still runs.
        if (textMessageBody.getMessage() == null || textMessageBody.getMessage().length() == 0) {
            viewHolder.view.setVisibility(View.GONE);
        } else {
            viewHolder.view.setVisibility(View.VISIBLE);

            // The user's avatar loads only for a logged-in account; otherwise the holder keeps
            // whatever image it had.
            if (AccountManager.getInstance().isLogined()) {
                viewHolder.user_head_portrait.loadImage(AccountManager.getInstance().currentAccount.getAvatarURL());
            }
            if (position == beginPosition) {
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.date.setText(getDate(emMessage.getMsgTime()));
            } else {
                if (mMessageList.get(position - 1) instanceof EMMessage) {
                    EMMessage last = (EMMessage) mMessageList.get(position - 1);
                    if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                        viewHolder.date.setVisibility(View.VISIBLE);
                        viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                    } else viewHolder.date.setVisibility(View.GONE);
                }
            }
            // Send status drives the spinner and the failure icon: FAIL shows only the icon,
            // SUCCESS shows neither, and INPROGRESS and CREATE show only the spinner.
            switch (emMessage.status) {
                case FAIL:
                    viewHolder.progress.setVisibility(View.GONE);
                    viewHolder.errorImage.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    viewHolder.progress.setVisibility(View.GONE);
                    viewHolder.errorImage.setVisibility(View.GONE);
                    break;
                case INPROGRESS:
                    viewHolder.progress.setVisibility(View.VISIBLE);
                    viewHolder.errorImage.setVisibility(View.GONE);
                    break;
                case CREATE:
                    viewHolder.progress.setVisibility(View.VISIBLE);
                    viewHolder.errorImage.setVisibility(View.GONE);
                    break;
            }
            if (emMessage.status.equals(EMMessage.Status.CREATE)) {
                viewHolder.progress.setVisibility(View.VISIBLE);
            }

            // Messages flagged with the boolean command attribute get no retry handler. Clearing
            // the listener matters because the holder may still carry one from a message bound
            // earlier. Other messages open the activity's resend dialog for this exact message.
            if (!emMessage.getBooleanAttribute("command", false)) {
                viewHolder.errorImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showSendAgainDialog(emMessage);
                    }
                });
            } else {
                viewHolder.errorImage.setOnClickListener(null);
            }
        }


        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindUserImage(RecyclerView.ViewHolder holder, final int position, final EMMessage emMessage) {
        // User images come from the local file. BitmapHelper decodes it within 150 by 200 design
        // dp, and the result is cached under the plain local path. The masked version is cached
        // separately under "mask" plus that path.
        final ImageMessageBody imageMessageBody = (ImageMessageBody) emMessage.getBody();
        final UserImageViewHolder viewHolder = (UserImageViewHolder) holder;
        Bitmap origin, bp;
        String key = "mask" + imageMessageBody.getLocalUrl();
        if (HtVolleyImageCache.getInstance().getBitmap(imageMessageBody.getLocalUrl()) == null) {
            origin = BitmapHelper.getimage(imageMessageBody.getLocalUrl(), LocalDisplay.designedDP2px(150), LocalDisplay.designedDP2px(200));
            HtVolleyImageCache.getInstance().putBitmap(imageMessageBody.getLocalUrl(), origin);
        } else {
            origin = HtVolleyImageCache.getInstance().getBitmap(imageMessageBody.getLocalUrl());
        }


        int width, height;
        // The bubble takes the decoded bitmap's own size, so the decoding bounds are what limit
        // its dimensions.
        width = origin.getWidth();
        height = origin.getHeight();

        viewHolder.mask.getLayoutParams().height = height;
        viewHolder.mask.getLayoutParams().width = width;
        if (HtVolleyImageCache.getInstance().getBitmap(key) == null) {


            // right_mask shapes the outgoing bubble, where incoming rows use balloon_left.
            bp = MaskImageView.createMaskBitmap(mContext, origin, R.mipmap.right_mask, width, height);
            HtVolleyImageCache.getInstance().putBitmap(key, bp);
        } else {
            bp = HtVolleyImageCache.getInstance().getBitmap(key);
        }
        viewHolder.mask.setImageBitmap(bp);
        viewHolder.mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goZoom = new Intent(mContext, ZoomImageActivity.class);
                // The viewer receives the local file path under the bitmap extra, while incoming
                // images pass a remote URL under url.
                goZoom.putExtra("bitmap", imageMessageBody.getLocalUrl());
                mActivity.hideSoftKeyboard();
                mContext.startActivity(goZoom);
            }
        });
        if (position == beginPosition) {
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));
        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);
            }
        }
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }

    }

    private void bindUserFirst(RecyclerView.ViewHolder holder, final int position, final EMMessage emMessage) {
        // Shows the body text first, then replaces it with the title of the HtNormalMessage parsed
        // from the content attribute. If reading that attribute throws EaseMobException, the body
        // text stays.
        final BeginTextViewHolder viewHolder = (BeginTextViewHolder) holder;
        final TextMessageBody textMessageBody = (TextMessageBody) emMessage.getBody();
        if (AccountManager.getInstance().isLogined()) {
            viewHolder.user_head_portrait.loadImage(AccountManager.getInstance().currentAccount.getAvatarURL());
        }
        viewHolder.user_tv.setText(textMessageBody.getMessage());
        try {
            JSONObject jsonObject = emMessage.getJSONObjectAttribute("content");
            HtNormalMessage normalMessage = JSON.parseObject(jsonObject.toString(), HtNormalMessage.class);
            if (jsonObject != null) {
                viewHolder.user_tv.setText(normalMessage.title);
            }
        } catch (EaseMobException e) {
            e.printStackTrace();
        }

        if (position == beginPosition) {
            viewHolder.date.setVisibility(View.VISIBLE);
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));
        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);
            }
        }
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindRobotText(RecyclerView.ViewHolder holder, final int position, final HtRobotMessage robotMessage, final EMMessage emMessage) {
        RobotTextViewHolder viewHolder = (RobotTextViewHolder) holder;
        // The text comes from the parsed payload, not the chat body. With a null payload only the
        // final date guard runs, and the row's text and header are left unchanged.
        if (robotMessage != null) {
            viewHolder.service_tv.setText(robotMessage.text);
            if (imageURL != null) {
                viewHolder.image.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
            }
            if (position == beginPosition) {
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.date.setText(getDate(emMessage.getMsgTime()));

            } else {
                if (mMessageList.get(position - 1) instanceof EMMessage) {
                    EMMessage last = (EMMessage) mMessageList.get(position - 1);
                    if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                        viewHolder.date.setVisibility(View.VISIBLE);
                        viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                    } else
                        viewHolder.date.setVisibility(View.GONE);
                }
            }
        }
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindRobotImage(RecyclerView.ViewHolder holder, final int position, final HtRobotMessage robotMessage, final EMMessage message) {

        final RobotImageViewHolder viewHolder = (RobotImageViewHolder) holder;
        Bitmap maskBitmap;
        // Robot images are bounded to 150 by 200 design dp, both in the sized URL built by
        // URLHelper and in the scaling bounds passed to Volley.
        final int maxWidth = LocalDisplay.designedDP2px(150), maxHeight = LocalDisplay.designedDP2px(200);
        if (imageURL != null) {
            viewHolder.image.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
        }
        // The cache key uses the payload's raw image_url, while the download uses the sized URL,
        // so every later bind of the same picture hits the cache.
        final String key = "mask" + robotMessage.image_url;
        //判断是否已经缓存
        if (HtVolleyImageCache.getInstance().getBitmap(key) != null) {
            // On a cache hit, the bubble and shadow take the cached bitmap's size directly, with
            // no download.
            maskBitmap = HtVolleyImageCache.getInstance().getBitmap(key);
            viewHolder.mask.setImageBitmap(maskBitmap);
            viewHolder.mask.getLayoutParams().height = maskBitmap.getHeight();
            viewHolder.mask.getLayoutParams().width = maskBitmap.getWidth();
            viewHolder.shadow.getLayoutParams().height = maskBitmap.getHeight();
            viewHolder.shadow.getLayoutParams().width = maskBitmap.getWidth();
        } else {
            if (robotMessage != null) {

                String url = URLHelper.createQNImage(robotMessage.image_url, LocalDisplay.designedDP2px(150), LocalDisplay.designedDP2px(200));
                ImageLoader loader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
                loader.get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        Bitmap bp = response.getBitmap();
                        int width, height;
                        // The null check skips Volley's immediate callback that comes before the
                        // download, which carries no bitmap. The completed response then sizes and
                        // fills the bubble.
                        if (bp != null) {
                            width = bp.getWidth();
                            height = bp.getHeight();
                            Bitmap maskBitmap = MaskImageView.createMaskBitmap(mContext, bp, R.mipmap.balloon_left, width, height);
                            viewHolder.mask.setImageBitmap(maskBitmap);
                            viewHolder.mask.getLayoutParams().height = height;
                            viewHolder.mask.getLayoutParams().width = width;
                            // Requests a redraw after the bubble size changed inside an
                            // asynchronous callback.
                            viewHolder.view.invalidate();

                            TextView textView = new TextView(mContext);
                            viewHolder.robotRl.addView(textView);

                            viewHolder.shadow.getLayoutParams().height = height;
                            viewHolder.shadow.getLayoutParams().width = width;
                            // The bubble is cached only after a real bitmap arrives, so a pending
                            // or failed load is tried again on the next bind.
                            HtVolleyImageCache.getInstance().putBitmap(key, maskBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, maxWidth, maxHeight);
            }
        }
        if (position == beginPosition) {
            viewHolder.date.setText(getDate(message.getMsgTime()));

        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (message.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(message.getMsgTime()));
                } else {
                    viewHolder.date.setVisibility(View.GONE);
                }
            }
        }
        viewHolder.mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goZoom = new Intent(mContext, ZoomImageActivity.class);
                // The viewer gets the payload's image_url, not the sized URL used for the bubble.
                goZoom.putExtra("url", robotMessage.image_url);
                mActivity.hideSoftKeyboard();
                mContext.startActivity(goZoom);

            }
        });
        if (getDate(message.getMsgTime()) == null || getDate(message.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindRobotProducts(RecyclerView.ViewHolder holder, final int position, final HtRobotMessage robotMessage, final EMMessage emMessage) {
        final RobotProductViewHolder viewHolder = (RobotProductViewHolder) holder;
        if (imageURL != null) {
            viewHolder.servicePro.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
        }
        if (position == beginPosition) {
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));
        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);

            }
        }
        // Shows up to three product cards. Cards 2 and 3 and their separators are hidden first,
        // then shown again only when the list is long enough. The list must hold at least one
        // product, since index 0 is read unconditionally.
        if (robotMessage != null) {
            ArrayList<HtMessageProduct> products = robotMessage.products;
            viewHolder.product_2_rl.setVisibility(View.GONE);
            viewHolder.product_3_rl.setVisibility(View.GONE);
            viewHolder.shadow1.setVisibility(View.GONE);
            viewHolder.shadow2.setVisibility(View.GONE);


            final HtMessageProduct product = products.get(0);
            // Each cover is requested at 216 by 110 dp. The masked card uses a layout height of
            // 190 dp for the first product, 186 dp minus 4 px for the second, and 182 dp for the
            // third.
            int width = DensityUtil.dip2px(mContext, 216), height = DensityUtil.dip2px(mContext, 110), layoutH = DensityUtil.dip2px(mContext, 190);
            String image_url = URLHelper.createQNImage(product.cover_url, width, height);
            // The key uses the sized URL, so a product cover cached at these bounds is reused by
            // any row that shows the same product.
            final String key = "mask" + image_url;

            if (HtVolleyImageCache.getInstance().getBitmap(key) == null) {
                ImageLoader loader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
                final int finalWidth = width;
                final int finalLayoutH = layoutH;
                loader.get(image_url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        Bitmap bp = response.getBitmap();
                        if (bp != null) {
                            TextView textView = new TextView(mContext);
                            viewHolder.product_1_rl.addView(textView);
                        }
                        Bitmap maskBitmap = MaskImageView.createMaskBitmap(mContext, bp, R.mipmap.balloon_left, finalWidth, height, finalWidth, finalLayoutH);
                        viewHolder.mask1.setImageBitmap(maskBitmap);

                        HtVolleyImageCache.getInstance().putBitmap(key, maskBitmap);
                    }


                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, width, height);
            } else {
                Bitmap maskImage = HtVolleyImageCache.getInstance().getBitmap(key);
                viewHolder.mask1.setImageBitmap(maskImage);
            }
            viewHolder.price_1.setText(product.price);
            viewHolder.title_1.setText(product.product_name);
            // Builds the sales line as 已售（n）|评论（m）. For example, 12 sold and 3 comments gives
            // 已售（12）|评论（3）.
            viewHolder.sale_1.setText("已售（" + String.format("%s", product.sale_num) + "）" + "|" + "评论（" + String.format("%s", product.total_comments) + "）");
            // The flash-shipping badge is hidden unless the flag is exactly "1". Nothing here
            // makes it visible again, and because this holder is not recycled, each row starts
            // from the layout's default.
            if (!product.is_flash_shipping.equals("1")) {
                viewHolder.flash_1_rl.setVisibility(View.GONE);
            }
            // With a single product, a tap goes straight to its detail page, posts the PRODUCTMORE
            // event with from_IM and records a Mixpanel track. With more products, the listener
            // set further down opens the browse screen instead.
            if (products.size() == 1) {
                viewHolder.product_1_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goProductDetail(
                                product.product_id, product.type);
                        mActivity.hideSoftKeyboard();
                        umengEvent.put("from_IM", "");
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE,
                                umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_IM", "");

                    }
                });
            }
            if (products.size() > 1) {
                viewHolder.shadow1.setVisibility(View.VISIBLE);
                viewHolder.product_2_rl.setVisibility(View.VISIBLE);
                final HtMessageProduct product_2 = products.get(1);
                int finalLayoutH2 = DensityUtil.dip2px(mContext, 186);
                String image_url_2 = URLHelper.createQNImage(product_2.cover_url, width, height);
                final String key_2 = "mask" + image_url_2;

                if (HtVolleyImageCache.getInstance().getBitmap(key_2) == null) {
                    ImageLoader loader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
                    final int finalWidth = width;
                    loader.get(image_url_2, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            Bitmap bp = response.getBitmap();
                            if (bp != null) {
                                TextView textView = new TextView(mContext);
                                viewHolder.product_2_rl.addView(textView);
                            }
                            Bitmap maskBitmap = MaskImageView.createMaskBitmap(mContext, bp, R.mipmap.balloon_left, finalWidth, height, finalWidth, finalLayoutH2 - 4);
                            viewHolder.mask2.setImageBitmap(maskBitmap);

                            HtVolleyImageCache.getInstance().putBitmap(key_2, maskBitmap);
                        }


                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }, width, height);
                } else {
                    Bitmap mask2 = HtVolleyImageCache.getInstance().getBitmap(key_2);
                    viewHolder.mask2.setImageBitmap(mask2);

                }
                viewHolder.price_2.setText(product_2.price);
                viewHolder.title_2.setText(product_2.product_name);
                viewHolder.sale_2.setText("已售（" + String.format("%s", product_2.sale_num) + "）" + "|" + "评论（" + String.format("%s", product_2.total_comments) + "）");
                if (!product_2.is_flash_shipping.equals("1")) {
                    viewHolder.flash_2_rl.setVisibility(View.GONE);
                }
                // With several products, only the first card gets a tap handler; cards 2 and 3
                // have none.
                viewHolder.product_1_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is
                        // required. The whole robot payload goes in the message extra, so
                        // HtRobotMessage must be a type that Intent extras accept.
                        Intent productDetailIntent = new Intent(HiApplication.privarel,
                                ProductsBrowseActivity.class);
                        productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        productDetailIntent.putExtra("message", robotMessage);
                        mActivity.hideSoftKeyboard();
                        HiApplication.privarel.startActivity(productDetailIntent);
                    }
                });
            }
            // Products beyond the third are not shown.
            if (products.size() > 2) {
                viewHolder.shadow2.setVisibility(View.VISIBLE);
                viewHolder.product_3_rl.setVisibility(View.VISIBLE);
                final HtMessageProduct product_3 = products.get(2);
                int finalLayoutH3 = DensityUtil.dip2px(mContext, 182);
                String image_url_3 = URLHelper.createQNImage(product_3.cover_url, width, height);
                final String key_3 = "mask" + image_url_3;

                if (HtVolleyImageCache.getInstance().getBitmap(key_3) == null) {
                    ImageLoader loader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
                    final int finalWidth = width;
                    loader.get(image_url_3, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            Bitmap bp = response.getBitmap();
                            if (bp != null) {
                                TextView textView = new TextView(mContext);
                                viewHolder.product_3_rl.addView(textView);
                            }
                            Bitmap maskBitmap = MaskImageView.createMaskBitmap(mContext, bp, R.mipmap.balloon_left, finalWidth, height, finalWidth, finalLayoutH3);
                            viewHolder.mask3.setImageBitmap(maskBitmap);

                            HtVolleyImageCache.getInstance().putBitmap(key_3, maskBitmap);
                        }


                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }, width, height);
                } else {
                    Bitmap mask3 = HtVolleyImageCache.getInstance().getBitmap(key_3);
                    viewHolder.mask3.setImageBitmap(mask3);

                }
                viewHolder.price_3.setText(product_3.price);
                viewHolder.title_3.setText(product_3.product_name);
                viewHolder.sale_3.setText("已售（" + String.format("%s", product_3.sale_num) + "）" + "|" + "评论（" + String.format("%s", product_3.total_comments) + "）");
                if (!product_3.is_flash_shipping.equals("1")) {
                    viewHolder.flash_3_rl.setVisibility(View.GONE);
                }
            }
        }
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindRobotArticle(RecyclerView.ViewHolder holder, final int position, final HtRobotMessage robotMessage, final EMMessage emMessage) {
        RobotArticleViewHolder viewHolder = (RobotArticleViewHolder) holder;
        // The avatar and time header are bound even with a null payload. The card's title, cover,
        // brief and tap handler are bound only when the payload parsed. The cover loads at 210 by
        // 80 design dp.
        if (imageURL != null) {
            viewHolder.service_iv.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
        }
        if (position == beginPosition) {
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));

        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);
            }
        }

        if (robotMessage != null) {
            final HtArticle article = robotMessage.article;
            viewHolder.title.setText(article.title);
            viewHolder.image.loadImage(article.cover_image_url, LocalDisplay.designedDP2px(210), LocalDisplay.designedDP2px(80));
            viewHolder.content.setText(article.brief);
            viewHolder.article_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opened from the application context with NEW_TASK, passing only article_id.
                    // The ARTICLE analytics event and the Mixpanel track fire before the activity
                    // starts.
                    Intent productDetailIntent = new Intent(HiApplication.privarel,
                            ArticleDetailActivity.class);
                    productDetailIntent.putExtra("article_id", article.article_id);
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.hideSoftKeyboard();
                    umengEvent.put("from_IM", "");
                    UmengEvent.postUmengEvent(UmengEvent.ARTICLE,
                            umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_IM", "");
                    HiApplication.privarel.startActivity(productDetailIntent);
                }
            });

        }
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }

    private void bindLink(RecyclerView.ViewHolder holder, final int position, final HtRobotMessage robotMessage, final EMMessage emMessage) {
        final LinkViewHolder viewHolder = (LinkViewHolder) holder;
        // Same card shape as the article row, but filled from the payload's link object. The cover
        // loads only for a non-empty image_url, and without size bounds.
        if (imageURL != null) {
            viewHolder.service_iv.loadImage(imageURL, LocalDisplay.designedDP2px(35), LocalDisplay.designedDP2px(35));
        }
        if (position == beginPosition) {
            viewHolder.date.setText(getDate(emMessage.getMsgTime()));

        } else {
            if (mMessageList.get(position - 1) instanceof EMMessage) {
                EMMessage last = (EMMessage) mMessageList.get(position - 1);
                if (emMessage.getMsgTime() - last.getMsgTime() > interval) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(getDate(emMessage.getMsgTime()));
                } else
                    viewHolder.date.setVisibility(View.GONE);
            }
        }

        if (robotMessage != null) {
            final HtMessageLink link = robotMessage.link;
            viewHolder.title.setText(link.title);
            if (link.image_url != null && link.image_url.length() > 0) {
                viewHolder.image.loadImage(link.image_url);
            }
            viewHolder.content.setText(link.description);
            viewHolder.article_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent productDetailIntent = new Intent(HiApplication.privarel,
                            HiWebViewActivity.class);
                    // The page URL is read from the payload's link_url field, not from the link
                    // object whose title and image are shown.
                    productDetailIntent.putExtra("url", robotMessage.link_url);
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.hideSoftKeyboard();
                    umengEvent.put("from_IM", "");
                    UmengEvent.postUmengEvent(UmengEvent.LINK,
                            umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_IM", "");

                    HiApplication.privarel.startActivity(productDetailIntent);
                }
            });

        }
        if (getDate(emMessage.getMsgTime()) == null || getDate(emMessage.getMsgTime()).length() == 0) {
            viewHolder.date.setVisibility(View.GONE);
        }
    }


    /**
     * Each holder looks up its views once with findViewById, so binding only sets content. Field
     * names follow the view ids in the layout.
     */
    public class ServiceTextViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public TextView service_tv;
        public TextView date;
        public View view;

        ServiceTextViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);

            service_tv = (TextView) view.findViewById(R.id.service_tv);
        }
    }

    public class UserTextViewHolder extends RecyclerView.ViewHolder {
        public HTImageView user_head_portrait;
        public TextView user_tv;
        public TextView date;
        public View view;
        public ProgressBar progress;
        public ImageView errorImage;

        UserTextViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            date = (TextView) view.findViewById(R.id.date);

            user_head_portrait = (HTImageView) view.findViewById(R.id.user_head_portrait);
            user_tv = (TextView) view.findViewById(R.id.user_tv);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            errorImage = (ImageView) view.findViewById(R.id.error);
        }
    }

    public class ServiceImageViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public ImageView mask;
        public View view;
        public TextView date;
        public View shadow;

        ServiceImageViewHolder(View itemView) {
            super(itemView);
            // setIsRecyclable(false) keeps this holder out of the recycled pool, so the sizes and
            // bitmaps set during binding stay with one row instead of carrying over to another
            // image.
            setIsRecyclable(false);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);

            shadow = view.findViewById(R.id.shadow);
            mask = (ImageView) view.findViewById(R.id.mask_image);
        }
    }

    public class UserImageViewHolder extends RecyclerView.ViewHolder {
        public HTImageView user_head_portrait;
        public TextView date;
        public ImageView mask;
        public View view;


        UserImageViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
            view = itemView;
            date = (TextView) view.findViewById(R.id.date);
            user_head_portrait = (HTImageView) view.findViewById(R.id.user_head_portrait);
            mask = (ImageView) view.findViewById(R.id.mask_image);
        }


    }

    public class OtherViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public TextView date;
        public TextView service_tv;
        public View view;

        OtherViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);
            service_tv = (TextView) view.findViewById(R.id.service_tv);
        }
    }

    public class IntroductionTextViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public TextView date;
        public TextView service_tv;
        public View view;

        IntroductionTextViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);
            // No binder sets this holder's date, so it is hidden once at creation.
            date.setVisibility(View.GONE);
            service_tv = (TextView) view.findViewById(R.id.service_tv);
        }
    }

    public class SecretaryViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public TextView brief;
        public TextView intro;

        public View view;

        SecretaryViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.secretary_head);
            brief = (TextView) view.findViewById(R.id.secretary_name);
            intro = (TextView) view.findViewById(R.id.intro);
        }
    }

    public class InputtingViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public HTImageView inputting;
        public View view;

        InputtingViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            inputting = (HTImageView) view.findViewById(R.id.inputting);
        }
    }

    public class BeginTextViewHolder extends RecyclerView.ViewHolder {
        public HTImageView user_head_portrait;
        public TextView user_tv;
        public TextView date;
        public ProgressBar progress;
        public ImageView errorImage;
        public View view;

        BeginTextViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            date = (TextView) view.findViewById(R.id.date);

            user_head_portrait = (HTImageView) view.findViewById(R.id.user_head_portrait);
            user_tv = (TextView) view.findViewById(R.id.user_tv);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            errorImage = (ImageView) view.findViewById(R.id.error);
        }
    }

    public class RobotProductViewHolder extends RecyclerView.ViewHolder {
        public HTImageView servicePro;
        public ImageView mask1, mask2, mask3;
        public RelativeLayout product_1_rl, product_2_rl, product_3_rl;
        public TextView date, price_1, price_2, price_3, title_1, title_2, title_3, sale_1, sale_2, sale_3, flash_1, flash_2, flash_3;
        public RelativeLayout flash_1_rl,flash_2_rl,flash_3_rl;
        public View view, shadow1, shadow2;

        RobotProductViewHolder(View itemView) {
            super(itemView);
            // Not recyclable, because binding hides cards, badges and separators and adds views to
            // the card containers; a reused holder would carry those changes to another message.
            setIsRecyclable(false);
            view = itemView;
            date = (TextView) view.findViewById(R.id.date);

            servicePro = (HTImageView) view.findViewById(R.id.service_head_portrait);
            mask1 = (ImageView) view.findViewById(R.id.product_1_image);
            mask2 = (ImageView) view.findViewById(R.id.product_2_image);
            mask3 = (ImageView) view.findViewById(R.id.product_3_image);
            product_1_rl = (RelativeLayout) view.findViewById(R.id.product_1);
            product_2_rl = (RelativeLayout) view.findViewById(R.id.product_2);
            product_3_rl = (RelativeLayout) view.findViewById(R.id.product_3);
            price_1 = (TextView) view.findViewById(R.id.product_1_price);
            price_2 = (TextView) view.findViewById(R.id.product_2_price);
            price_3 = (TextView) view.findViewById(R.id.product_3_price);
            title_1 = (TextView) view.findViewById(R.id.product_1_title);
            title_2 = (TextView) view.findViewById(R.id.product_2_title);
            title_3 = (TextView) view.findViewById(R.id.product_3_title);

            sale_1 = (TextView) view.findViewById(R.id.product_1_sale);
            sale_2 = (TextView) view.findViewById(R.id.product_2_sale);
            sale_3 = (TextView) view.findViewById(R.id.product_3_sale);

            flash_1 = (TextView) view.findViewById(R.id.product_1_flash);
            flash_2 = (TextView) view.findViewById(R.id.product_2_flash);
            flash_3 = (TextView) view.findViewById(R.id.product_3_flash);
            flash_1_rl = (RelativeLayout) view.findViewById(R.id.is_flash_1);
            flash_2_rl = (RelativeLayout) view.findViewById(R.id.is_flash_2);
            flash_3_rl = (RelativeLayout) view.findViewById(R.id.is_flash_3);
            shadow1 = view.findViewById(R.id.product_1_shadow);
            shadow2 = view.findViewById(R.id.product_2_shadow);
        }
    }

    public class RobotArticleViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public HTImageView service_iv;
        public View imageBlock;
        public TextView title;
        public TextView content;
        public TextView date;
        public View view;
        public RelativeLayout article_rl;


        RobotArticleViewHolder(View itemView) {
            super(itemView);
            // Not recyclable, so the tap handler and cover set for one article stay with that row.
            setIsRecyclable(false);
            view = itemView;
            article_rl = (RelativeLayout) view.findViewById(R.id.article_rl);
            service_iv = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            image = (HTImageView) view.findViewById(R.id.article_image);
        }
    }

    public class LinkViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public HTImageView service_iv;
        public View imageBlock;
        public TextView title;
        public TextView content;
        public TextView date;
        public View view;
        public RelativeLayout article_rl;

        LinkViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
            view = itemView;
            article_rl = (RelativeLayout) view.findViewById(R.id.article_rl);
            service_iv = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            image = (HTImageView) view.findViewById(R.id.article_image);
        }
    }

    public class RobotTextViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public TextView service_tv;
        public TextView date;

        public View view;

        RobotTextViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);

            service_tv = (TextView) view.findViewById(R.id.service_tv);
        }
    }

    public class RobotImageViewHolder extends RecyclerView.ViewHolder {
        public HTImageView image;
        public ImageView mask;
        public RelativeLayout robotRl;
        public TextView date;
        public View view;
        public View shadow;

        RobotImageViewHolder(View itemView) {
            super(itemView);
            // Not recyclable, because binding resizes the bubble and shadow and appends views to
            // robotRl.
            setIsRecyclable(false);
            view = itemView;
            image = (HTImageView) view.findViewById(R.id.service_head_portrait);
            date = (TextView) view.findViewById(R.id.date);
            robotRl = (RelativeLayout) view.findViewById(R.id.top_rl);
            shadow = view.findViewById(R.id.shadow);
            mask = (ImageView) view.findViewById(R.id.mask_image);
        }
    }

    public class RobotHumanLineViewHolder extends RecyclerView.ViewHolder {
        public TextView line_text_tv;
        public View view;

        public RobotHumanLineViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            line_text_tv = (TextView) view.findViewById(R.id.line_text_tv);
        }
    }

    //条目类型
    public enum ITEM_TYPE {
        /**
         * View types are these ordinals. Adding or reordering constants changes the ints, but
         * getItemViewType and onCreateViewHolder both use ordinal(), so they stay in step.
         */
        SERVICE_TEXT,//服务商文本
        SERVICE_IMAGE,//服务商图片

        MY_TEXT,//"我"的文本
        MY_IMAGE,//"我"的图片

        TIME,//时间

        SELF_INTRODUCTION,//自我介绍,机器人介绍
        SECRETARY,
        INPUTTING,
        BEGIN_SEND,//用户提交的信息

        ROBOT_TEXT,
        ROBOT_IMAGE,
        ROBOT_PRODUCT,
        ROBOT_ARTICLE,
        ROBOT_ACTIVITY,
        ROBOT_HUMAN_LINE,
        LINK,

        OTHER_TYPE//其他类型
    }

    /**
     * Parses the robot payload of a chat message and caches it in messageMap under the list
     * position. Two payload shapes are accepted: a "msgtype" attribute holding
     * news.articles[0].privarel_ext.content as a JSON string, or a "content" attribute holding the
     * object itself. Either SDK or JSON exceptions yield null, and nothing is cached in that case.
     */
    public HtRobotMessage resRobot(EMMessage emMessage, int position) {
        // A null message returns null without touching messageMap.
        if (emMessage == null)
            return null;
        String content;
        JSONObject jsonObjectAttribute;
        HtRobotMessage robotMessage;
        try {
            // The msgtype form reads only the first article. An empty articles array makes get(0)
            // throw JSONException, which turns into null below.
            if (MessageHelper.getInstance().isJSONObjectExits(emMessage, "msgtype")) {
                jsonObjectAttribute = emMessage.getJSONObjectAttribute("msgtype");
                JSONObject jsonObject = jsonObjectAttribute.getJSONObject("news");
                JSONArray articles = jsonObject.getJSONArray("articles");
                JSONObject jsonObject1 = (JSONObject) articles.get(0);
                JSONObject jsonObject2 = jsonObject1.getJSONObject("privarel_ext");
                content = jsonObject2.getString("content");
                // fastjson parses the extracted content string into the model; the org.json
                // objects are only used to reach that string.
                robotMessage = JSON.parseObject(content, HtRobotMessage.class);
                messageMap.put(position, robotMessage);
            } else {
                jsonObjectAttribute = emMessage.getJSONObjectAttribute("content");
                robotMessage = JSON.parseObject(jsonObjectAttribute.toString(), HtRobotMessage.class);
                messageMap.put(position, robotMessage);
            }
        } catch (EaseMobException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return robotMessage;
    }

    public String getDate(Long time) {
        // time is a boxed Long, so a null argument fails on unboxing. The label is computed in the
        // device's default time zone.
        Date reDate = new Date(time);
        // Examples: a message sent today at 14:20 gives 14:20; yesterday at 09:05 gives 昨天09:05;
        // one from three days ago keeps the sdf1 text with month and day.
        String reTime = sdf1.format(reDate);
        // Codes -1, 0 and 1 from daysBeforeToday switch to a time-only label. Any older message
        // keeps the month-day-time text from sdf1.
        switch (daysBeforeToday(reDate)) {
            case -1:
                reTime = sdf2.format(reDate);
                break;
            case 0:
                reTime = "昨天" + sdf2.format(reDate);
                break;
            case 1:
                reTime = "前天" + sdf2.format(reDate);
                break;
        }
        return reTime;
    }

    /**
     * -1 for today or later, 0 for yesterday, 1 for the day before, higher for older days
     */
    public int daysBeforeToday(Date date) {
        Date d1 = new Date();
        // Today's midnight is found by formatting now with the day-only pattern and parsing it
        // back, which drops the time of day in the default time zone.
        Date today = sdf3.parse(sdf3.format(d1), new ParsePosition(0));
        int i = 0;
        // Any time at or after today's midnight, future times included, gives -1.
        if (!date.before(today)) {
            i = -1;
        } else {
            // Subtracting one extra millisecond puts a time exactly at yesterday's midnight into
            // day 0. Examples: yesterday 00:00:00.000 gives 86400000 - 1 = 86399999, and dividing
            // by 86400000 gives 0; yesterday 23:00 gives 3599999, also 0; the day before at 23:59
            // gives 86459999, which is 1.
            long cha = today.getTime() - date.getTime() - 1;
            i = new Long(cha / (1000 * 60 * 60 * 24)).intValue();
        }
        return i;
    }
}
