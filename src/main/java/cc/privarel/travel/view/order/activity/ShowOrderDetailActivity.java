/*
 * Lets the user rate an order with stars, write a review of at least 10 characters, attach up to 8
 * photos uploaded to Qiniu storage, and post the review as a Volley form request. onCreate reads
 * the order from the intent and the star labels and cached comment info from DataProvider, then
 * seeds uploadList with one empty HtImageToUpload slot. Photos picked in
 * MultiImageSelectorActivity return through onActivityResult. Each fills the next slot and starts
 * an upload whose callbacks update the adapter and the shared uploadNum counter. Submitting sets
 * isSubmit; while uploads are pending an overlay shows progress, and each upload completion
 * re-enters submit until the counter reaches zero and the form is posted.
 */
package cc.privarel.travel.view.order.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.adapter.UploadImageAdapter;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.EMDialog;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HtImageToUpload;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;

public class ShowOrderDetailActivity extends BaseActivity {
    public TextView encourage;
    public TextView submit_tv;
    public RatingBar comment_rb;
    public TextView comment_rb_text;
    public LinearLayout comment_view; //外层view
    public EditText comment_edit_text;//输入框
    public RecyclerView uploadRecycler;//回调图片列表
    /**
     * Reset to an empty list before each picker launch, then replaced by the list of paths the
     * picker returns.
     */
    private ArrayList<String> dataPath;//图片返回的集合
    /**
     * Accumulates every path returned across all picks.
     */
    private ArrayList<String> mSelectPath;
    public CheckBox anonymous;
    public HTOrder order;
    public ScrollView comment_scroll_view;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 2;
    public View totalBlock;
    public LinearLayout chooseImage;
    public TextView chooseLocation;
    public TextView takePhoto;
    public TextView canel;
    public UploadImageAdapter adapter;
    /**
     * Shared with the adapter: one HtImageToUpload per chosen photo, plus a trailing empty slot
     * while the list holds fewer than 8 entries.
     */
    public ArrayList<Object> uploadList; //回调图片列表数组
    /**
     * Index of the next slot to fill: photos started, minus photos deleted.
     */
    public int nowImageID; //成功添加几张图片了
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int SELECT_PIC_KITKAT = 1;
    private static final int CAMERA_TAKE = 2;
    public TextView uploading;//上传图片提示框
    public LinearLayout comment_edit_text_ll;
    public TextView input_hint_tv; //输入框下面的提示
    public HTCommentInfo commentInfo;
    /**
     * Rebuilt on each submit click from the entries whose name is set; a name is set when its
     * upload starts and cleared if it fails.
     */
    public List<String> imageList = new ArrayList<>();//已上传图片的文件名集合
    /**
     * Set by the first rating and never cleared; once set, leaving the screen asks for
     * confirmation.
     */
    public boolean selectStar = false; //控制第一次选择星级之后的动画
    public int starNumber = 0; //星级
    /**
     * Incremented when an upload starts and decremented in its completion; the form is only posted
     * once this is zero.
     */
    public int uploadNum = 0; //正在上传的图片数量
    public String savePath;
    /**
     * While true, every upload completion calls submit again.
     */
    public boolean isSubmit = false; //等待所有图片上传完毕
    public Map<String,String> starRule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_right_show, R.anim.activity_right_hidden);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order_detail);
        // initView reads product_cover, tour_date and product_name from this, so the extra must be
        // present.
        order = (HTOrder) getIntent().getSerializableExtra("order");
        // Keys "1" to "5" are read by the rating listener to label the chosen star count.
        starRule = (Map<String,String>) DataProvider.getInstance().get("star_rule");
        commentInfo = (HTCommentInfo) DataProvider.getInstance().get("order_comment_info");
        uploadList = new ArrayList();
        HtImageToUpload image = new HtImageToUpload();
        // Seeds slot 0, so the first picked path has an entry to be written into.
        uploadList.add(image);
        mSelectPath = new ArrayList<>();
        initView();
    }

    private void initView(){
        RelativeLayout back = (RelativeLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any star is chosen, back closes at once; afterwards the user must confirm
                // leaving.
                if (!selectStar){
                    finish();
                }else{
                    showCancelDialog();
                }
            }
        });

        encourage = (TextView)findViewById(R.id.encourage);
        submit_tv = (TextView)findViewById(R.id.submit_tv);
        comment_scroll_view = (ScrollView) findViewById(R.id.comment_scroll_view);
        HTImageView show_order_image = (HTImageView)findViewById(R.id.show_order_image);
        if (StringUtil.isNotEmpty(order.product_cover)){
            show_order_image.loadImage(order.product_cover,LocalDisplay.SCREEN_WIDTH_PIXELS,LocalDisplay.designedDP2px(200));
        }
        LinearLayout date_ll = (LinearLayout)findViewById(R.id.date_ll);
        TextView date_tv = (TextView)findViewById(R.id.date_tv);
        if (!StringUtil.isDateEmpty(order.tour_date)){
            date_tv.setText(order.tour_date);
        }else{
            date_ll.setVisibility(View.INVISIBLE);
        }
        TextView product_name_tv = (TextView)findViewById(R.id.product_name_tv);
        product_name_tv.setText(order.product_name);
        comment_rb_text = (TextView)findViewById(R.id.comment_rb_text);
        comment_rb_text.setText("");
        comment_rb = (RatingBar)findViewById(R.id.comment_rb);
        comment_view = (LinearLayout)findViewById(R.id.comment_view);
        comment_view.setVisibility(View.GONE);
        comment_edit_text_ll = (LinearLayout)findViewById(R.id.comment_edit_text_ll);
        input_hint_tv = (TextView)findViewById(R.id.input_hint_tv);
        input_hint_tv.setVisibility(View.GONE);
        comment_edit_text = (EditText)findViewById(R.id.comment_edit_text);
        uploadRecycler = (RecyclerView)findViewById(R.id.upload_recycler);
        // Four columns, so entries wrap to a second row from the fifth one; changeRH sizes the
        // list to match.
        uploadRecycler.setLayoutManager(new GridLayoutManager(this, 4, LinearLayoutManager.VERTICAL, false));
        adapter = new UploadImageAdapter(ShowOrderDetailActivity.this, uploadList, ShowOrderDetailActivity.this);
        uploadRecycler.setAdapter(adapter);
        anonymous = (CheckBox)findViewById(R.id.anonymous_check_box);
        // Checked by default, so is_anonymous is sent as "1" unless the user unchecks it.
        anonymous.setChecked(true);
        totalBlock = findViewById(R.id.total_block);
        chooseImage = (LinearLayout) findViewById(R.id.choose_img);
        chooseLocation = (TextView) findViewById(R.id.choose_location);
        takePhoto = (TextView) findViewById(R.id.take_photo);
        canel = (TextView) findViewById(R.id.cancel);
        totalBlock.setVisibility(View.GONE);
        chooseImage.setVisibility(View.GONE);
        canel.setVisibility(View.GONE);
        uploading = (TextView) findViewById(R.id.uploading);
        // Sizes the hidden comment area now, so the fade-in after the first rating needs no
        // relayout.
        changeBottomH();
        uploading.setVisibility(View.GONE);
        hiddenChoose();
        onClick();
    }


    /**
     * Fills the screen below the title bar, e.g. a 1920 px screen with a 165 px bar gives 1755 px.
     */
    void changeBottomH(){
        //评论区域的高度是屏幕高度-标题栏高度
        int screenHeight = LocalDisplay.SCREEN_HEIGHT_PIXELS;
        int titleHeight = LocalDisplay.designedDP2px(55);
        int commentViewHeight = screenHeight - titleHeight;
        comment_view.getLayoutParams().height = commentViewHeight;
    }

    private void onClick(){
        comment_rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Truncates the rating, e.g. 3.5 becomes 3.
                starNumber = (int)rating;
                // Only the first rating reveals the comment area, with a one-second fade from
                // alpha 0, and then scrolls it into view.
                if (!selectStar){
                    selectStar = true;
                    comment_view.setVisibility(View.VISIBLE);
                    comment_view.setAlpha(0);
                    ObjectAnimator.ofFloat(comment_view,"alpha",1).setDuration(1000).start();

                    // Posted with a short delay so the scroll runs after the newly visible view
                    // has been laid out.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            comment_scroll_view.smoothScrollTo(0, LocalDisplay.dp2px(200));
                        }
                    },5);
                    //因为至少要选择一个星级选项，所以这里属于选择星级之后再次变色。
                    submit_tv.setTextColor(Color.argb(255, 0xff, 0xff, 0xff));
                }
                // A value outside 1 to 5 matches no case and leaves the label text as it was.
                switch ((int) rating){
                    case 1:
                        comment_rb_text.setText(starRule.get("1"));
                        break;
                    case 2:
                        comment_rb_text.setText(starRule.get("2"));
                        break;
                    case 3:
                        comment_rb_text.setText(starRule.get("3"));
                        break;
                    case 4:
                        comment_rb_text.setText(starRule.get("4"));
                        break;
                    case 5:
                        comment_rb_text.setText(starRule.get("5"));
                        break;

                }
            }
        });
        submit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stars chosen, the click does nothing.
                if (starNumber != 0) {
                    hideSoftKeyboard();
                    // Counts the trimmed text, so "  abcd  " counts as 4 and is refused.
                    if (comment_edit_text.getText().toString().trim().length() < 10) {
                        Toast.makeText(ShowOrderDetailActivity.this, "您至少要输入10个字", Toast.LENGTH_SHORT).show();
                    } else {
                        // Rebuilt on every click, so failed uploads (name null) drop out, while
                        // uploads still in progress count because their name is set when they
                        // start.
                        imageList.clear();
                        for (Object obj : uploadList) {
                            if (obj instanceof HtImageToUpload) {
                                HtImageToUpload newImage = (HtImageToUpload) obj;
                                if (newImage.name != null) {
                                    imageList.add(newImage.name);
                                }
                            }
                        }
                        // Without any photo, a dialog offers to pick photos or to submit anyway.
                        if (imageList.size() > 0) {
                            submit();
                        } else {
                            showUploadImageDialog();
                        }
                    }
                }
            }
        });
        //点击输入框之后显示提示文字，同时把输入框顶上来
        comment_edit_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_hint_tv.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToCommentArea();
                    }
                },10);

            }
        });
        // touch_flag counts every touch event (down, move, up) for the life of this listener and
        // is never reset. The hint and scroll therefore fire only on the second event ever.
        comment_edit_text.setOnTouchListener(new View.OnTouchListener() {
            int touch_flag = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touch_flag++;
                if (touch_flag == 2) {
                    input_hint_tv.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            comment_scroll_view.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 10);
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;

            }

        });

        comment_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: 4 trimmed characters shows 6 still needed; 120 shows 380 left of 500.
                // The 500 limit appears only in this hint and is not enforced here.
                if (editable.toString().trim().length() < 10) {
                    input_hint_tv.setText(String.format("加油，还差%1$d个字", 10 - editable.toString().trim().length()));
                    input_hint_tv.setTextColor(getResources().getColor(R.color.ht_light_gray));
                } else if (editable.toString().trim().length() >= 10) {
                    input_hint_tv.setText(String.format("感谢哦，还可以输入%1$d个字", 500 - editable.toString().trim().length()));
                    input_hint_tv.setTextColor(getResources().getColor(R.color.ht_green));
                }

            }
        });
    }

    void scrollToCommentArea(){

        // 9999 is past any content height; ScrollView clamps the target, so this scrolls to the
        // bottom.
        comment_scroll_view.smoothScrollTo(0,9999);
    }

    /**
     * 回调图片选择方法
     * @param chooseNumber 已经选择了几张
     */
    public void showMultiChoose(int chooseNumber) {
        // A fresh empty list is passed as the default selection, so the picker opens with nothing
        // preselected.
        dataPath = new ArrayList<>();//重新初始化一个ArrayList对象
        Intent intent = new Intent(ShowOrderDetailActivity.this, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        // The picker limit is the remainder of 8, e.g. 3 already chosen allows 5 more.
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 8-chooseNumber);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        // 默认选择
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, dataPath);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    public void hiddenChoose() {
        totalBlock.setVisibility(View.GONE);
        chooseImage.setVisibility(View.GONE);
        canel.setVisibility(View.GONE);
    }


    private void submit(){
        // Until a refused or failed post clears it, every upload completion calls submit() again,
        // turning the submit into a wait-then-send.
        isSubmit = true; //将提交按钮重定义，如果有图片没有上传完，就换成了等待状态
        if (uploadNum > 0) {
            uploading.setVisibility(View.VISIBLE);
            totalBlock.setVisibility(View.VISIBLE);
            // The first number is the count still uploading, not the count done; e.g. 2 pending of
            // 3 named images shows 2/3.
            uploading.setText(String.format("……上传中（%1$d/%2$d）……", uploadNum, imageList.size()));
            // An empty listener makes the overlay clickable, so it absorbs taps that would
            // otherwise reach the form beneath it.
            totalBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            uploading.setVisibility(View.VISIBLE);
            totalBlock.setVisibility(View.VISIBLE);
            uploading.setText("提交中，请稍等");
            totalBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Reached only when uploadNum is 0, so every name in image_list belongs to a finished
            // upload.
            HashMap<String,String> params = new HashMap<>();
            params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            params.put("order_id",order.order_id);
            params.put("product_id",order.product_id);
            params.put("sn", StringUtil.getDeviceID());
            params.put("privarel_service_level",starNumber+"");
            params.put("content",comment_edit_text.getText().toString());
            // Sent as a JSON array of upload keys, e.g. ["<16 hex chars>.jpg"], or [] when no
            // photo was uploaded.
            params.put("image_list",JSON.toJSONString(imageList));
            params.put("is_anonymous",anonymous.isChecked()?"1":"0");
            //发送评论
            VolleyRequestManager.getInstance().postForm(URLProvider.addComment, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Only code 200 closes the screen; any other reply, like a network error below,
                    // takes the overlay down so the form can be edited and sent again.
                    if (response.optInt("code") == 200){
                        Toast.makeText(HiApplication.privarel,response.optString("msg"),Toast.LENGTH_SHORT).show();
                        // Removes this order from the cached list of orders awaiting comment and
                        // stores it back, so other readers of DataProvider see it as done.
                        commentInfo.need_comment_list.remove(order.order_id);
                        DataProvider.getInstance().put("order_comment_info",commentInfo);
                        Intent intent = new Intent();
                        // Tells the launching screen that its order list has changed and should be
                        // refreshed.
                        intent.putExtra("order_list_change",true);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        uploading.setVisibility(View.GONE);
                        totalBlock.setVisibility(View.GONE);
                        isSubmit = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    uploading.setVisibility(View.GONE);
                    totalBlock.setVisibility(View.GONE);
                    isSubmit = false;
                }
            });
        }
    }

    /**
     * position must index an HtImageToUpload in uploadList, because the entry is cast without a
     * check.
     */
    void uploadPic(final String data, final int position) {
        uploadNum++;
        String str = AccountManager.getInstance().currentAccount.getUserId() + data+ System.currentTimeMillis();
        // Hashing the user id, path and current time gives a distinct key, so the same file picked
        // twice gets two keys; only the first 16 characters of the hash are kept.
        final String key = StringUtil.encryptToSHA(str).substring(0, 16)+".jpg";
        final HtImageToUpload item = (HtImageToUpload) uploadList.get(position);
        item.isUpload = true;
        UploadManager uploadManager = new UploadManager();
        // The name is set before the upload finishes, so a submit during the upload includes it
        // and then waits on uploadNum.
        item.name = key;
        uploadManager.put(data, key, DataProvider.getInstance().qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                item.isUpload = false;
                // A failed upload clears its name, so the post and later submit clicks leave it
                // out.
                if (info == null || !info.isOK()) {
                    imageList.remove(item.name);
                    item.name = null;
                }
                // Looked up by identity because deletions may have shifted or removed the entry
                // since the upload began; -1 skips the refresh.
                int index = uploadList.indexOf(item);
                if (index >= 0) {
                    adapter.notifyItemChanged(index);
                }
                // Decremented before re-submitting, so the last completion sees 0 and posts the
                // form.
                uploadNum--;
                //如果提交过，则继续执行提交
                if (isSubmit){
                    submit();
                }
            }
        }, new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        // Qiniu reports a fraction from 0 to 1; e.g. 0.456 is stored as 45.
                        item.progress = (int) (100 * percent);
                        int index = uploadList.indexOf(item);
                        if (index >= 0) {
                            adapter.notifyItemChanged(index);
                        }
                    }
                }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Uploads are never cancelled, even if the screen closes.
                return false;
            }
        }));
    }

       /**
        * Only the first back event (repeat count 0) is intercepted, and only after a star has been
        * chosen; every other key, and back before rating, goes to the default handling.
        */
       @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            if (selectStar) {
                returnValue = true;
                showCancelDialog();
            }
        }
        if (!returnValue) {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * The positive button keeps the user editing; the negative one closes the screen without
     * posting.
     */
    private void showCancelDialog(){
        final EMDialog smallHeadDialog = new EMDialog(this);
        smallHeadDialog.setTitle("是否取消发布？");
        smallHeadDialog.setPositiveText("继续编辑");
        smallHeadDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smallHeadDialog.dismiss();
            }
        });
        smallHeadDialog.setNegativeText("取消发布");
        smallHeadDialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smallHeadDialog.dismiss();
                finish();
            }
        });
        smallHeadDialog.show();
    }


    //弹出框，询问用户是否要马上上传图片
    private void showUploadImageDialog(){
        // Reached only when no entry has an upload name, so the picker is opened with 0 already
        // chosen.
        final EMDialog cropDialog = new EMDialog(this);
        cropDialog.setTitle("上传照片，有机会再获得1张高额优惠券");
        cropDialog.setPositiveText("马上传图");
        cropDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropDialog.dismiss();
                showMultiChoose(0);
            }
        });
        cropDialog.setNegativeText("继续提交");
        cropDialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropDialog.dismiss();
                // Posts the review with an empty image list.
                submit();
            }
        });
        cropDialog.show();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so the keyboard is left as it is.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }

    //这里根据回调图片的多少来改变控件的高度。
    void changeRH() {
        // Up to 4 entries fit one grid row; e.g. 4 photos plus the empty slot make 5, which needs
        // the two-row height.
        if (uploadList.size() < 5) {
            uploadRecycler.getLayoutParams().height = LocalDisplay.designedDP2px(75);
        } else {
            uploadRecycler.getLayoutParams().height = LocalDisplay.designedDP2px(140);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Expects "delete" and "position" extras and reads them from data without a null check.
        if (requestCode == 400) {
            boolean hasDelete = data.getBooleanExtra("delete", false);
            int position = data.getIntExtra("position", -1);

            if (hasDelete && position > -1) {
                // Drops the entry and the slot count together so nowImageID keeps pointing at the
                // next free slot.
                uploadList.remove(position);
                nowImageID--;
                adapter.notifyDataSetChanged();
            }

            //如果删除了一张照片，再看一下，需不需要加回加图片按钮
            if (hasDelete && nowImageID == 7) {
                HtImageToUpload newImage = new HtImageToUpload();
                uploadList.add(newImage);
                adapter.mList = uploadList;
                adapter.notifyDataSetChanged();
            }
            changeRH();

        } else if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Each returned path is written into slot nowImageID and uploaded, and the slot
                // index advances. Any exception, such as a slot past the end, is printed and the
                // loop goes on.
                dataPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                mSelectPath.addAll(dataPath);
                for (String s:dataPath){
                    try {
                        if (uploadList.get(nowImageID)!=null){
                            ((HtImageToUpload)uploadList.get(nowImageID)).path = s;
                        }
                        if (s!=null && s.length()>0){
                            uploadPic(s,nowImageID);
                            nowImageID++;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    // Appends a new empty slot after each path while below 8 entries. Example:
                    // from [empty], picking 3 fills slots 0, 1 and 2 and ends with 3 photos plus
                    // one empty slot.
                    if (uploadList.size() < 8) {
                        HtImageToUpload newImage = new HtImageToUpload();
                        uploadList.add(newImage);
                        adapter.mList = uploadList;
                    }
                    adapter.notifyDataSetChanged();
                    changeRH();
                    changeBottomH();
                }
            }
        }
        // Passed on for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every close of this screen (back, confirm dialog, successful post), so
        // each exit plays the leftward animation.
        overridePendingTransition(R.anim.activity_left_show, R.anim.activity_left_hidden);
    }
}
