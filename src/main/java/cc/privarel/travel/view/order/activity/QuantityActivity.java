/*
 * Shows a read-only list of an order's passengers and the details recorded for each. onCreate
 * loads the order from DataProvider under the key "order" + orderId and copies its passengers, pax
 * rule and pax metas into fields. It then calls initPassengers, which relies on those fields
 * already being set. For each passenger, a list of field ids picks entries from the pax metas.
 * Each meta's storage_field names the key read from the passenger map, or from the passenger's
 * JSON merged_fields when the meta's storage_merge is "1".
 */
package cc.privarel.travel.view.order.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTPaxMeta;
import cc.privarel.travel.models.HTPaxRule;
import cc.privarel.travel.models.HTProductVoucherRule;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.order.fragment.OrderDetailTitleFragment;

import com.alibaba.fastjson.JSON;
import com.google.gson.internal.LinkedTreeMap;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuantityActivity extends BaseActivity {

	private List<Map<String, String>> passengers;
	private HTProductVoucherRule voucherRule;
	private HTPaxRule paxRule;
	private LinkedTreeMap<String, HTPaxMeta> paxMetas;
	private HTOrder order;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity_quantity);

		// With orderId "42" the lookup key is "order42", and the stored object must be an HTOrder
		// for the cast below.
		String orderId = getIntent().getStringExtra("orderId");

		order = (HTOrder) DataProvider.getInstance().get("order"
				+ orderId);
		passengers = order.passenger;
		voucherRule = order.voucher_rule;
		paxMetas = order.pax_meta;
		paxRule = order.pax_rule;

		// 更改标题
		OrderDetailTitleFragment fragment = (OrderDetailTitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_fragment);
		fragment.updateTitle("出行人信息");
		// Hides the title fragment's action button on this screen.
		fragment.btnAction.setVisibility(View.GONE);

		initPassengers();
	}

	private void initPassengers() {
		LinearLayout passengersContainer = getLinearLayout(R.id.passengers_container);

		// Numbering starts at 1; it labels each block and marks the first passenger for the
		// lead-field rule below.
		int index = 1;
		for (Map<String, String> passengerDetail : passengers) {

			LinearLayout passengerTitle = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.order_voucher_passenger_title, null);
			ViewHelper.setTextOfTextView(passengerTitle, R.id.passenger_title,
					"Passenger " + index);
			passengersContainer.addView(passengerTitle);

			// Starts as an empty map, so merged lookups return null when the passenger has no
			// usable merged_fields string.
			HashMap<String, String> merged_fields = new HashMap<>();
			String str_merged_fields = passengerDetail.get("merged_fields");
			// JSON is parsed only when the string is non-empty and longer than 7 characters;
			// anything shorter keeps the empty map.
			if (StringUtil.isNotEmpty(str_merged_fields)
					&& str_merged_fields.length() > 7) {
				merged_fields = JSON.parseObject(str_merged_fields,
						HashMap.class);
			}

			ArrayList<String> field_ids;
			// The first passenger takes lead_ids when the rule needs the lead only or the lead
			// plus others; every other passenger, and the first when neither holds, takes the ids
			// mapped to its ticket_id.
			if (index == 1
					&& (paxRule.isNeedLeadOnly() || paxRule.isNeedLeadOthers())) {
				field_ids = paxRule.lead_ids;
			} else {
				field_ids = paxRule.id_map.get(passengerDetail.get("ticket_id"));
			}

			// When ids "1" and "2" are both present, an extra combined row shows the two values as
			// "value2 / value1"; the loop below still adds their separate rows.
			if (field_ids.contains("1") && field_ids.contains("2")) {// 中文名和拼音
				HTPaxMeta pax_meta = paxMetas.get("1");
				String name = passengerDetail.get(pax_meta.storage_field);
				HTPaxMeta pax_meta1 = paxMetas.get("2");
				String pinyin = passengerDetail.get(pax_meta1.storage_field);
				LinearLayout passengerInfoContainer = getPassengerInfoItem(
						"Name / 姓名", pinyin + " / " + name);
				passengersContainer.addView(passengerInfoContainer);

			}

			// Rows appear in the order of field_ids.
			for (String field_id : field_ids) {
				HTPaxMeta pax_meta = paxMetas.get(field_id);
				String fieldValue = passengerDetail.get(pax_meta.storage_field);
				// A merged field is read from merged_fields under the same storage_field key,
				// replacing the plain value.
				if (pax_meta.storage_merge.equals("1")) {
					fieldValue = merged_fields.get(pax_meta.storage_field);
				}

				if (pax_meta.storage_field.equals("gender")) {
					// Any gender value other than "1", including an empty or null one, is shown as
					// female.
					if ("1".equals(fieldValue)) {
						fieldValue = "男";
					} else {
						fieldValue = "女";
					}
				}

				// Each row title is en_label + " / " + label.
				LinearLayout passengerInfoContainer = getPassengerInfoItem(
						pax_meta.en_label + " / " + pax_meta.label, fieldValue);

				passengersContainer.addView(passengerInfoContainer);
			}

			// 添加分割线
			ImageView imgv = ViewHelper.getNewImageView(this,
					LocalDisplay.SCREEN_WIDTH_PIXELS, 1);
			imgv.setBackgroundColor(getResources().getColor(
					R.color.hi_order_detail_separator_line_color));
			imgv.setPadding(0, LocalDisplay.dp2px(16f), 0, 0);
			passengersContainer.addView(imgv);

			index++;
		}
	}

	/**
	 * Inflates a new row with no parent and sets its title and value texts; the caller adds it to
	 * the container.
	 */
	private LinearLayout getPassengerInfoItem(String fieldTitle,
			String fieldValue) {
		LinearLayout passengerInfoContainer = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.order_voucher_passenger_info_view, null);

		ViewHelper.setTextOfTextView(passengerInfoContainer, R.id.field_title,
				fieldTitle);
		ViewHelper.setTextOfTextView(passengerInfoContainer, R.id.field_value,
				fieldValue);

		return passengerInfoContainer;
	}
}
