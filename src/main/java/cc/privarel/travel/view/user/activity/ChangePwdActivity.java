/*
 * Lets the signed-in user change their password. The save button first checks the three fields on
 * the device. Only when all checks pass does it post the old and new password with the current
 * account's user id. On a server success it closes the screen; otherwise it shows the server's
 * message.
 */
package cc.privarel.travel.view.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {

	private EditText mOldPwdView;
	private EditText mNewPwdView;
	private EditText mConfirmPwdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_pwd);

		mOldPwdView = (EditText) findViewById(R.id.changepwd_oldpwd);
		mNewPwdView = (EditText) findViewById(R.id.changepwd_newpwd);
		mConfirmPwdView = (EditText) findViewById(R.id.changepwd_confirmpwd);

		View saveView = findViewById(R.id.changepwd_save);
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePwd();
			}
		});

		ViewHelper.changeTitle("修改密码", this);
	}

	/**
	 * Checks run in order and stop at the first failure, so each tap shows an error on one field
	 * only. The new password must be 6 to 20 characters inclusive: 5 fails, 6 and 20 pass, and 21
	 * fails. The confirmation is compared with exact, case-sensitive equals.
	 */
	void savePwd() {
		String oldPwd = mOldPwdView.getText().toString();
		String newPwd = mNewPwdView.getText().toString();
		String confirmPwd = mConfirmPwdView.getText().toString();

		if (oldPwd.length() == 0) {
			mOldPwdView.setError("现有密码不能为空");
		} else if (newPwd.length() < 6 || newPwd.length() > 20) {
			mNewPwdView.setError("新密码必须是6-20位");
		} else if (!newPwd.equals(confirmPwd)) {
			mConfirmPwdView.setError("确认新密码必须跟新密码一致");
		} else {

			// This branch runs only after all checks pass. The user id comes from the current
			// account held by the account manager.
			String sUserID = AccountManager.getInstance().currentAccount.getUserId();

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("customer_id", sUserID);
			parameters.put("old_password", oldPwd);
			parameters.put("password", newPwd);
			// The confirmation is sent along with the other fields, even though it already equals
			// the new password at this point.
			parameters.put("confirm", confirmPwd);

			VolleyRequestManager.getInstance().post(URLProvider.changePasswordURL,
					parameters, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Success is only a "code" whose string form is "200", so a numeric
							// 200 or the string "200" both pass. A response without "code" reads
							// as an empty string and is treated as a failure.
							if (response.optString("code").equals("200")) {
								Toast.makeText(ChangePwdActivity.this, "修改密码成功", Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(ChangePwdActivity.this,
										String.format("修改密码失败:%s", response.optString("msg")),
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}

	}
}
