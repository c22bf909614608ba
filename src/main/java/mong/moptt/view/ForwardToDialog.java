package mong.moptt.view;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ansi.ThemeManager;
import app.ansi.ValueHolder;

import mong.moptt.AppSettings;
import mong.moptt.R;

/**
 * Asks where a post is forwarded to (轉寄): an e-mail address or a BBS user id. The last address
 * used is offered again. On 轉寄 with a non-empty address, the address is saved and the listener
 * is told; getInputText gives the address.
 */
public class ForwardToDialog {

    public interface Listener {
        void onForward(Object sender);
    }

    AlertDialog dialog;
    EditText addressInput;
    AppSettings settings;
    Context context;
    public Listener listener;

    public ForwardToDialog(Context context) {
        this.context = context;
        settings = new AppSettings(context);
        ValueHolder<View> dialogViewHolder = new ValueHolder<>(null);
        AlertDialog.Builder builder = ThemeManager.getInstance().createDialog(context, R.layout.view_dialog_forward_to, dialogViewHolder);
        addressInput = dialogViewHolder.value.findViewById(R.id.forward_address);
        addressInput.setText(settings.getForwardEmail());
        builder.setTitle("轉寄文章");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("轉寄", (d, which) -> onConfirm());
        dialog = builder.create();
    }

    void onConfirm() {
        String address = getInputText();
        if (address.isEmpty()) {
            Toast.makeText(context, "請輸入轉寄的信箱或帳號", Toast.LENGTH_SHORT).show();
            return;
        }
        settings.setForwardEmail(address);
        if (listener != null) {
            listener.onForward(this);
        }
    }

    public String getInputText() {
        return addressInput.getText().toString().trim();
    }

    public void show() {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        ThemedAlertDialogBuilder.applyDialogTheme(dialog);
        addressInput.setSelection(addressInput.getText().length());
    }
}
