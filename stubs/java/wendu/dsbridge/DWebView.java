// Stand-in for DSBridge's DWebView (wendu.dsbridge, not served by the registry): a WebView whose
// page calls Java objects registered by namespace. The page calls
// window._dsbridge.call("namespace.method", "{\"data\":...,\"_dscbstub\":\"cb\"}"); the method gets
// (data, handler) and its replies are passed to window[cb](value) in the page.
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class DWebView extends WebView {
    private final Map<String, Object> objects = new HashMap<>();

    public DWebView(Context context) {
        this(context, null);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String name, String argStr) {
                return dispatch(name, argStr);
            }
        }, "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    public void removeJavascriptObject(String namespace) {
        objects.remove(namespace == null ? "" : namespace);
    }

    /** Calls the page's handler: window._handleMessageFromNative({method, data: JSON args}). */
    public void callHandler(String method, Object[] args) {
        org.json.JSONArray data = new org.json.JSONArray();
        if (args != null) for (Object a : args) data.put(a);
        String msg = "{\"method\":" + JSONObject.quote(method) + ",\"data\":" + JSONObject.quote(data.toString()) + "}";
        post(() -> evaluateJavascript("window._handleMessageFromNative&&window._handleMessageFromNative(" + msg + ");", null));
    }

    String dispatch(String name, String argStr) {
        int dot = name.lastIndexOf('.');
        Object target = objects.get(dot < 0 ? "" : name.substring(0, dot));
        String method = name.substring(dot + 1);
        if (target == null) return "{\"code\":-1}";
        try {
            JSONObject args = new JSONObject(argStr == null ? "{}" : argStr);
            Object data = args.opt("data");
            String cb = args.optString("_dscbstub", null);
            // Only the asynchronous form taking an Object and a CompletionHandler is looked up, so
            // a one-argument method that returns its result, which DSBridge also calls, is not
            // found here and the call answers code -1.
            Method m = target.getClass().getMethod(method, Object.class, CompletionHandler.class);
            // as DSBridge: only @JavascriptInterface methods, also of a class private to its file
            if (!m.isAnnotationPresent(JavascriptInterface.class)) return "{\"code\":-1}";
            m.setAccessible(true);
            m.invoke(target, data, new CompletionHandler<Object>() {
                public void complete(Object value) { reply(cb, value, true); }
                public void complete() { reply(cb, null, true); }
                public void setProgressData(Object value) { reply(cb, value, false); }
            });
            return "{\"code\":0}";
        } catch (Exception e) {
            return "{\"code\":-1}";
        }
    }

    private void reply(String cb, Object value, boolean done) {
        if (cb == null) return;
        String js = "window." + cb + "&&window." + cb + "(" + JSONObject.quote(String.valueOf(value)) + ");"
                + (done ? "delete window." + cb + ";" : "");
        post(() -> evaluateJavascript(js, null));
    }
}
