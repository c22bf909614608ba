/*
 * Runs a chat-room screen. onCreate reads the launch mode, credentials and channel from the intent
 * extras, builds the message view, the input box and a right-hand sliding user list, and creates a
 * ChatApi whose listener callbacks feed messages, user-list changes, status text and connection
 * state back into those views. onResume connects every time the screen returns, and in mode 1 it
 * verifies the PTT account first. onPause schedules a disconnect after the configured idle
 * minutes, and a back press disconnects at once. Context menus on messages and users lead to copy,
 * ignore, mention, kick, profile and target actions, and several callbacks move their UI work onto
 * the main thread with runOnUiThread.
 */
package mong.moptt.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import mong.moptt.MoPttActivity;
import mong.moptt.R;
import mong.moptt.core.BoardSelectListener;
import mong.moptt.core.DialogHelper;
import mong.moptt.core.ListUtils;
import app.ansi.Log2;
import mong.moptt.core.Request;
import mong.moptt.core.Response;
import mong.moptt.core.SessionTask;
import mong.moptt.image.ImageLoader;
import mong.moptt.ptt.BbsSession;
import mong.moptt.service.EventTracker;
import mong.moptt.service.ProfileImageUrls;

/**
 *
 * 聊天功能
 *
 */
public class ChatActivity extends MoPttActivity implements ChatView.MessageClickListener, ChatUserListView.OnUserSelectedListener, ChatApi.Listener, MessageParser.ErrorListener {
    private ChatView chatView;
    private EditText messageInput;
    private TextView descriptionView;
    private TextView titleView;
    private TextView targetLabel;

    private View targetContainer;

    /**
     * Current private recipient; null means messages go to the whole room, otherwise onSendClicked
     * sends them privately to this name.
     */
    private String targetUser;

    private Button sendButton;
    private SlidingMenu slidingMenu;
    private ChatUserListView userListView;
    private View slidingView;
    private ChatApi chatClient;
    private String username;
    private String password;
    /**
     * Taken from the "target" extra; onPrivateMessage only shows messages whose target equals this
     * value.
     */
    private String privateTarget;
    /**
     * Last name that passed verification, kept so verifyAccount can skip the network round trip
     * for the same account.
     */
    private String verifiedAccount;
    /**
     * Launch mode from the extras, defaulting to 3; it decides how username and password are
     * derived and whether verification runs on resume.
     */
    private int mode;
    private View genderSettingView;

    private View privateMessageButton;

    /**
     * True while the disconnect was asked for by this screen, so onDisconnected does not announce
     * a lost connection; connectWithCredentials clears it.
     */
    private boolean disconnecting;
    /**
     * Set only in mode 2; guests skip the user-list upload and get account type 0 in settings.
     */
    private boolean guestMode;

    /**
     * Hands the chat client's session to TalkListActivity and logs the extras before starting it.
     */
    public void onOpenPrivateMessage(View view) {
        Intent intent = new Intent(this, TalkListActivity.class);

        intent.putExtra("session", getChatClient().getSession());

        android.os.Bundle b = intent.getExtras();

        MoPttActivity.logIntentExtras(b, ChatActivity.class.getSimpleName(), "onOpenPrivateMessage");

        startActivity(intent);
    }

    /**
     * Runs from onCreate and again when the settings screen (request code 1) returns, so a changed
     * history limit takes effect.
     */
    void applyHistorySetting() {
        ChatSettings settings = ChatSettings.getInstance();
        chatView.setMaxMessage(settings.getMaxHistory());
        Log2.log("ChatActivity", "Load setting 'max history message'=" + settings.getMaxHistory());
    }

    /**
     * Skips the upload when no user is logged in or in guest mode. Guest-prefixed names are
     * filtered out, and the rest go to ImageLoader under the profile username with the "chat" tag.
     * onUsersJoined passes only the newly joined users, not the whole room.
     */
    public void sendUserListToServer(ChatUser[] users) {
        if (getCurrentUser() == null || guestMode) {
            return;
        }

        ArrayList<String> activeUserList = new ArrayList<String>();
        for (int i = 0; i < users.length; i++) {
            if (users[i].name.startsWith("訪客")) {
                continue;
            }

            activeUserList.add(users[i].name);
        }

        String[] userArray = new String[0];
        // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
        userArray = activeUserList.toArray(userArray);
        ProfileImageUrls profileUrls = ProfileImageUrls.getInstance();
        String username = profileUrls.getCurrentUsername();
        ImageLoader.getInstance().updateUserList(username, userArray, "chat");
    }

    @Override
    public void onWhisper(String target, String text) {
        // Shown as a private message with the whisper target in the sender slot and this user as
        // the recipient.
        chatView.addMessage(target, getChatClient().getUsername(), text, ChatMessage.MessageType.MessageType_PrivateText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The superclass gets the item first; only items it did not handle are processed here.
        boolean selected = super.onContextItemSelected(item);
        if (!selected) {
            // Three groups: the gender menu, user-list items whose ids have every bit of 0xff00
            // set, and anything else, which is treated as the message menu.
            if (item.getItemId() == R.id.menu_gender_male || item.getItemId() == R.id.menu_gender_female) {
                // 1 = male, 2 = female
                int gender = item.getItemId() == R.id.menu_gender_male ? 1 : 2;
                DialogHelper.show(this, "確定把性別設成" + item.getTitle(), "啊哈！", 3,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            chatClient.setGender(gender);
                        }
                    }
                });

                return true;
            } else if ((item.getItemId() & 0xff00) == 0xff00) {
                // Items of the user list context menu
                ChatUser user = userListView.getContextUser();
                if (user == null)
                    return false;

                if (item.getItemId() == 65282) {
                    setTargetUser(user.name);
                }
                else if (item.getItemId() == 65283) {
                    chatClient.ignoreUser(user.name);
                } else if (item.getItemId() == 65284) {
                    ListUtils.copyText(user.name);
                }
                else if (item.getItemId() == 65285) {
                    requestUserProfile(user.name);
                }
                else if (item.getItemId() == 65286) {
                    // Whichever button closes this notice, the gender context menu opens;
                    // onCreateContextMenu fills it only when the context user is the chat user.
                    DialogHelper.show(this, "性別設定後無法更改，請謹慎選擇唷", "啊哈！", 1,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openContextMenu(genderSettingView);
                        }
                    });
                } else if (item.getItemId() == 65287) {
                    appendMention(user.name);
                } else if (item.getItemId() == 65288) {
                    chatClient.kickUser(user.name);
                }
                // Returns true for any id in this range, including ids that match none of the
                // cases above.
                return true;
            }

            // Items of the message context menu
            ChatMessage msg = chatView.getContextMessage();
            // No message under the context menu means the item is reported as unhandled.
            if (msg == null)
                return false;
            if (item.getItemId() == 0) {
                ListUtils.copyText(msg.text);
            } else if (item.getItemId() == 2) {
                ListUtils.copyText(msg.sender);
            } else if (item.getItemId() == 1) {
                chatClient.ignoreUser(msg.sender);
            } else if (item.getItemId() == 3) {
                requestUserProfile(msg.sender);
            } else if (item.getItemId() == 4) {
                appendMention(msg.sender);
            } else if (item.getItemId() == 5) {
                chatClient.kickUser(msg.sender);
            }
            return true;
        }

        return selected;
    }

    /**
     * Adds a space before the name only when the input already has text. Example: empty input plus
     * "bob" gives "bob "; input "hi" gives "hi bob ".
     */
    public void appendMention(String target) {
        String text = target + " ";
        if (messageInput.getText().length() > 0)
            text = " " + text;
        messageInput.append(text);
    }

    @Override
    public void onMessageClick(ChatMessage message) {
        // Picks the other party in the conversation: for a private message this user sent, that is
        // its recipient, and otherwise it is the sender.
        String messageTarget = message.sender;
        if (message.isSentBy(chatClient.getUsername()) && message.isPrivate()) {
            messageTarget = message.target;
        }
        // No change when that party is already the target or is this user, compared
        // case-insensitively.
        if (!messageTarget.equals(targetUser) && !messageTarget.toLowerCase().equals(chatClient.getUsername().toLowerCase())) {
            setTargetUser(messageTarget);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved name is read back in onRestoreInstanceState, which runs after onCreate and
        // before onResume, so it overrides the name onCreate computed for the next connect.
        outState.putString("username", getChatClient().getUsername());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        username = savedInstanceState.getString("username");

    }

    /**
     * While true, status texts that are not forced are dropped; a timed status sets it and a
     * delayed runnable clears it.
     */
    boolean statusLocked = false;
    Handler statusHandler = new Handler();
    /**
     * Example: showStatus("x", 3, false) shows x and locks for 3000 ms, so an online-count update
     * in that window is ignored. A forced call replaces the text and cancels the pending unlock,
     * and seconds of 0 or less leave the status unlocked.
     */
    void showStatus(String text, int seconds, boolean force) {
        if (statusLocked && !force)
            return;

        statusLocked = false;
        // Cancels any earlier unlock timer so an older runnable cannot unlock the new status
        // early.
        statusHandler.removeCallbacksAndMessages(null);

        descriptionView.setText(text);

        if (seconds > 0) {
            statusLocked = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    statusLocked = false;
                }
            };

            statusHandler.postDelayed(r, seconds * 1000);
        }
    }

    /**
     * Posted to the UI thread and never forced, so a locked status stays visible until its timer
     * ends.
     */
    public void showOnlineCount(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatus(String.valueOf(count) + "位使用者在線上", 0, false);
            }
        });
    }

    /**
     * A name already verified (case-insensitive) reports success at once. A null result means success; any
     * other result is an error text passed to the callback and not cached.
     */
    void verifyAccount(final String username, String password, final BoardSelectListener<String> callback) {
        // equalsIgnoreCase returns false for a null argument, so the first call always goes
        // through verification.
        if (username.equalsIgnoreCase(verifiedAccount)) {
            callback.onSelected(ChatActivity.this, null);
            return;
        }
        showProgress("驗證PTT帳號...");
        // A fresh BbsSession is used for each verification run.
        BbsSession session = new BbsSession();
        SessionTask<BbsSession> t = new SessionTask<BbsSession>(session, this) {
            @Override
            protected void prepare(Request request) {
                request.send(null);
            };

            @Override
            protected void onResult(Response r) {
                hideProgress();
                String errorMessage = r.getResult() == null ? null : (String) r.getResult();
                if (errorMessage == null) {
                    // Only a success is cached; after a failure the next call verifies again.
                    verifiedAccount = username;
                }
                callback.onSelected(ChatActivity.this, errorMessage);
            }
        };
        t.execute();
    };

    void connectWithCredentials() {
        // The owner is set to the connecting name before connect so the views and client agree on
        // it.
        setChannelOwner(username);

        getChatClient().setPassword(password);
        getChatClient().setMode(mode);
        // Cleared before connecting so a later drop is announced again.
        disconnecting = false;
        getChatClient().connect();
    }

    @Override
    protected void onResume() {
        // Cancels any pending idle disconnect from onPause, then connects on every resume. In mode
        // 1 a failed verification shows the error and closes the screen once it is dismissed.
        super.onResume();

        if (disconnectHandler != null) {
            disconnectHandler.removeCallbacksAndMessages(null);
        }

        // Mode 1: PTT account, verified before connecting
        if (mode == 1) {
            verifyAccount(username, password, new BoardSelectListener<String>() {
                @Override
                public void onSelected(Object activityCaller, String s) {
                    if (s == null) {
                        connectWithCredentials();
                    } else {
                        DialogHelper.show(ChatActivity.this, s, "唉呀！", 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                }
            });
        } else {
            connectWithCredentials();
        }
    }

    private boolean connectionLost = false;
    private Handler disconnectHandler = null;

    private void disconnectChat() {
        // Set before disconnecting so onDisconnected stays silent about this disconnect.
        disconnecting = true;
        chatClient.disconnect();
    }

    @Override
    protected void onPause() {
        // With getInactivityMinutes() at 0 or below nothing is scheduled. Example: 5 minutes gives
        // 5 * 60 * 1000 = 300000 ms. Earlier callbacks are removed first so only one disconnect is
        // ever pending.
        super.onPause();

        // Disconnect chat client after the configured idle time
        final ChatSettings settings = ChatSettings.getInstance();
        int m = settings.getInactivityMinutes();
        if (m > 0) {
            if (disconnectHandler == null) {
                disconnectHandler = new Handler();
            }
            disconnectHandler.removeCallbacksAndMessages(null);
            disconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log2.log("ChatActivity", "Disconnect chat client...");
                    disconnectChat();
                }
            }, m * 60 * 1000);
            Log2.log("ChatActivity", "Disconnect chat client after " + m + " minutes");
        }
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.g()) {
            slidingMenu.m();
        } else {
            // The chat client is disconnected right after the superclass back handling, marked as
            // intended so no lost-connection notice is shown.
            super.onBackPressed();
            // Disconnect chat client on back pressed
            disconnectChat();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the "chat" tracking in EventTracker.
        EventTracker.getInstance().stopTracking("chat");
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one onSettingClicked passes to ChatSettingsActivity.start.
        if (requestCode == 1) {
            applyHistorySetting();
        }
    }

    /**
     * Returns the ChatApi instance typed as Account.
     */
    Account getChatClient() {
        return chatClient;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActionBarEnabled(false);
        setBannerEnabled(false);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);

        // The extras are dereferenced without a null check, so this screen must be started with
        // them.
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.chat_activity);

        chatView = findViewById(R.id.chatView);
        chatView.setCallback(this);

        privateTarget = extras.getString("target");

        findViewById(R.id.settings).setOnClickListener(this::onAllPeopleClicked);
        findViewById(R.id.btnCancelTarget).setOnClickListener(this::onCancelTargetClicked);

        // Modes: 0 = password login, 1 = PTT account, 2 = guest, 3 = current user
        mode = extras.getInt("mode", 3);

        String username = null;
        String password = null;

        // Mode 3 uses the logged-in user's name and falls back to the field only when that name is
        // null; no password is set.
        if (mode == 3) {
            username = getCurrentUser().username;

            if (username == null) {
                username = this.username;
            }
        } else {
            username = extras.getString("username");
            password = extras.getString("password");

            if (mode == 0) {
                // Mode 0 passes the password through Account.hashPassword before connecting.
                password = Account.hashPassword(password);
            } else if (mode == 2) {
                // Prefix guest name
                guestMode = true;
                username = "訪客" + username;
                password = null;
            }
        }

        this.username = username;
        this.password = password;

        sendButton = findViewById(R.id.ok);

        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);

        messageInput = findViewById(R.id.txtMessage);
        // Input stays disabled until onConnected enables it.
        messageInput.setEnabled(false);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // The send button is enabled only while the input holds text.
                sendButton.setEnabled(messageInput.getText().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        targetLabel = findViewById(R.id.txtChatTarget);
        targetContainer = findViewById(R.id.chatTargetContainer);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        slidingView = inflater.inflate(R.layout.chat_sliding_view, null);

        genderSettingView = findViewById(R.id.genderSetting);
        registerForContextMenu(genderSettingView);

        privateMessageButton = slidingView.findViewById(R.id.btnOpenPrivateMessage);
        if (mode == 2) {
            privateMessageButton.setVisibility(View.GONE);
        }
        else {
            privateMessageButton.setVisibility(View.VISIBLE);
        }

        userListView = slidingView.findViewById(R.id.userList);
        userListView.setCallback(this);

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidth(5);
        slidingMenu.setFadeDegree(0.0f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts 200 dp to pixels. Example: at a density of 2.0 the sliding menu is 400 px wide.
        int behindWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);
        slidingMenu.setBehindWidth(behindWidth);
        slidingMenu.setMenu(slidingView);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {

            }
        });

        // The chat view shares the user list's map, so both see the same users.
        chatView.setUserMap(userListView.getUserMap());

        // This activity is the ChatApi's listener, so every connection and message callback below
        // comes from it.
        chatClient = new ChatApi(this);

        String channel = extras.getString("channel");
        chatClient.setChannel(channel);

        titleView.setText(channel + "聊天室");

        // Starts with no private target, which hides the target bar.
        setTargetUser(null);

        applyHistorySetting();
    }

    /**
     * A non-null name shows the target bar with "傳送給 " and the name; null hides it and clears the
     * label.
     */
    public void setTargetUser(String userName) {
        targetUser = userName;
        if (userName != null) {
            targetContainer.setVisibility(View.VISIBLE);
            targetLabel.setText("傳送給 " + userName);
        } else {
            targetContainer.setVisibility(View.GONE);
            targetLabel.setText("");
        }

    }

    /**
     * Pushes the owner name to the chat view, the user list (when already built) and the client.
     */
    void setChannelOwner(String name) {
        chatView.setOwner(name);
        if (userListView != null) {
            userListView.setOwner(name);
        }
        getChatClient().setOwner(name);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Runs only when the superclass added no items. The gender menu is inflated only for the
        // gender view and only when the context user is the chat user.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu.size() == 0) {
            if (v == genderSettingView && userListView.getContextUser().name.equalsIgnoreCase(chatClient.getUsername())) {
                MenuInflater inflater = new MenuInflater(this);
                inflater.inflate(R.menu.gender_setting, menu);
            }
        }
    }

    public void onSettingClicked(View view) {
        slidingMenu.m();

        // Account type 1 for logged-in modes and 0 for guests, sent with request code 1 so
        // onActivityResult reloads the history setting.
        int accountType = !guestMode ? 1 : 0;
        ChatSettingsActivity.start(this, 1, accountType, chatClient.getUsername());
    }

    public void onAllPeopleClicked(View view) {
        slidingMenu.k();
    }

    public void onCancelTargetClicked(View view) {
        setTargetUser(null);
    }

    @Override
    public void onError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAnnouncement("系統", message);
            }
        });
    }

    public void onSendClicked(View view) {
        // Messages longer than 200 characters or over 10 lines are refused with a dialog. Example:
        // "a\nb\nc" reads as 3 lines.
        CharSequence content = messageInput.getText();
        String msg = content.toString();

        if (msg.length() == 0) {
            return;
        }

        if (msg.length() > 200) {
            DialogHelper.showMessage(this, "發送文字不可超過200個字元", "唉呀！", 1);
            return;
        }

        int lines = 0;
        BufferedReader reader = new BufferedReader(new StringReader(msg));
        try {
            while (reader.readLine() != null)
                lines++;
            reader.close();
        } catch (IOException e) {
        }

        if (lines > 10) {
            DialogHelper.showMessage(this, "不可以發表超過10行的訊息唷", "唉呀！", 1);
            return;
        }

        String from = chatClient.getUsername();

        // The input is cleared and the message is added to the local view before it is sent.
        messageInput.setText("");

        chatView.addMessage(from, targetUser, msg, targetUser != null ? ChatMessage.MessageType.MessageType_PrivateText : ChatMessage.MessageType.MessageType_Text);

        // A set target sends privately; otherwise the text goes to the whole room.
        if (targetUser != null) {
            chatClient.sendPrivate(from, targetUser, msg);
        } else {
            chatClient.send(from, msg);
        }

    }

    @Override
    public void onAnnouncement(String dialog, String message) {
        chatView.addMessage(dialog, null, message, ChatMessage.MessageType.MessageType_Announcement);
    }

    @Override
    public void onTextMessage(String sender, String message) {
        chatView.addMessage(sender, null, message, ChatMessage.MessageType.MessageType_Text);
    }

    @Override
    public void onStatusUpdate(final String description, final int secondsBeforeIdle, final boolean force) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatus(description, secondsBeforeIdle, force);
            }
        });
    }

    @Override
    public void onUserListUpdated(ChatUser[] users) {
        // Replaces the whole list, so the online count is the array length.
        userListView.setUserList(users);
        Log2.log("ChatActivity", users.length + " user entered chat room");
        showOnlineCount(users.length);
        sendUserListToServer(users);
    }

    @Override
    public void onUsersJoined(ChatUser[] users) {
        // Adds to the existing list, so the online count comes from the view's total rather than
        // the joined array.
        userListView.addUsers(users);
        Log2.log("ChatActivity", users.length + " user entered chat room");
        showOnlineCount(userListView.getCount());
        sendUserListToServer(users);
    }

    @Override
    public void onUsersLeft(String[] users) {
        // Removed users are not sent on to ImageLoader; only the count is refreshed.
        userListView.removeUsers(users);
        Log2.log("ChatActivity", users.length + " user leaved chat room");
        showOnlineCount(userListView.getCount());
    }

    @Override
    public void onConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                messageInput.setEnabled(true);
                sendButton.setEnabled(messageInput.getText().length() > 0);
                onAnnouncement("系統", "哈囉！" + chatClient.getUsername());
            }
        });
    }

    @Override
    public void onConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress("連接到聊天室...");
            }
        });
    }

    void showProfile(final UserProfile profile) {
        try {
            ProfileDialog.show(this, profile);
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onConnectionDropped() {
        connectionLost = true;
    }

    @Override
    public void onDisconnected() {
        // A disconnect that was not preceded by a drop is silent, and the flag is reset so each
        // drop is announced once. The disconnecting check runs on the UI thread after the progress
        // is hidden.
        if (!connectionLost) {
            return;
        }
        connectionLost = false;

        // Call on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (disconnecting) {
                    return;
                }
                onAnnouncement("系統", "連線已中斷");
                messageInput.setEnabled(false);
                sendButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onFatalError(final String message) {
        // Disconnects first, then shows the message; dismissing the dialog closes the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatClient.disconnect();

                try {
                    DialogHelper.show(ChatActivity.this, message, "唉呀！", 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } catch (Exception e) {
                }

            }
        });
    }

    @Override
    public void onPrivateMessage(PrivateMessage m) {
        // Only messages for privateTarget are shown, as plain text, with this user's name as
        // sender when fromSelf is set.
        if (m.target.equals(privateTarget)) {
            chatView.addMessage(m.fromSelf ? getChatClient().getUsername() : m.target, null, m.message, ChatMessage.MessageType.MessageType_Text);
        }
    }

    @Override
    public void onPrivateMessageSent(PrivateMessage m) {

    }

    @Override
    public void onReady() {

    }

    void requestUserProfile(String username) {
        // The profile callback is moved onto the UI thread before the dialog is shown.
        chatClient.requestProfile(username, new Account.ProfileListener() {
            @Override
            public void onProfile(final UserProfile profile) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProfile(profile);
                    }
                });
            }
        });
    }

    @Override
    public void onUserSelected(ChatUser user) {
        slidingMenu.showContextMenuForChild(userListView);
        slidingMenu.m();
    }

}
