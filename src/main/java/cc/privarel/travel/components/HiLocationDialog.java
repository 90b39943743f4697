/*
 * A two-button dialog with two title lines and an image, built from a custom layout that every
 * constructor inflates. Setters write straight to the bound views, and button listeners are
 * wrapped through ViewHelper before they are attached.
 */
package cc.privarel.travel.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.util.ViewHelper;

public class HiLocationDialog extends Dialog {

    private TextView titleTv,titleTv2;
    private TextView positiveTv;
    private TextView negativeTv;
    private ImageView img;


    public HiLocationDialog(Context context) {
        super(context, R.style.HtDialog);
        setCustomView();
    }

    /**
     * 设置自定义 content_view
     */
    public void setCustomView() {
        // Inflates without a parent and binds all five views before installing the layout; calling
        // it again replaces the content and rebinds every field.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.ht_location_dialog, null);
        titleTv = (TextView) customView.findViewById(R.id.title);
        titleTv2 = (TextView) customView.findViewById(R.id.title2);
        positiveTv = (TextView) customView.findViewById(R.id.positiveButton);
        negativeTv = (TextView) customView.findViewById(R.id.negativeButton);
        img = (ImageView) customView.findViewById(R.id.img);

        super.setContentView(customView);
    }


    public HiLocationDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.HtDialog);
        // Cancel settings are applied before the content view is built, and setCustomView leaves
        // them as they are.
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        setCustomView();
    }


    public HiLocationDialog(Context context, int theme) {
        super(context, R.style.HtDialog);
        setCustomView();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleTv.setText(title);
    }

    public void setTitle2(CharSequence title) {
        // The second title line is independent of setTitle, so the two lines can hold different
        // text.
        titleTv2.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string resource and goes through setTitle(CharSequence), so both overloads
        // end in the same TextView.
        setTitle(getContext().getString(titleId));
    }

    public void setImg(int id){
        // Takes a drawable resource id and shows it in the image view bound from the layout.
        img.setImageResource(id);
    }

    /**
     * The text setters dismiss the dialog, so configure it before show().
     */
    public void setPositiveText(CharSequence text) {
        positiveTv.setText(text);
        dismiss();
    }

    public void setNegativeText(CharSequence text) {
        negativeTv.setText(text);
        dismiss();
    }


    public void setOnPositiveListener(View.OnClickListener listener) {
        positiveTv.setOnClickListener(ViewHelper.dismissingOnClick(this, listener));
    }

    public void setOnNegativeListener(View.OnClickListener listener) {
        negativeTv.setOnClickListener(ViewHelper.dismissingOnClick(this, listener));
    }
}
