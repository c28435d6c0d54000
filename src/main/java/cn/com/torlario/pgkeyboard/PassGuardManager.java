/*
 * Keeps one process-wide, insertion-ordered map from string ids to PassGuardEdit keyboards and
 * forwards every per-id call to the keyboard stored under that id, so callers never hold a
 * keyboard themselves. setWebView must run before newPassGuard, because each keyboard is built on
 * the WebView stored at that moment; a later setWebView leaves existing keyboards on their old
 * page. The setters only write the keyboard's public fields, while the init, start, output and
 * destory calls go straight to the keyboard's own methods. getInstance ignores its context and
 * always returns the one eager instance.
 */
package cn.com.torlario.pgkeyboard;

import android.content.Context;
import android.webkit.WebView;

import cn.passguard.PassGuardEdit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plug-in's keyboards by id, each on the page that setWebView last gave.
 */
public class PassGuardManager {
    private static final PassGuardManager instance = new PassGuardManager();

    /**
     * Package-private; putting an id again replaces the earlier keyboard in the map without
     * calling anything on it.
     */
    Map<String, PassGuardEdit> manager = new LinkedHashMap<>();

    private WebView webView;

    public static PassGuardManager getInstance(Context context) {
        return instance;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void newPassGuard(String id) {
        // Uses whatever WebView setWebView stored last, or null if it was never called.
        manager.put(id, new PassGuardEdit(webView));
    }

    public boolean hasPassGuard(String id) {
        return manager.containsKey(id);
    }

    public void EditTextAlwaysShow(String id, boolean alwaysShow) {
        // Like every per-id method below except checkMatch, an unknown id makes get return null,
        // and this throws NullPointerException.
        manager.get(id).alwaysShow = alwaysShow;
    }

    public void setWebViewSyn(String id, boolean webViewSyn) {
        manager.get(id).webViewSyn = webViewSyn;
    }

    public void setWatchOutside(String id, boolean watchOutside) {
        manager.get(id).watchOutside = watchOutside;
    }

    public void setButtonPress(String id, boolean buttonPress) {
        manager.get(id).buttonPress = buttonPress;
    }

    public void setMaxLength(String id, int maxLength) {
        manager.get(id).maxLength = maxLength;
    }

    public void useNumberPad(String id, boolean numberPad) {
        manager.get(id).numberPad = numberPad;
    }

    public void setReorder(String id, int reorder) {
        manager.get(id).reorder = reorder;
    }

    public void setMatchRegex(String id, String matchRegex) {
        manager.get(id).matchRegex = matchRegex;
    }

    public void setInputRegex(String id, String inputRegex) {
        manager.get(id).inputRegex = inputRegex;
    }

    public void initPassGuardKeyBoard(String id) {
        manager.get(id).initPassGuardKeyBoard();
    }

    public void setCipherKey(String id, String cipherKey) {
        manager.get(id).cipherKey = cipherKey;
    }

    public void setPublicKey(String id, String publicKey) {
        manager.get(id).publicKey = publicKey;
    }

    public void setEccKey(String id, String eccKey) {
        manager.get(id).eccKey = eccKey;
    }

    public void StartPassGuardKeyBoard(String id) {
        manager.get(id).StartPassGuardKeyBoard();
    }

    public String getText(String id) {
        // Turns the field's Editable into a plain String.
        return manager.get(id).getText().toString();
    }

    public String getOutput1(String id) {
        return manager.get(id).getOutput1();
    }

    public String getOutput2(String id) {
        return manager.get(id).getOutput2();
    }

    public int getOutput3(String id) {
        return manager.get(id).getOutput3();
    }

    public String getRSAAESCiphertext2(String id) {
        return manager.get(id).getRSAAESCiphertext2();
    }

    public String getRSAAESCiphertext4(String id) {
        return manager.get(id).getRSAAESCiphertext4();
    }

    public String getSM2SM4Ciphertext(String id) {
        return manager.get(id).getSM2SM4Ciphertext();
    }

    public String getSM4Ciphertext(String id) {
        return manager.get(id).getSM4Ciphertext();
    }

    public boolean checkMatch(String id) {
        // Answers false for an unknown id instead of throwing.
        return hasPassGuard(id) && manager.get(id).checkMatch();
    }

    public void destory(String id) {
        // The entry stays in the map, so hasPassGuard still answers true and later calls under
        // this id still reach this keyboard.
        manager.get(id).destory();
    }

    public boolean hasKeyBoardShowing() {
        // False for an empty map; stops at the first keyboard that reports showing.
        return manager.values().stream().anyMatch(PassGuardEdit::isKeyBoardShowing);
    }

    public void StopPassGuardKeyBoardAll() {
        // Stops each keyboard in the order it was added.
        manager.values().forEach(PassGuardEdit::StopPassGuardKeyBoard);
    }
}
