/*
 * Stands in for the app runtime's page: PGKeyboard methods are invoked by reflection with this
 * object as their IWebview, and every callback is recorded as "id message" and printed. Each call,
 * key press or outside touch ends by idling the main looper, so work queued on the main thread
 * runs before the next step. run replays the file named by the "calls" system property, one
 * command per line: "press" with key labels, "outside", "dispose" with an app id, or a method name
 * followed by its JSON array.
 */
package cn.com.torlario.pgkeyboard;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IWebview;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app runtime on Robolectric (a page, this IWebview, one PGKeyboard) on the -Dcalls file.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements IWebview {
    final List<String> callbacks = new ArrayList<>();
    final PGKeyboard feature = new PGKeyboard();
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final WebView page = new WebView(activity);

    public Example() {
        // Puts the page into the activity's window, giving it a parent and a root view to search
        // and touch.
        activity.setContentView(page);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public WebView obtainWebview() {
        return page;
    }

    @Override
    public void callback(String callbackId, int status, String message, boolean keep) {
        callbacks.add(callbackId + " " + message);
        System.out.println("callback " + callbackId + " " + message);
    }

    Object call(String method, String array) throws Exception {
        // Only public methods taking (IWebview, JSONArray) are found; any other name throws
        // NoSuchMethodException, and errors inside the method arrive wrapped in
        // InvocationTargetException.
        Object returned = PGKeyboard.class.getMethod(method, IWebview.class, JSONArray.class).invoke(feature, this, new JSONArray(array));
        ShadowLooper.idleMainLooper();
        return returned;
    }

    void press(String... labels) {
        for (String label : labels) {
            // A label that is not on screen makes key give null, so this throws
            // NullPointerException.
            key(label).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The key with this label on the keyboard on top (added last), or null. */
    View key(String label) {
        ArrayList<View> found = new ArrayList<>();
        page.getRootView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View key = null;
        // findViewsWithText also matches parts of a text regardless of case, so only exact labels
        // count, and the last exact match wins.
        for (View view : found) {
            if (label.equals(((TextView) view).getText().toString())) {
                key = view;
            }
        }
        return key;
    }

    /**
     * Sends one ACTION_DOWN at (1, 1) to the page's parent, where it reaches whatever lies over
     * the page.
     */
    void outside() {
        ((View) page.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at the first space only, so the arguments keep their own spaces; a bare word
            // gives an empty rest.
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line);
            if (words[0].equals("press")) {
                press(rest.split(" "));
            } else if (words[0].equals("outside")) {
                outside();
            } else if (words[0].equals("dispose")) {
                feature.dispose(rest);
            } else {
                // For example, "openMD5Keyboard ['cb','k',false]" calls openMD5Keyboard; an empty
                // rest is not a JSON array and throws.
                System.out.println("returned " + call(words[0], rest));
            }
        }
    }
}
