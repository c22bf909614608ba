/*
 * Builds a plain-text error report and shows it in a full-screen dialog, with the option to post
 * it as JSON to the service's error-report endpoint. The report covers version, OS, device,
 * network, the session's page-state stack, screen-change timing, extra info, stored logs and a
 * screen dump. Inputs reach the fragment through static fields: show2 stores the error, session
 * and completion callback before showing a new instance, and onDestroy clears them. onResume fills
 * the text once while a session exists. Either button runs the callback and then dismisses the
 * dialog.
 */
package mong.moptt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.net.SocketException;
import java.util.Iterator;

import mong.moptt.core.CellLocation;
import app.ansi.Log2;
import mong.moptt.ptt.BbsClient;
import mong.moptt.ptt.BbsSession;
import mong.moptt.ptt.PageState;
import mong.moptt.service.MoPttService;

import org.json.JSONObject;

public class ErrorReportActivity extends DialogFragment {

    /**
     * These statics are shared by every instance, so only one pending report's data is held at a
     * time.
     */
    static Throwable error;
    static BbsSession session;
    static Runnable onDone;
    static int cellId = -1;
    static String extraInfo;

    TextView contentView;

    /**
     * Avoids repeating the maker name. For example, manufacturer "Maker" with model "Maker One"
     * gives "Maker One", while model "X1" gives "Maker X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static void setExtraInfo(String text) {
        extraInfo = text;
    }

    /**
     * context must be a FragmentActivity, or the cast throws. The statics are set before show so
     * that onResume and the report builders can read them.
     */
    public static void show2(Context context, Throwable error, BbsSession session, Runnable onDone) {
        ErrorReportActivity.setError(error);
        ErrorReportActivity.onDone = onDone;
        ErrorReportActivity.session = session;
        new ErrorReportActivity().show(((FragmentActivity) context).getSupportFragmentManager(), "Error Reporter");
    }

    /**
     * The displayed text joins info and screen under a "Screen:" heading. The posted JSON sends
     * the same two parts as separate fields instead.
     */
    private String buildReport() {
        String ret = "";
        ret += this.buildReportInfo() + "\n";
        ret += "Screen:\n";
        ret += this.buildScreen();
        return ret;
    }

    /**
     * Requires a non-null session, since getUserInfo, getStateStack and the timing getters are
     * called on it directly.
     */
    private String buildReportInfo() {
        StringBuilder b = new StringBuilder();
        BbsClient s = session;
        b.append("Version:\n9.6.9 for Android\n");
        b.append("\nAndroid version:\n" + Build.VERSION.RELEASE + "\n");
        b.append("\nDevice:\n");
        b.append(this.getDeviceName() + "\n");
        TelephonyManager manager = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        b.append("\nNetwork: " + (manager != null ? manager.getNetworkOperatorName() : "(unavailable)") + " " + this.getNetworkType() + "\n");
        b.append("\nRegistered user:" + (s.getUserInfo() != null ? s.getUserInfo().registered : "(unknown)") + "\n");

        b.append("\nStack trace:\n");
        if (error != null) {
            b.append(error.getClass().getName() + "\n");
            if (error.getMessage() != null) {
                b.append(error.getMessage() + "\n");
            }

            for (StackTraceElement e : error.getStackTrace()) {
                // Only frames whose class name starts with "mong" are kept, except for a
                // SocketException, where every frame is kept.
                if (error instanceof SocketException || e.getClassName().startsWith("mong")) {
                    b.append("at " + e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")\n");
                }
            }
        }
        b.append("\nStates:\n");
        PageState tmpState;
        // Each stacked state's short info is appended after next() assigns it, one per line in
        // iterator order. The current state follows, marked with a leading "-".
        for (Iterator<PageState> it = s.getStateStack().iterator(); it.hasNext(); b.append(tmpState.GetShortInfo() + "\n")) {
            tmpState = it.next();
        }
        if (s.getCurrentState() != null) {
            b.append("-" + s.getCurrentState().GetShortInfo() + "\n");
        }

        b.append("\nScreen change wait: " + s.getScreenChangeWait() + "\n");
        b.append("Last screen changed: " + s.getLastScreenChanged() + "\n");
        b.append("Last idle check: " + s.getLastIdleCheck() + "\n");
        CellLocation changed = s.getChangedRegion();
        if (changed != null) {
            b.append("Changed row: " + changed.getStartRow() + "-" + changed.getEndRow() + "\n");
            b.append("Changed column: " + changed.getStartColumn() + "-" + changed.getEndColumn() + "\n");
        }

        if (s.isGoingBack()) {
            b.append("Going back\n");
        }

        if (extraInfo != null) {
            b.append("\nExtra information:\n");
            b.append(extraInfo + "\n");
        }

        b.append("\nLogs:\n");
        b.append(LogStore.getInstance().dump());

        return b.toString();
    }

    private String buildScreen() {
        BbsClient s = session;
        if (s == null) {
            return "";
        }

        return s.dumpScreen();
    }

    public static void setError(Throwable error) {
        ErrorReportActivity.error = error;
    }

    public void OnCancelClicked(View view) {
        dismissWithCallback();
    }

    /**
     * Any exception while building or posting the request is swallowed. The thank-you toast and
     * dismissal run either way, and the server response is only logged.
     */
    public void onReportClicked(View view) {
        try {
            // Prepare request
            AsyncHttpClient client = new AsyncHttpClient();
            JSONObject json = new JSONObject();
            json.put("platform", "android");
            json.put("version", "9.6.9");
            json.put("info", this.buildReportInfo());
            json.put("screen", this.buildScreen());
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");

            // Send request
            client.setTimeout(30000);
            // The post is asynchronous with a 30-second timeout, and the JSON body is sent as
            // UTF-8 with fields platform, version, info and screen.
            client.post(null, MoPttService.getBaseUrl() + "/api/function-error-report", entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log2.error(ErrorReportActivity.class.getSimpleName(), "Error report failed: " + responseString);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    super.onSuccess(statusCode, headers, json);
                    Log2.debug(ErrorReportActivity.class.getSimpleName(), "Error report: " + json.toString());
                }
            });
        } catch (Exception ex) {
            // Ignored
        }
        Toast.makeText(this.getContext(), "感謝您的回報，Mo PTT 愛你", Toast.LENGTH_LONG).show();
        this.dismissWithCallback();
    }

    /**
     * The callback runs before dismiss. onDestroy later nulls it, so it fires at most once per
     * shown report.
     */
    public void dismissWithCallback() {
        if (onDone != null) {
            onDone.run();
        }
        this.dismiss();
    }

    @SuppressLint("NewApi")
    public String getNetworkType() {
        String report = "unknown";
        try {
            ConnectivityManager manager = (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return "(unavailable)";
            }

            int connectionType;
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                return "no connection";
            }

            connectionType = activeNetworkInfo.getType();
            if (ConnectivityManager.TYPE_WIFI == connectionType) {
                WifiManager mainWifi = (WifiManager) getContext().getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                if (mainWifi == null) {
                    return "wifi";
                }
                WifiInfo currentWifi = mainWifi.getConnectionInfo();
                return "wifi" + currentWifi.getRssi();
            }

            if (ConnectivityManager.TYPE_MOBILE == connectionType) {
                String dBm = null;
                try {
                    TelephonyManager manager2 = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // The first cell entry is assumed to be GSM. An empty list, another cell type
                    // or a missing permission throws, and dBm stays null.
                    CellInfoGsm info = (CellInfoGsm) manager2.getAllCellInfo().get(0);
                    dBm = String.valueOf(info.getCellSignalStrength().getDbm());
                } catch (Exception ex) {
                    // Ignored
                }
                // While cellId keeps its initial -1, the mobile case yields "unknown". Otherwise,
                // for example, cellId 12 with dBm -90 gives "gsm12 cell-90", and without dBm just
                // "gsm12".
                return cellId != -1 ? "gsm" + cellId + (dBm == null ? "" : " cell" + dBm) : report;
            }

        } catch (Exception ex) {
            // Ignored
        }
        return report;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error_report_activity, container);
        this.contentView = (TextView) view.findViewById(R.id.content);
        view.findViewById(R.id.ok).setOnClickListener(this::onReportClicked);
        view.findViewById(R.id.cancel).setOnClickListener(this::OnCancelClicked);
        // The title feature is requested here, before the dialog's content is set, because
        // requestFeature is rejected once content exists.
        if (this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        error = null;
        onDone = null;
        session = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The report is built only while the text is empty, so later resumes keep the first
        // snapshot instead of rebuilding it.
        if (contentView.getText().length() == 0 && session != null) {
            this.contentView.setText(this.buildReport());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ErrorReport", this.contentView.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is set in onStart, when the dialog's window exists, to make the dialog
        // fill the screen.
        if (this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
