/*
 * Shows themed Android alert dialogs and tracks the ones shown for each Context so they can be
 * dismissed together. showMessage, showMessageWithListener, showDialog and showDialogWithTitle all
 * pass through showDialogInternal. That method builds the dialog, chooses buttons from a bit mask
 * and records the shown dialog in dialogsByContext; each dialog's dismiss listener removes it
 * again. A flagged dialog is skipped while its ToggleSettings flag is off, and it turns that flag
 * off when a positive button runs. showListDialog builds a separate item-list dialog that is not
 * tracked.
 */
package app.ansi;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.WeakHashMap;

import mong.moptt.ToggleSettings;
import mong.moptt.view.ThemedAlertDialogBuilder;

public abstract class DialogHelper {
    /**
     * Maps each Context to a raw ArrayList of its shown dialogs. The weak keys let an entry go
     * once the Context is otherwise unreachable, and the dismiss listener removes a key whose list
     * becomes empty.
     */
    static WeakHashMap dialogsByContext = new WeakHashMap();
    /**
     * Shared no-op, used wherever a button needs a listener and the caller gave none.
     */
    final static DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    
    public static void showMessage(Context context, String message, String title, int buttons) {
        showDialog(context, message, title, buttons, null, null);
    }

    public static void showMessageWithListener(Context context, String message, String title, int buttons, DialogInterface.OnClickListener listener) {
        // The same listener serves the buttons and cancel, so it must check which to tell them
        // apart.
        showDialog(context, message, title, buttons, listener, listener);
    }

    public static void showDialog(Context context, String message, String title, int buttons, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener cancelListener) {
        showDialogInternal(null, context, message, title, buttons, clickListener, cancelListener);
    }


    public static void showListDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
        Context wrapped = ThemeManager.getInstance().wrapContext(context);
        
        AlertDialog.Builder dialog = new ThemedAlertDialogBuilder(wrapped);
        dialog.setTitle(title);
        
        // Cancelling reports to the item listener with which = -2, the value of
        // DialogInterface.BUTTON_NEGATIVE.
        dialog.setOnCancelListener(dialog1 -> {
            if (listener != null) {
                listener.onClick(dialog1, -2);
            }
        });
        
        dialog.setItems(items, listener);
        dialog.show();
    }
    
    public static void showDialogWithTitle(String flag, Context context, String message, String title, int buttons) {
        showDialogInternal(flag, context, message, title, buttons, null, null);
    }

    public static void showDialogInternal(String flag, Context context, String message, String title, int buttons, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener cancelListener) {
        // A flag that ToggleSettings reports as disabled suppresses the dialog entirely; a null
        // flag always shows it.
        if (flag != null && !ToggleSettings.getInstance().isEnabled(flag)) {
            return;
        }

        // URLs in the message become link spans, but they only respond to taps once the movement
        // method is set on the shown dialog's TextView below.
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.WEB_URLS);

        Context wrapped = ThemeManager.getInstance().wrapContext(context);
        
        AlertDialog.Builder dialog = new ThemedAlertDialogBuilder(wrapped);
        dialog.setTitle(title);
        dialog.setMessage(s);
        dialog.setOnCancelListener(dialog1 -> {
            if (cancelListener != null) {
                cancelListener.onClick(dialog1, -2);
            }
        });

        final DialogInterface.OnClickListener listener = clickListener;
        DialogInterface.OnClickListener newClickListener = clickListener;
        DialogInterface.OnClickListener newCancelListener = cancelListener;

        // a flagged dialog turns its flag off once the positive button is pressed
        if (flag != null) {
            // In both branches the flag is disabled before the caller's listener runs. The cancel
            // listener is not wrapped, so a negative button or a cancel leaves the flag enabled.
            if (clickListener != null) {
                newClickListener = (dialog1, which) -> {
                    ToggleSettings.getInstance().disable(flag);
                    listener.onClick(dialog1, which);
                };
            } else {
                newClickListener = (dialog1, which) -> {
                    ToggleSettings.getInstance().disable(flag);
                    emptyListener.onClick(dialog1, which);
                };
            }
        }
        
        // Bits 1, 4 and 0x10 set a positive button, bits 2 and 8 a negative one, and 0x20 sets
        // both. AlertDialog.Builder keeps one button per slot, so a later call replaces an earlier
        // label; for example, buttons = 5 (1|4) ends with the label from the 4 branch. Positive
        // buttons get newClickListener and negative ones get newCancelListener, each falling back
        // to emptyListener.
        if ((buttons & 1) == 1) {
            dialog.setPositiveButton("確定", (newClickListener == null) ? emptyListener : newClickListener);
        }

        if ((buttons & 4) == 4) {
            dialog.setPositiveButton("是", (newClickListener == null) ? emptyListener : newClickListener);
        }

        if ((buttons & 2) == 2) {
            dialog.setNegativeButton("取消", (newCancelListener == null) ? emptyListener : newCancelListener);
        }

        if ((buttons & 8) == 8) {
            dialog.setNegativeButton("否", (newCancelListener == null) ? emptyListener : newCancelListener);
        }

        if ((buttons & 0x10) == 16) {
            dialog.setPositiveButton("回報", (newClickListener == null) ? emptyListener : newClickListener);
        }

        if ((buttons & 0x20) == 32) {
            dialog.setPositiveButton("進入", (newClickListener == null) ? emptyListener : newClickListener);
            dialog.setNegativeButton("離開", (newCancelListener == null) ? emptyListener : newCancelListener);
        }
        
        // Untracking runs on every dismissal, whether it comes from a button, a cancel or
        // dismissDialogs.
        dialog.setOnDismissListener(dialog1 -> {
            ArrayList dialogs = (ArrayList) dialogsByContext.get(context);
            
            if (dialogs != null) {
                dialogs.remove(dialog1);
                
                if (dialogs.size() == 0) {
                    dialogsByContext.remove(context);
                }
            }
        });

        AlertDialog d = dialog.show();

        // The message view exists only after show(), which is why link handling is attached here;
        // a null view is tolerated.
        TextView messageText = (TextView) d.findViewById(android.R.id.message);
        
        if (messageText != null) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The dialog is registered after it is shown so that dismissDialogs can reach it; each
        // Context's list is created the first time it is needed.
        ArrayList list = (ArrayList) dialogsByContext.get(context);
        
        if (list == null) {
            list = new ArrayList();
            dialogsByContext.put(context, list);
        }
        
        list.add(d);
    }

    /**
     * Dismisses every tracked dialog for the context. It iterates over a clone because each
     * dismiss fires the listener that removes the dialog from this same list. A dismiss that
     * throws is ignored so the rest still close.
     */
    public static void dismissDialogs(Context context) {
        ArrayList list = (ArrayList) dialogsByContext.get(context);
        
        if (list != null) {
            for (DialogInterface d : (ArrayList<DialogInterface>) list.clone()) {
                try {
                    d.dismiss();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
