/*
 * Builds and shows a full-screen diagnostic report after an error, and can post that report as
 * JSON to a server. showReport stores the error, the session and a dismiss callback in static
 * fields before it shows a new dialog, so the instance reads this shared state rather than
 * arguments, and onDestroy clears it again. onResume fills the text view once from buildReport,
 * which joins the cached diagnostics with the session's current screen text. The send and close
 * buttons both end in runCallbackAndDismiss, which runs the stored callback and then dismisses the
 * dialog.
 */
package mong.moptt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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

import app.ansi.AppLog;
import app.ansi.ScreenBuffer;

import java.net.SocketException;
import java.util.Iterator;

import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PageState;
import mong.moptt.ptt.PttClient;
import mong.moptt.service.TokenProvider;

import org.json.JSONObject;

public class ErrorReportDialog extends DialogFragment {

	/**
	 * Holds the diagnostics text after its first build, so the view and the sent report share one
	 * copy. It belongs to each instance, so a new dialog builds it afresh, and the screen text is
	 * never cached.
	 */
	private String cachedReport = null;
	/**
	 * Static so that showReport can hand values to a dialog that does not exist yet; only one
	 * report's state is kept at a time, and a second showReport overwrites the first.
	 */
	static Runnable dismissCallback = null;

	/**
	 * Session whose state stack, timing values and screen are dumped; when it is null, the States
	 * section stays empty and the screen text is "".
	 */
	@SuppressWarnings("FieldCanBeLocal") static EmailVerifyPage pttSession = null;
	static Throwable lastError = null;
	TextView reportView;
	/**
	 * Free text set through setExtraInfo. onDestroy does not clear it, so it carries into later
	 * reports until it is replaced.
	 */
	static String extraInfo = null;

	/**
	 * Avoids repeating the maker when the model already starts with it: "Google" and "Google
	 * Pixel" give "Google Pixel", while "samsung" and "SM-G960F" give "samsung SM-G960F". The
	 * check is case-sensitive.
	 */
	private String deviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public static void setExtraInfo(String info) {
		extraInfo = info;
	}

	/**
	 * The context must be a FragmentActivity or the cast throws ClassCastException. The statics
	 * are set before show because the new dialog's onResume reads them.
	 */
	public static void showReport(Context context, Throwable error, EmailVerifyPage session, Runnable callback) {
		ErrorReportDialog.setLastError(error);
		dismissCallback = callback;
		pttSession = session;
		ErrorReportDialog reportDialog = new ErrorReportDialog();
		reportDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "Error Reporter");
	}

	private String buildReport() {

		StringBuilder reportText = new StringBuilder();
		// The added newline leaves a blank line between the diagnostics block and the Screen
		// heading.
		String diagnosticsText = buildDiagnostics() + "\n";
		reportText.append(diagnosticsText);

		reportText.append("Screen:" + "\n");
		String screenText = getScreenText();
		reportText.append(screenText);

		return reportText.toString();
	}

	private String buildDiagnostics() {
		// Later calls, such as the one from sendReport, return the same text that was built when
		// the view first filled.
		if (cachedReport != null)
			return cachedReport;

		StringBuilder diagnostics = new StringBuilder();
		PttClient pttSession = ErrorReportDialog.pttSession;
		StackTraceElement[] traces;
		Iterator<PageState> stateItr;
		diagnostics.append("App version:\n");
		diagnostics.append("10.6.8 for Android" + "\n");

		diagnostics.append("\n");
		diagnostics.append("Android version:" + "\n");
		diagnostics.append(Build.VERSION.RELEASE + "\n");

		diagnostics.append("\n");
		diagnostics.append("Device:\n");
		diagnostics.append(deviceName() + "\n");

		// Uses getContext, so this must run while the fragment is attached.
		TelephonyManager networkManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		diagnostics.append("\n");
		diagnostics.append("Network: " + (networkManager != null ? networkManager.getNetworkOperatorName() : "(unavailable)") + " " + getNetworkType() + "\n");

		// DebugReport appends its own section to the same builder, between the network line and
		// the stack trace.
		DebugReport.appendReport(this, diagnostics);

		diagnostics.append("\n");
		diagnostics.append("Stack trace:\n");
		if (lastError != null) {
			diagnostics.append(lastError.getClass().getName() + "\n");
			if (lastError.getMessage() != null)
				diagnostics.append(lastError.getMessage() + "\n");
			traces = lastError.getStackTrace();
			for (StackTraceElement trace : traces) {
				// For a SocketException every frame is kept. Otherwise only frames whose class
				// starts with "mong" are listed, so a trace with no such frames prints just the
				// class name and message.
				if (lastError instanceof SocketException || trace.getClassName().startsWith("mong"))
					diagnostics.append("at " + trace.getClassName() + "." + trace.getMethodName() + "(" + trace.getFileName() + ":" + trace.getLineNumber() + ")\n");
			}
		}

		diagnostics.append("\n");
		diagnostics.append("States:\n");

		if (pttSession != null) {
		// Lists the stacked states in iterator order, then the current state marked with a leading
		// dash.
		for (stateItr = pttSession.getStateStack().iterator(); stateItr.hasNext(); ) {
			PageState pageState = stateItr.next();
			diagnostics.append(pageState.getLabel() + "\n");
		}

		if (pttSession.getCurrentState() != null)
			diagnostics.append("-" + pttSession.getCurrentState().getLabel() + "\n");

		diagnostics.append("\n");
		diagnostics.append("Screen change wait: " + pttSession.getScreenChangeWait() + "\n");
		diagnostics.append("Last screen changed: " + pttSession.getLastScreenChanged() + "\n");
		diagnostics.append("Last idle check: " + pttSession.getLastIdleCheck() + "\n");

		// Reports the row and column range that the buffer records as changed.
		ScreenBuffer screen = pttSession.getScreenBuffer();
		if (screen != null) {
			diagnostics.append("Changed row: " + screen.getStartRow() + "-" + screen.getEndRow() + "\n");
			diagnostics.append("Changed column: " + screen.getMinCol() + "-" + screen.getMaxCol() + "\n");
		}
		if (pttSession.isGoingBack()) {
			diagnostics.append("Going back" + "\n");
		}
		}

		if (extraInfo != null) {
			diagnostics.append("\n");
			diagnostics.append("Extra information:" + "\n");
			diagnostics.append(extraInfo + "\n");
		}

		diagnostics.append("\n");
		diagnostics.append("Logs:" + "\n");
		diagnostics.append(AppLogger.getInstance().dump());

		cachedReport = diagnostics.toString();

		return cachedReport;
	}

	private String getScreenText() {
		if (pttSession == null)
			return "";

		return pttSession.getScreenText();
	}

	public static void setLastError(Throwable error) {
		lastError = error;
	}

	public void OnCancelClicked(View sender) {
		runCallbackAndDismiss();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A dialog restored from saved state is dismissed at once, because onDestroy has already
		// cleared the static error, session and callback it would report on.
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.error_report_dialog, container);

		reportView = dialog.findViewById(R.id.Report_ReportView);

		dialog.findViewById(R.id.Report_SendButton).setOnClickListener(this::sendReport);

		dialog.findViewById(R.id.Report_CloseButton).setOnClickListener(this::OnCancelClicked);

		// The no-title feature must be requested before the dialog content is shown, so it is done
		// while the view is created rather than in onStart.
		if (this.getDialog().getWindow() != null)
			this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the statics stops a later dialog from reporting an old error or running an old
		// callback, and drops the reference to the session.
		lastError = null;
		dismissCallback = null;
		pttSession = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Builds only while the view is empty, so returning to the dialog does not rebuild or
		// reset the text.
		if (reportView.getText().length() == 0)
			reportView.setText(buildReport());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown text under "ErrorReport"; on restore, onActivityCreated dismisses the
		// dialog instead of reading it.
		outState.putString("ErrorReport", reportView.getText().toString());
	}

	@Override
	public void onStart() {
		super.onStart();

		// Stretches the window to fill the screen; this is done in onStart because the dialog
		// window exists by then.
		if (this.getDialog().getWindow() != null)
			this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void sendReport(View sender) {
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			JSONObject message = new JSONObject();
			message.put("platform", "android");
			message.put("version", "10.6.8");
			// Sends the diagnostics and the screen as separate fields rather than as the combined
			// buildReport text.
			message.put("info", buildDiagnostics());
			message.put("screen", getScreenText());
			StringEntity input = new StringEntity(message.toString(), "UTF-8");
			client.setTimeout(30 * 1000);
			// The endpoint is the value TokenProvider returns with "/api/error-report" appended.
			// The request is asynchronous, so its result is only logged later through the handler.
			client.post(null, TokenProvider.getToken() + "/api/error-report", input, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					AppLog.debug(ErrorReportDialog.class.getSimpleName(), "Error report failed: " + responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject resultMessage) {
					super.onSuccess(statusCode, headers, resultMessage);
					AppLog.info(ErrorReportDialog.class.getSimpleName(), "Error report: " + resultMessage.toString());
				}
			});

		} catch (Exception e) {
			// Don't report anything.
		}
		// The toast and dismissal run right after the request is queued, whether the request later
		// succeeds or fails, and also after any exception caught above.
		Toast.makeText(getContext(), "感謝您的回報，Mo PTT 愛你", Toast.LENGTH_LONG).show();
		runCallbackAndDismiss();
	}

	/**
	 * Runs the callback before dismissing so the caller can react first; the dialog is still
	 * dismissed when no callback was given.
	 */
	public void runCallbackAndDismiss() {
		if (dismissCallback != null)
			dismissCallback.run();

		dismiss();
	}

	/**
	 * Returns a short label: "(unavailable)" with no connectivity service, "no connection" when no
	 * network is active, for example "wifi rssi:-55db" on Wi-Fi, "mobile", or "unknown " plus the
	 * numeric type. Any exception gives "unknown".
	 */
	public String getNetworkType() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null)
				return "(unavailable)";

			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting())
				return "no connection";

			int NetworkType = activeNetwork.getType();
			if (NetworkType == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiMgr = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Without a Wi-Fi manager the signal strength cannot be read, so only the bare
				// label is returned.
				if (wifiMgr == null)
					return "wifi";
				else {
					WifiInfo wifi = wifiMgr.getConnectionInfo();
					return "wifi rssi:" + wifi.getRssi() + "db";
				}
			} else if (NetworkType == ConnectivityManager.TYPE_MOBILE) {
				return "mobile";
			} else {
				return "unknown " + NetworkType;
			}

		} catch (Exception ignored) {
		}

		return "unknown";
	}
}
