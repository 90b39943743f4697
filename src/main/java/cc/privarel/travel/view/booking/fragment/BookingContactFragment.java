/*
 * Shows the contact section of a booking form. onCreateView reads the single stored contact from
 * PreferencesHelper, puts it on the shared holder for productId and binds the views. updateView
 * then switches between an empty row (contact_item) and a filled summary (contact_save). Tapping
 * either opens ContactActivity for a result; updateView reads preferences again, so it can be
 * called after that activity returns to refresh the section. validate and setViewSelect let the
 * host check the contact and mark this section.
 */
package cc.privarel.travel.view.booking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTContact;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.PreferencesHelper;
import cc.privarel.travel.view.booking.activity.ContactActivity;

public class BookingContactFragment extends BaseFragment implements View.OnClickListener{
    private View view;

    public String productId;
    private HTProductDataHolder productDataHolder;

    private TextView txtTitle;
    private TextView txtName, contantName, contactInfo;
    private RelativeLayout contactNormal, contactSave;
    private ImageView contact_enter_iv;

    /**
     * Contact last read from preferences; validate checks this object, so its result reflects the
     * last read in onCreateView or updateView.
     */
    public HTContact contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contact = new HTContact();
        contact = PreferencesHelper.getSingleContact();
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Puts the stored contact on the shared holder; the summary in updateView reads its fields
        // from there.
        productDataHolder.contact= contact;

        this.view = inflater.inflate(R.layout.booking_fragment_booking_contact, container, false);

        txtTitle = (TextView)view.findViewById(R.id.contact_title);
        txtName = (TextView)view.findViewById(R.id.contact_name);

        // Both the empty row and the filled summary use this fragment as click listener; onClick
        // does the same thing for either.
        view.findViewById(R.id.contact_item).setOnClickListener(this);

        contactSave = (RelativeLayout)view.findViewById(R.id.contact_save);
        contactSave.setOnClickListener(this);

        contactNormal = (RelativeLayout) view.findViewById(R.id.contact_item);
        contantName = (TextView) view.findViewById(R.id.contact_name_save);
        contactInfo = (TextView) view.findViewById(R.id.contact_phone_mail);
        contact_enter_iv=(ImageView)view.findViewById(R.id.contact_enter);
        updateView();

        txtTitle.setTextColor( getResources().getColor(R.color.black) );

        return this.view;
    }

    /**
     * The contact is valid only when it is non-null and validateData(null) returns true. When
     * valid, the selected mark is cleared and the summary shows the first name and "telephone /
     * email" from the holder's contact. Otherwise only the empty row is shown.
     */
    public void updateView(){
        boolean dataValid=false;
        contact=PreferencesHelper.getSingleContact();
        if (contact!=null){
            dataValid = contact.validateData(null);
        }
        if (dataValid){
            // Clears the mark set by setViewSelect once the contact passes validation.
            view.setSelected(false);
            txtTitle.setTextColor( getResources().getColor(R.color.black) );
            contact=productDataHolder.contact;
            contactNormal.setVisibility(View.GONE);
            contactSave.setVisibility(View.VISIBLE);
            contantName.setText(contact.firstname);
            contactInfo.setText(contact.telephone+" / "+contact.email);
            contact_enter_iv.setImageResource(R.mipmap.booking_enter_black);
        }else {
            contactNormal.setVisibility(View.VISIBLE);
            contactSave.setVisibility(View.GONE);
        }
    }

    /**
     * A null contact fails without writing to sb; otherwise validateData decides, and may append
     * messages to sb.
     */
    public boolean validate(StringBuilder sb) {
        if( contact == null ) return false;
        return contact.validateData(sb);
    }

    @Override
    public void onClick(View v) {
        Intent paxIntent = new Intent(getContext(), ContactActivity.class);
        paxIntent.putExtra("product_id", productId);
        // Started on the activity, so the result with FLAG_CONTACT goes to the activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(paxIntent, DataProvider.FLAG_CONTACT);
        getActivity().overridePendingTransition(R.anim.activity_right_show, R.anim.activity_right_hidden);
    }

    /**
     * Marks the whole section as selected; the next updateView with a valid contact clears it.
     */
    public void setViewSelect() {
        view.setSelected(true);
    }
}
