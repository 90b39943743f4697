package cc.privarel.travel.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HTImageView;

import in.srain.cube.util.LocalDisplay;

/**
 * Small view helpers shared by the screens. The changeTitle family fills the shared title bar
 * (layout title_bar: bar R.id.booking_title, back button R.id.back with its icon R.id.back_icon,
 * title R.id.title_word); its back button finishes the activity.
 */
public class ViewHelper {

    /**
     * Light title bar: the title as the layout draws it (dark on white) and the dark back arrow.
     */
    public static void changeTitle(String title, Activity activity) {
        bindTitleBar(title, activity, activity.getWindow().getDecorView());
    }

    /**
     * Coloured title bar: the title in titleColor and the back arrow backIconRes (the white
     * ones) on the app's green.
     */
    public static void changeTitle(String title, Activity activity, int titleColor, int backIconRes) {
        changeTitle(title, activity, titleColor, backIconRes, activity.getWindow().getDecorView());
    }

    /**
     * Title bar with every colour given: bar background bgColor, title titleColor, back arrow
     * backIconRes.
     */
    public static void changeTitle(String title, Activity activity, int backIconRes, int bgColor, int titleColor) {
        View root = activity.getWindow().getDecorView();
        bindTitleBar(title, activity, root);
        root.findViewById(R.id.booking_title).setBackgroundColor(bgColor);
        ((TextView) root.findViewById(R.id.title_word)).setTextColor(titleColor);
        ((ImageView) root.findViewById(R.id.back_icon)).setImageResource(backIconRes);
    }

    /**
     * Coloured title bar inside root (a fragment's view); the back button finishes activity.
     */
    public static void changeTitle(String title, Activity activity, int titleColor, int backIconRes, View root) {
        bindTitleBar(title, activity, root);
        root.findViewById(R.id.booking_title).setBackgroundColor(activity.getResources().getColor(R.color.ht_green));
        ((TextView) root.findViewById(R.id.title_word)).setTextColor(titleColor);
        ((ImageView) root.findViewById(R.id.back_icon)).setImageResource(backIconRes);
    }

    private static void bindTitleBar(String title, final Activity activity, View root) {
        ((TextView) root.findViewById(R.id.title_word)).setText(title);
        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public static TextView getNewTextView(Context context, int textSizeSp, int color, String text) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(color);
        textView.setText(text);
        return textView;
    }

    /**
     * An ImageView of exactly width x height pixels.
     */
    public static ImageView getNewImageView(Context context, int width, int height) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return imageView;
    }

    /**
     * Adds a one-pixel line of the given colour across parent, with margins in dp.
     */
    public static void getNewLineInLy(Context context, int color, int left, int top, int right, int bottom, LinearLayout parent) {
        View line = new View(context);
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(LocalDisplay.dp2px(left), LocalDisplay.dp2px(top), LocalDisplay.dp2px(right), LocalDisplay.dp2px(bottom));
        parent.addView(line, lp);
    }

    public static void setTextOfTextView(View container, int id, String text) {
        getTextView(container, id).setText(text);
    }

    public static ImageView getImageView(View container, int id) {
        return (ImageView) container.findViewById(id);
    }

    public static TextView getTextView(View container, int id) {
        return (TextView) container.findViewById(id);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        View target = focused != null ? focused : activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Enables or disables view and everything inside it.
     */
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public static void setPlaceHolderImage(HTImageView imageView, int resId) {
        imageView.getHierarchy().setPlaceholderImage(resId);
    }

    /**
     * A dialog button's click: calls listener (when there is one), then dismisses the dialog.
     */
    public static View.OnClickListener dismissingOnClick(final Dialog dialog, final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        };
    }
}
