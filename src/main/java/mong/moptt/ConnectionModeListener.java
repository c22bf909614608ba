/*
 * Handles a choice in the connection-mode spinner. Modes other than WebSocket are saved at once.
 * WebSocket is saved only when WebSocketConnection.runCallback reports true. On false, the spinner
 * goes back to the saved mode through SettingsActivity.selectCurrentConnectionMode and a notice
 * suggests SSH mode. Dismissing the notice reopens the spinner.
 */
package mong.moptt;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.ansi.DialogHelper;
import app.connect.ConnectionKind;
import app.connect.WebSocketConnection;

import kotlin.jvm.functions.Function1;

class ConnectionModeListener implements AdapterView.OnItemSelectedListener {
    final SettingsActivity activity;
    final SettingsActivity.ConnectionModeAdapter adapter;
    final AppCompatSpinner spinner;
    ConnectionModeListener(SettingsActivity activity, SettingsActivity.ConnectionModeAdapter adapter, AppCompatSpinner spinner) {
        this.activity = activity;
        this.adapter = adapter;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ConnectionKind kind = adapter.getItem(position);
        if (kind == null) return;
        // A non-secure kind, or a secure kind other than WebSocket such as SSH, is saved without
        // any check.
        if (!kind.isSecure()) {
            applyConnectionMode(kind);
            return;
        }
        if (!kind.equals(ConnectionKind.getWebsocket())) {
            applyConnectionMode(kind);
            return;
        }
        WebSocketConnection.runCallback(new Function1<Boolean, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(Boolean confirm) {
                // On confirmation, saves the mode and marks the WebSocket tutorial hint as seen.
                if (confirm) {
                    applyConnectionMode(kind);
                    Tutorial.getSharedInstance().markSeen(Tutorial.Key.EnableWebsocket);
                }
                else { // rollback selection
                    // Detaches the listener while the saved mode is reselected, then re-attaches
                    // it in a posted task, so the rollback is not handled as a new user choice.
                    spinner.setOnItemSelectedListener(null);
                    activity.selectCurrentConnectionMode();
                    spinner.post(() -> spinner.setOnItemSelectedListener(ConnectionModeListener.this));

                    DialogHelper.showMessageWithListener(activity,
                            "你的設備可能不支援 Websocket 安全連線模式，請改使用 SSH 安全連線模式",
                            kind.toString(), 1,
                            (dialog, which) -> spinner.performClick() );
                }
                return null;
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Writes the kind through the settings extension and tells the user it takes effect on the
     * next reconnection.
     */
    private void applyConnectionMode(ConnectionKind mode) {
        SettingsExtKt.setConnectionType(activity.settings, mode);
        DialogHelper.showMessageWithListener(activity,
                "新的設定會在你下次重新連線時套用喔\n\n注意：若有連線不穩定或卡住等問題發生，以嘗試切換其他連線方式再行連線",
                mode.toString(), 1, null );
    }
}
