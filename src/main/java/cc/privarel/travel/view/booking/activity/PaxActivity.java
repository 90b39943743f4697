/*
 * Builds an editable form for one passenger of a booked product and writes the result back into
 * that product's shared data. onCreate reads the product id and passenger index from the intent,
 * builds the working passenger from the holder's entry, and adds one edit fragment per field meta.
 * Save first validates every fragment. If all pass, it merges non-empty values into the working
 * passenger, assigns its data map back to the holder entry and finishes with RESULT_OK; otherwise
 * it marks bad fields and shows an error dialog. Picking a recent passenger fills the working
 * passenger from stored data and refreshes every fragment.
 */
package cc.privarel.travel.view.booking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HtInfoDialog;
import cc.privarel.travel.models.HTPassenger;
import cc.privarel.travel.models.HTPaxMeta;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.PreferencesHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.booking.fragment.PaxDateFieldEditFragment;
import cc.privarel.travel.view.booking.fragment.PaxEnumFieldEditFragment;
import cc.privarel.travel.view.booking.fragment.PaxFieldEditFragment;
import cc.privarel.travel.view.booking.fragment.PaxTextFieldEditFragment;
import cc.privarel.travel.view.booking.fragment.PaxTimeFieldEditFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//乘客信息填写
public class PaxActivity extends BaseActivity {
	/**
	 * Holder fetched from DataProvider by product id; updatePaxData writes the edited passenger's
	 * data map back into its paxInfoList.
	 */
	private HTProductDataHolder productDataHolder;

	private TextView booking_title_title;
	private TextView save_btn;
	/**
	 * Result of the last checkPassengers run; it is only meaningful right after that call.
	 */
	private boolean checkflag;

	/**
	 * Working passenger built from paxInfoList entry paxIndex; the entry only gets its data map on
	 * a successful save.
	 */
	private HTPassenger pax;
	/**
	 * Fragments in paxMetaList order, skipping metas that yield none; validation, saving, border
	 * marking and refresh all loop over this list.
	 */
	private List<PaxFieldEditFragment> editFragmentList;

	/**
	 * Defaults to 0 when the intent has no passenger_idx.
	 */
	private int paxIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_activity_pax);
		Intent extras = getIntent();
		String productId = extras.getStringExtra("product_id");
		paxIndex = extras.getIntExtra("passenger_idx", 0);

		productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
		editFragmentList = new ArrayList<PaxFieldEditFragment>();

		pax = new HTPassenger(productDataHolder.paxInfoList.get(paxIndex));

		save_btn = (TextView) findViewById(R.id.head_save);
		save_btn.setText("保存");
		ViewHelper.changeTitle("出行人信息", this);

		// checkPassengers must run before checkflag is read, or the flag from an earlier click
		// would decide the outcome.
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkPassengers();
				if (checkflag) {
					setResult(RESULT_OK);
					updatePaxData();
					finish();
					overridePendingTransition(R.anim.activity_left_show,
							R.anim.activity_left_hidden);
				} else {
					hideSoftKeyboard(PaxActivity.this);
					setPromtborder();
					notifyErrorDialog();
				}
			}
		});
		initView();
	}

	private void initView() {
		findViewById(R.id.recent_pax).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRecent();
			}
		});
		// The recent-passenger button is shown only when at least one passenger is stored locally.
		findViewById(R.id.recent_pax).setVisibility(PreferencesHelper.recentPassengersDataMap().size()>0?View.VISIBLE:View.GONE);
		generateEditFragments();
	}

	private void selectRecent() {
		Intent paxIntent = new Intent(this, OptionSelectionActivity.class);
		paxIntent.putExtra("header_title", "选择常用出行人");
		startActivityForResult(paxIntent, DataProvider.FLAG_RECENT_PASSENGER);
	}

	/**
	 * 更新信息保存到本地，同时更新paxdatamap
	 */
	private void updatePaxData() {
		for (PaxFieldEditFragment fieldFrag : editFragmentList) {
			// Empty fields are skipped, so clearing a field keeps whatever value pax already had
			// for it.
			if (!fieldFrag.getValue().isEmpty()) {
				pax.setValueForMeta(fieldFrag.getValue(), fieldFrag.meta);
			}
		}
		// Assigning the map back is what makes the edits visible to other screens reading the same
		// holder.
		productDataHolder.paxInfoList.get(paxIndex).paxDataMap = pax.paxDataMap;
		// Only passengers with a non-empty name go into the recent-passenger store.
		if(StringUtil.isNotEmpty(pax.getName())){
			PreferencesHelper.savePassenger(pax);
		}
	}

	private void generateEditFragments() {
		// All fragments go into one transaction, so they are added in meta order with a single
		// commit.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (HTPaxMeta meta : pax.paxMetaList) {
			PaxFieldEditFragment fieldFrag = generateEditViewByPaxMeta(meta);
			if (fieldFrag != null) {
				editFragmentList.add(fieldFrag);
				transaction.add(R.id.pax_scroll_content_container, fieldFrag);
			}
		}
		transaction.commit();
	}

	private PaxFieldEditFragment generateEditViewByPaxMeta(HTPaxMeta meta) {
		PaxFieldEditFragment editFragment;
		// Age and enum metas both use the enum fragment; age metas first get special option
		// handling.
		if (meta.isAge() || meta.isEnum()) {
			if (meta.isAge()) {
				// For product type "18" the age is read from the filter's child ages. Children
				// follow the adults, so with 2 adults the passenger at index 3 reads childAges
				// entry 1.
				if(productDataHolder.productDetail.type.equals("18")){
					PaxFieldEditFragment enumFragment = new PaxEnumFieldEditFragment();
					enumFragment.meta = meta;
					if(productDataHolder.filtrate.childAges.get(paxIndex-productDataHolder.filtrate.adults)!=null){
						enumFragment.meta = meta;
						enumFragment.setReadOnlyValue(productDataHolder.filtrate.childAges.get(paxIndex-productDataHolder.filtrate.adults).intValue(),DataProvider.GTA_CHILD_AGE);
					}
					// Returned early, so initValue is not set when no age
					// is stored for this child.
					return enumFragment;
				}else {
					// The meta's own option list is replaced in place with the ticket type's age
					// ranges.
					meta.getOptionList().clear();
					meta.getOptionList().addAll(pax.ticketType.getAgeRangeOptionList());
				}
			}
			editFragment = new PaxEnumFieldEditFragment();
			((PaxEnumFieldEditFragment) editFragment).productId = getIntent().getStringExtra("product_id");
		} else if (meta.isDate()) {
			editFragment = new PaxDateFieldEditFragment();
		} else if(meta.isTime()){
			editFragment = new PaxTimeFieldEditFragment();
		}else {
			editFragment = new PaxTextFieldEditFragment();
		}
		editFragment.meta = meta;
		// Each non-type-18 fragment starts from the value pax already stores for the meta's
		// storage field.
		editFragment.initValue = pax.getFieldValue(meta.storage_field);
		return editFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DataProvider.FLAG_RECENT_PASSENGER:
				// The selected option is the passenger name, which is the key into the stored
				// recent-passenger map.
				String paxName = data.getStringExtra("selected_option");
				Map<String, String> paxData = (Map<String, String>) PreferencesHelper.recentPassengersDataMap().get(paxName);
				pax.fillDataFromPassenger(paxData);
				// updateView pushes the newly filled values into the fragments, which do not read
				// pax by themselves.
				updateView();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back cancels, so the holder's passenger entry keeps its previous data map.
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.activity_left_show, R.anim.activity_left_hidden);
		}
		return super.onKeyDown(keyCode, event);
	}
	private void updateView() {
		// Visibility is rechecked because the stored recent-passenger map may have changed.
		findViewById(R.id.recent_pax).setVisibility(PreferencesHelper.recentPassengersDataMap().size()>0?View.VISIBLE:View.GONE);
		for (PaxFieldEditFragment fieldFrag : editFragmentList) {
			fieldFrag.setValue(pax.getFieldValue(fieldFrag.meta.storage_field));
		}
	}

	/**
	 * 遍历所有的行，检查信息的合法性
	 */
	public void checkPassengers() {
		// The flag starts true and any failing field clears it. There is no early exit, so every
		// fragment is checked, and with no fragments the form counts as valid.
		checkflag = true;
		for (PaxFieldEditFragment fieldFrag : editFragmentList) {
			if (!fieldFrag.isRightData()) {
				checkflag = false;
			}
		}
	}

	/**
	 * 将所有填写不合法的地方标红，其余恢复正常边框
	 */
	public void setPromtborder() {
		for (PaxFieldEditFragment fieldFrag : editFragmentList) {
			// isRightData is asked again here rather than reusing checkflag, because each field
			// needs its own verdict.
			if (!fieldFrag.isRightData()) {
				fieldFrag.setPromtborder();
			} else {
				fieldFrag.setRightborder();
			}
		}
	}

	/**
	 * 对输入框自动获取焦点
	 */
	public void setFocus() {
		for (PaxFieldEditFragment fieldFrag : editFragmentList) {
			// Only the first invalid text field in list order gets focus; invalid enum, date or
			// time fields are left unfocused.
			if (!fieldFrag.isRightData() && fieldFrag instanceof PaxTextFieldEditFragment) {
				fieldFrag.setFocus();
				break;
			}
		}
	}

	public void notifyErrorDialog() {
		final HtInfoDialog dialog = new HtInfoDialog(PaxActivity.this);
		dialog.setMessage("内容输入不正确，请检查标红的内容！");
		dialog.setTitle("提示");
		dialog.setImg(R.mipmap.dialog_error);
		dialog.setPositiveText("确定");
		dialog.setOnPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Focus must move before showSoftKeyboard runs, since that method returns early
				// when no view is focused.
				setFocus();
				showSoftKeyboard(PaxActivity.this);
			}
		});
		dialog.show();
	}

	/**
	 * 隐藏键盘
	 */
	private void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// getCurrentFocus() returns null when no view has focus; nothing is hidden then.
		View focusedView = activity.getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	/**
	 * 显示键盘
	 */
	private void showSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// setFocus moves focus to text fields only, so no view may hold focus here either.
		if (activity.getCurrentFocus() == null) {
			return;
		}
		inputMethodManager.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(),
				0);
		// SHOW_FORCED keeps the keyboard up even though the user did not tap a field.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
