/*
 * A two-button dialog in the HtDialog style, whose title and button TextViews come from a custom
 * layout that every constructor inflates. The title setters write to that TextView rather than to
 * the window title. Button listeners are wrapped through ViewHelper before they are attached.
 */
package cc.privarel.travel.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.util.ViewHelper;

public class EMDialog extends Dialog {

    private TextView titleTv;
    private TextView positiveTv;
    private TextView negativeTv;


    public EMDialog(Context context) {
        super(context, R.style.HtDialog);
        setCustomView();
    }

    /**
     * 设置自定义 content_view
     */
    public void setCustomView() {
        // Inflates without a parent and hands the view to setContentView; calling this again
        // replaces the content and rebinds all three fields to the new views.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.em_dialog, null);
        titleTv = (TextView) customView.findViewById(R.id.title);
        positiveTv = (TextView) customView.findViewById(R.id.positiveButton);
        negativeTv = (TextView) customView.findViewById(R.id.negativeButton);

        super.setContentView(customView);
    }


    public EMDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.HtDialog);
        // Cancel settings are applied before the content view is built, and setCustomView leaves
        // them as they are.
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        setCustomView();
    }


    public EMDialog(Context context, int theme) {
        super(context, R.style.HtDialog);
        setCustomView();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the layout's title TextView, so it only works once setCustomView has bound it,
        // which every constructor does before returning.
        titleTv.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }


    /**
     * The text setters dismiss the dialog, so call them before show() or the dialog closes
     * right after being configured. The listener setters dismiss it when the button is clicked.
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
