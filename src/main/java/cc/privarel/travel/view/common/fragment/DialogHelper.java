/*
 * Shows one of two kinds of alert dialog as a DialogFragment: a message with a single button, or a
 * confirmation with OK and Cancel buttons whose choice goes to a DialogActionHandler. showMessage
 * and showConfirmation fill the public fields and then show the fragment. onCreateDialog builds
 * the AlertDialog from those fields. onSaveInstanceState and onCreate carry the type, title and
 * content across recreation under the three key constants.
 */
package cc.privarel.travel.view.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogHelper  extends DialogFragment{
    /**
     * Picks the branch in onCreateDialog. It is saved with putSerializable, which works because
     * Java enums are Serializable.
     */
    enum DIALOG_TYPE{
      DIALOG_TYPE_MESSAGE,
      DIALOG_TYPE_CONFIRMATION
    };

    public DIALOG_TYPE dialogType;
    public String title;
    public String content;
    public DialogActionHandler actionHandler;
    private static final String KEY_DIALOG_TYPE = "dialogType";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields already set by the static helpers take priority, so saved state only fills an
        // instance that the system rebuilt with empty fields.
        if (savedInstanceState != null && dialogType == null) {
            dialogType = (DIALOG_TYPE) savedInstanceState.getSerializable(KEY_DIALOG_TYPE);
            title = savedInstanceState.getString(KEY_TITLE);
            content = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back under the same constant in onCreate.
        outState.putSerializable(KEY_DIALOG_TYPE, dialogType);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_CONTENT, content);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        // If dialogType is still null, neither branch runs and onCreateDialog returns null.
        if (dialogType == DIALOG_TYPE.DIALOG_TYPE_MESSAGE) {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The message dialog's button only dismisses and never calls
                                    // actionHandler, even if one is set.
                                    dismiss();
                                }
                            }
                    ).create();

        }else if (dialogType == DIALOG_TYPE.DIALOG_TYPE_CONFIRMATION){
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                               dismiss();
                                // A recreated dialog has no handler, so the result is dropped then.
                                if (actionHandler != null) {
                                    actionHandler.onResult(DialogActionHandler.ACTION_RESULT.ACTION_RESULT_OK);
                                }
                            }
                        }
                    )
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                    if (actionHandler != null) {
                                        actionHandler.onResult(DialogActionHandler.ACTION_RESULT.ACTION_RESULT_CANCEL);
                                    }
                                }
                            }
                    )  .create();

        }
        return  dialog;
    }

    /**
     * Receives OK or Cancel from the confirmation buttons, always after dismiss() has run.
     */
    public interface DialogActionHandler {
        enum ACTION_RESULT{
            ACTION_RESULT_OK,
            ACTION_RESULT_CANCEL
        }
        void onResult(ACTION_RESULT result);
    }

    /**
     * The title is also passed to show() as the fragment tag, so dialogs with the same title share
     * that tag in the FragmentManager.
     */
    public static void showMessage(FragmentManager fm, String title,String message){
        DialogHelper dialog = new DialogHelper();
        dialog.dialogType = DIALOG_TYPE.DIALOG_TYPE_MESSAGE;
        dialog.title=title;
        dialog.content=message;
        // The settings live in public fields, not in arguments. A DialogHelper that the
        // system recreates restores type, title and content from its saved state, but not the handler.
        dialog.show(fm, title);
    }


    /**
     * actionHandler may be null. The buttons then only dismiss the dialog.
     */
    public static void showConfirmation(FragmentManager fm, String title,String message,DialogActionHandler actionHandler) {
        DialogHelper dialog = new DialogHelper();
        dialog.dialogType = DIALOG_TYPE.DIALOG_TYPE_CONFIRMATION;
        dialog.title=title;
        dialog.content=message;
        dialog.actionHandler = actionHandler;
        dialog.show(fm, title);
    }
}
