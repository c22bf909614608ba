/*
 * Collects the chat login details. onResume loads the channel list once into the spinner and
 * refills the saved username and password when "remember me" is checked. onLoginClicked saves the
 * username, and the password too when remembered, then starts ChatActivity with mode 0 for a
 * non-empty password or mode 2 (guest) otherwise.
 */
package mong.moptt.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import mong.moptt.App;
import mong.moptt.MoPttActivity;
import mong.moptt.R;

/**
 * 聊天的登入動作介面
 */
public class ChatLoginActivity extends MoPttActivity {
    TextView usernameInput;
    TextView passwordInput;
    Spinner channelSpinner;
    String[] channelList;
    CheckedTextView rememberCheckBox;

    /**
     * Unchecking also clears the saved password, and the new checked state is stored as the
     * remember setting.
     */
    public void OnRememberClicked(View view) {
        rememberCheckBox.toggle();
        if (rememberCheckBox.isChecked() == false) {
            App.getInstance().getSettings().setSavedPassword(null);
        }
        App.getInstance().getSettings().setRememberMe(rememberCheckBox.isChecked());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setBannerEnabled(false);
        super.onCreate(savedInstanceState);
        setActionBarEnabled(false);

        setContentView(R.layout.chat_login_dialog);

        this.rememberCheckBox = findViewById(R.id.rememberMe);
        this.channelSpinner = findViewById(R.id.optChannels);
        this.usernameInput = findViewById(R.id.username);
        this.passwordInput = findViewById(R.id.password);

        rememberCheckBox.setChecked(App.getInstance().getSettings().isRememberMe());
        rememberCheckBox.setOnClickListener(this::OnRememberClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // channelList stays null until populateChannels runs, so the fetch happens once per
        // activity instance and its result is posted to the UI thread.
        if (channelList == null) {
            showProgress("載入房間列表...");
            ChatApi.fetchChannels(new ChatApi.ChannelListener() {
                @Override
                public void onChannels(final String[] channels) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateChannels(channels);
                        }
                    });
                }
            });
        }

        // The inputs are refilled from settings on every resume while the box is checked.
        if (rememberCheckBox.isChecked()) {
            usernameInput.setText(App.getInstance().getSettings().getSavedUsername());
            passwordInput.setText(App.getInstance().getSettings().getSavedPassword());
        }
    }

    /**
     * Hides the progress shown in onResume and fills the spinner with the fetched channel names.
     */
    void populateChannels(String[] channels) {
        hideProgress();
        this.channelList = channels;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChatLoginActivity.this, android.R.layout.simple_spinner_item, channels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(adapter);
    }

    public void onLoginClicked(View view) {
        // The spinner returns null when the channels have not loaded yet.
        String channelName = (String) channelSpinner.getSelectedItem();
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        App.getInstance().getSettings().setSavedUsername(username);
        if (rememberCheckBox.isChecked()) {
            App.getInstance().getSettings().setSavedPassword(password);
        }
        Intent intent = new Intent(this, ChatActivity.class);
        // Mode 0 = password login, 2 = guest
        intent.putExtra("mode", password.length() > 0 ? 0 : 2);
        intent.putExtra("channel", channelName);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        startActivity(intent);
    }
}
