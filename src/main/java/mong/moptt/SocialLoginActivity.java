/*
 * Shows a Facebook login screen whose title, description and optional image come from intent
 * extras, then waits for the app's session check before returning. A Facebook success, or a token
 * already present at creation, leads to SessionManager.checkSession; its callback ends the
 * activity with RESULT_OK when no error message arrives, otherwise logs out of Facebook and shows
 * a dialog whose button finishes with RESULT_CANCELED. The progress bar appears on button click
 * and is hidden by every outcome.
 */
package mong.moptt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import app.ansi.DialogHelper;
import app.ansi.AppLog;

import mong.moptt.service.SessionManager;

public class SocialLoginActivity extends MoPttActivity {
    LoginButton facebookButton;
    CallbackManager callbackManager;

    private void onLoginResult(final Boolean success, final String errorMessage) {
        hideLoginProgress();
        // Only the error message decides the outcome; the success flag is not read.
        if (errorMessage == null) {
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            // logout
            LoginManager.getInstance().logOut();
            DialogHelper.showMessageWithListener(this, errorMessage, "唉呀！", 1, new CancelClickListener(this));
            return;
        }
    }

    void waitForServerLogin() {
        SessionManager.getInstance().checkSession((success, errorMessage) -> {
            SocialLoginActivity.this.onLoginResult((Boolean) success, (String) errorMessage);
        });
    }

    void hideLoginProgress() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // Restores full opacity after showLoginProgress dimmed the container to half.
        findViewById(R.id.loginContainer).setAlpha(1);
    }

    void showLoginProgress() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.loginContainer).setAlpha(0.5f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook CallbackManager; without this the login callback
        // registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_login);

        Intent intent = getIntent();

        TextView title = findViewById(R.id.LoginActivityTitle);
        title.setText(intent.getStringExtra("title"));

        TextView desc = findViewById(R.id.LoginActivityDescription);
        desc.setText(intent.getStringExtra("description"));

        if (intent.getExtras().containsKey("image")) {
            ImageView imageView = findViewById(R.id.LoginActivityImage);
            imageView.setImageResource(intent.getIntExtra("image", 0));
        }

        facebookButton = findViewById(R.id.FacebookLoginButton);

        callbackManager = CallbackManager.Factory.create();

        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                waitForServerLogin();
            }

            @Override
            public void onCancel() {
                hideLoginProgress();
                SessionManager.getInstance().loadUserInfo();
            }

            @Override
            public void onError(FacebookException exception) {
                AppLog.debug("Facebook", exception.toString());
                hideLoginProgress();
                SessionManager.getInstance().loadUserInfo();
                DialogHelper.showMessage(SocialLoginActivity.this, "發生錯誤，請稍後再試", "唉呀！", 1);
            }
        });

        // Dims the screen as soon as the button is pressed; the callbacks above undo it.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginProgress();
            }
        });

        // A token kept from an earlier login skips the button and goes straight to the server
        // check.
        if (AccessToken.getCurrentAccessToken() != null) {
            showLoginProgress();
            waitForServerLogin();
        }
    }
}
