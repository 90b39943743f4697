package cc.privarel.travel.view.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;

import in.srain.cube.util.LocalDisplay;

import org.json.JSONObject;

/**
 * Home-tab panel that shows the assistant's avatar, intro and name, and opens the IM robot chat
 * when the button is tapped.
 */
public class RSBlurFragment extends BaseFragment {

	private HTImageView secretaryHead;
	public TextView intro;
	public HtSecretary secretary;
	public RelativeLayout loading;
	public TextView btnTv;
	public HomeActivity activity;
	public boolean isFirstChat;
	public TextView name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a typed reference because init() writes the conversation and hides
		// service_reply_iv on it; this cast throws if the fragment is attached to any other
		// activity.
		activity = (HomeActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		secretaryHead = (HTImageView) view.findViewById(R.id.secretary_head);
		intro = (TextView) view.findViewById(R.id.intro);
		loading = (RelativeLayout) view.findViewById(R.id.float_loading);
		btnTv = (TextView) view.findViewById(R.id.btn_tv);
		name = (TextView) view.findViewById(R.id.secretary_name);
		

		btnTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				umengEvent.put("from_tab", "");
				UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);

				// for mixpanel
				MixpanelHelper.getInstance(HiApplication.privarel).track(
						UmengEvent.IM, "from_tab", "");

				Intent intent = new Intent(getActivity(), IMRobotActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		// Runs after every view field is assigned, because a cached secretary calls init() at once
		// and that reads all of them.
		getSecretary();

		return view;
	}

	private void applyBlur() {}


	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	void getSecretary() {
		// The secretary is cached in DataProvider under "secretary", so only the first fragment
		// instance pays for the network request.
		if (DataProvider.getInstance().get("secretary") != null) {
			secretary = (HtSecretary) DataProvider.getInstance().get(
					"secretary");
			this.init();
		} else {
			loading.setVisibility(View.VISIBLE);
			VolleyRequestManager.getInstance().get(true,
					URLProvider.EMFirstChat,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Throws if the response has no "data" key, since opt returns null and
							// toString is then called on it.
							secretary = JSON.parseObject(response.opt("data")
									.toString(), HtSecretary.class);
							DataProvider.getInstance().put("secretary",
									secretary);
							loading.setVisibility(View.GONE);
							init();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
		}
	}

	/**
	 * Called from both onResume and the load callback, so it must tolerate running before data
	 * arrives and running repeatedly.
	 */
	void init() {
		// the secretary may still be loading when the fragment resumes
		if (secretary == null) {
			return;
		}
		secretaryHead.loadImage(secretary.service_intro.avatar,
				LocalDisplay.designedDP2px(50), LocalDisplay.designedDP2px(50));
		// The brief arrives with literal backslash-n pairs; these are turned into real line
		// breaks.
		intro.setText(secretary.service_intro.brief.replace("\\n", "\n"));
		name.setText("悦行小助手：" + secretary.service_block.name);
		// A missing preference counts as a first chat, so new installs see the first-tap text.
		isFirstChat = getActivity().getSharedPreferences("isFirstChat",
				Context.MODE_PRIVATE).getBoolean("isFirstChat", true);
		if (isFirstChat) {
			btnTv.setText(R.string.first_in_tap);
		} else {
			// When not logged in, the button keeps whatever text and background it had before.
			if (MessageHelper.getInstance().isLogin) {
				activity.conversation = EMChatManager.getInstance()
						.getConversation(DataProvider.getInstance().getKefu());
				if (activity.conversation != null
						&& activity.conversation.getUnreadMsgCount() > 0) {
					btnTv.setBackgroundResource(R.drawable.chat_fragment_border_line_new_message);
					btnTv.setText("点击查看"
							+ activity.conversation.getUnreadMsgCount() + "条新消息");
					activity.service_reply_iv.setVisibility(View.GONE);
					// Returns early so the default text and border below do not overwrite the
					// unread-count state.
					return;
				}
				btnTv.setText(R.string.first_in_tap);
				btnTv.setBackgroundResource(R.drawable.chat_btn_border_line);
			}
		}
	}
}
