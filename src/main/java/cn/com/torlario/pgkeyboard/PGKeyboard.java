/*
 * Connects JavaScript calls to PassGuard secure-input keyboards held by PassGuardManager, one
 * keyboard per string id. Each open method checks its key arguments and records the encryption
 * type and callback id. It then passes the argument array to basicInit, which builds and
 * configures the keyboard the first time an id is seen and then starts it. Show, text-change and
 * hide events all report through one callback id with a status flag, a message code (0 missing
 * key, 1 shown, 2 text changed, 3 hidden) and a payload. The fields result, type, id and
 * CallBackID are shared, so events from any keyboard are reported with the values left by the most
 * recent open call.
 */
package cn.com.torlario.pgkeyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.webkit.WebView;

import cn.com.torlario.constant.YUAppConstants;
import cn.com.torlario.constant.YUConfiguration;
import cn.passguard.PassGuardEdit;
import cn.passguard.doAction;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGKeyboard extends StandardFeature {
    Context mContext;

    /**
     * Replaced in basicInit by the instance obtained with the activity context; until an open call
     * runs, hideKeyboard, checkMatch and the other methods use this one.
     */
    PassGuardManager passGuardManager = PassGuardManager.getInstance(null);
    String id;
    /**
     * Chosen by the open method and read by the text watcher when the text changes, to pick which
     * ciphertext getter to report.
     */
    Type type;

    enum Type {
        MD5, AES, RSAAES, SM2, SM3, SM4
    }

    WebView webView;

    /**
     * One JSON object reused for every callback; each event overwrites status, message and payload
     * before it is sent.
     */
    JSONObject result;

    IWebview iWebview;

    /**
     * Callback id used for every event; taken from array index 0.
     */
    String CallBackID;

    /**
     * Optional second callback, set by registerHideKeyBoardCallBack, that also receives the hide
     * event.
     */
    String HideCallBackID;

    private boolean isNumber;

    /**
     * Height in dip from the last show event of any keyboard, not kept per id.
     */
    private int height;

    /**
     * Serializes keyboard creation in basicInit with the destroy loop in clearKeyboard.
     */
    Object lock = new Object();

    //普通MD5加密键盘
    public String openMD5Keyboard(IWebview iWebview, JSONArray array) {
        // MD5 needs no key, so this goes straight to basicInit, which also reads the callback id
        // from index 0.
        result = new JSONObject();
        type = Type.MD5;
        basicInit(array, iWebview, null, null, null);
        return null;
    }

    //普通AES加密键盘
    public String openAESKeyboard(IWebview iWebview, JSONArray array) {
        result = new JSONObject();
        type = Type.AES;
        // Read before the key check so the missing-key answer can reach the caller without
        // basicInit running.
        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        // With no cipher key at index 10 no keyboard is opened; the caller gets status true,
        // message "0" and a text naming the missing factor.
        if (TextUtils.isEmpty(cipherKey)){
            try {
                result.put("status", true);
                result.put("message", "0");
                result.put("payload", "无加密因子");
                JSUtil.execCallback(iWebview, CallBackID, result,
                        JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", "" + e);
            }
            return null;
        }
        basicInit(array, iWebview, cipherKey, null, null);
        return null;
    }

    //RSA+AES加密键盘
    public String openRSAAESKeyboard(IWebview iWebview, JSONArray array) {
        result = new JSONObject();
        type = Type.RSAAES;
        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        String pubKey = array.optString(11, "");
        // Both the cipher key (index 10) and the RSA public key (index 11) are required; if either
        // is empty nothing opens and message "0" is sent.
        if (!TextUtils.isEmpty(cipherKey) && !TextUtils.isEmpty(pubKey)) {
            basicInit(array, iWebview, cipherKey, pubKey, null);
        }else {
            try {
                result.put("status", true);
                result.put("message", "0");
                result.put("payload", "无加密因子和RSA加密公钥");
                JSUtil.execCallback(iWebview, CallBackID, result,
                        JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", "" + e);
            }
        }
        return null;
    }

    //SM2加密键盘
    public String openSM2Keyboard(IWebview iWebview, JSONArray array) {
        result = new JSONObject();
        type = Type.SM2;
        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        String pubKey = array.optString(11, "");
        if (!TextUtils.isEmpty(pubKey) && !TextUtils.isEmpty(cipherKey)) {
            // The public key from index 11 is passed as the ECC key, not as the RSA key.
            basicInit(array, iWebview, cipherKey, null, pubKey);
        } else {
            try {
                result.put("status", true);
                result.put("message", "0");
                result.put("payload", "无加密因子和SM2公钥");
                JSUtil.execCallback(iWebview, CallBackID, result,
                        JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", "" + e);
            }
        }
        return null;
    }


    //SM4加密键盘
    public String openSM4Keyboard(IWebview iWebview, JSONArray array) {
        result = new JSONObject();
        type = Type.SM4;
        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        if (TextUtils.isEmpty(cipherKey)){
            try {
                result.put("status", true);
                result.put("message", "0");
                result.put("payload", "无加密因子");
                JSUtil.execCallback(iWebview, CallBackID, result,
                        JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", "" + e);
            }
            return null;
        }
        basicInit(array, iWebview, cipherKey, null ,null);
        return null;
    }



    /**
     * Argument layout: 0 callback id, 1 keyboard id, 2 number pad, 3 reorder (default 1), 4 max
     * length (default 100), 5 always show, 6 hide on outside touch (default true), 7 button press
     * (default true), 8 match regex, 9 input regex; indices 10 and 11 hold the keys read by the
     * open methods.
     */
    public void basicInit(JSONArray array, IWebview iWebview, String cipherKey, String rsaPublicKey, String eccKey) {
        this.iWebview = iWebview;
        Context context = iWebview.getActivity();
        this.mContext = context;
        webView = iWebview.obtainWebview();
        CallBackID = array.optString(0);
        id = array.optString(1);
        isNumber = array.optBoolean(2, false);
        int reorder = array.optInt(3, 1);
        int maxLength = array.optInt(4, 100);
        boolean alwaysShow = array.optBoolean(5, false);
        boolean watchOutside = array.optBoolean(6, true);
        boolean buttonPress = array.optBoolean(7,true);
        String matchRegex = array.optString(8);
        String inputReg = array.optString(9);

        passGuardManager = PassGuardManager.getInstance(mContext);
        // This setup runs only for a new id; reopening an existing id skips it, so options from
        // later calls are not applied to the keyboard. The isNumber field is still updated, and it
        // changes which RSA+AES ciphertext the watcher reports.
        if (!passGuardManager.hasPassGuard(id)) {
            synchronized (lock) {
                //setLicense 设置passguard的商业授权(需要配置)
                YUConfiguration configuration = YUConfiguration.getInstance(mContext.getApplicationContext(), YUAppConstants.webappId);
                // The license is read from the app configuration under this literal property name
                // and set before the keyboard is created.
                String keyboardLicense = configuration.getProperty("YUAppConstants.keyboardLicense");
                PassGuardEdit.setLicense(keyboardLicense);
                passGuardManager.setWebView(this.webView);
                passGuardManager.newPassGuard(id);
                passGuardManager.EditTextAlwaysShow(id, alwaysShow);
                passGuardManager.setWebViewSyn(id, true);
                passGuardManager.setWatchOutside(id, watchOutside);//touch外部时是否隐藏键盘，true：隐藏键盘
                passGuardManager.setButtonPress(id, buttonPress);
                passGuardManager.setMaxLength(id, maxLength);
                passGuardManager.useNumberPad(id, isNumber);
                passGuardManager.setReorder(id, reorder);// 密码键盘是否乱序，0：不乱序；1：乱序；
                if (!TextUtils.isEmpty(matchRegex)) {
                    passGuardManager.setMatchRegex(id, matchRegex);
                }
                if (!TextUtils.isEmpty(inputReg)) {
                    passGuardManager.setInputRegex(id, inputReg);
                }
                passGuardManager.initPassGuardKeyBoard(id);
            }

        }
        // Keys are applied on every open, so reopening with new keys replaces them on the existing
        // keyboard.
        if (!TextUtils.isEmpty(cipherKey)) {
            passGuardManager.setCipherKey(id, cipherKey);
        }
        if (!TextUtils.isEmpty(rsaPublicKey)) {
            passGuardManager.setPublicKey(id, rsaPublicKey);
        }
        if (!TextUtils.isEmpty(eccKey)) {
            passGuardManager.setEccKey(id, eccKey);
        }
        // Removed first, so a reopen adds it once.
        passGuardManager.manager.get(id).removeTextChangedListener(textWatcher);
        passGuardManager.manager.get(id).addTextChangedListener(textWatcher);
        passGuardManager.manager.get(id).setKeyBoardShowAction(new doAction() {

            @Override
            public void doActionFunction() {
                // Example: if px2dip returns 300 for the keyboard's pixel height, 322 is stored in
                // height and sent as the payload with message 1.
                height = DensityUtil.px2dip(mContext,passGuardManager.manager.get(id).getKeyboardHeight()) + 22;
                try {
                    result.put("payload", height);
                    result.put("status", true);
                    result.put("message", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSUtil.execCallback(iWebview, CallBackID, result,
                        JSUtil.OK, true);
            }
        });
        passGuardManager.manager.get(id).setKeyBoardHideAction(new doAction() {

            @Override
            public void doActionFunction() {
                try {
                    result.put("payload", id);
                    result.put("status", true);
                    result.put("message", 3);
                    // The watcher is detached on hide, so typing after a hide goes unreported
                    // until the next open call adds it back.
                    passGuardManager.manager.get(id).removeTextChangedListener(textWatcher);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSUtil.execCallback(iWebview, CallBackID, result,
                        JSUtil.OK, true);
                // The hide event also goes to the registered hide callback, if one is set, with
                // the same result object.
                if (!TextUtils.isEmpty(HideCallBackID)) {
                    JSUtil.execCallback(iWebview, HideCallBackID, result, JSUtil.OK, true);
                }
            }
        });
        // Started only after both actions are attached, so the show action is in place when the
        // keyboard appears.
        passGuardManager.StartPassGuardKeyBoard(id);
    }

    /**
     * A single watcher instance shared by all keyboards; it reads the id and type fields when it
     * fires, not when it was attached.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("text", passGuardManager.getText(id));
                // When getOutput3 is non-zero the ciphertext follows type: MD5 reports getOutput2,
                // AES getOutput1, RSAAES one of two getters chosen by isNumber plus an md5 entry,
                // SM2 and SM4 their own getters; any other type sends only the text.
                if (passGuardManager.getOutput3(id) != 0) {
                    if (type == Type.AES) {
                        payload.put("cipherText", passGuardManager.getOutput1(id));
                    } else if (type == Type.MD5) {
                        payload.put("cipherText", passGuardManager.getOutput2(id));
                    } else if (type == Type.RSAAES) {
                        if (isNumber) {
                            payload.put("cipherText", passGuardManager.getRSAAESCiphertext4(id));
                        } else {
                            payload.put("cipherText", passGuardManager.getRSAAESCiphertext2(id));
                        }
                        payload.put("md5", passGuardManager.getOutput2(id));
                    }else if (type == Type.SM2) {
                        payload.put("cipherText", passGuardManager.getSM2SM4Ciphertext(id));
                    }else if (type == Type.SM4) {
                        payload.put("cipherText", passGuardManager.getSM4Ciphertext(id));
                    }
                } else {
                    // When getOutput3 is zero and any of these getters returns null, the event is
                    // dropped unless before is 1; a single-character deletion still reaches the
                    // caller, with only the text in the payload.
                    if (passGuardManager.getOutput2(id) == null || passGuardManager.getOutput1(id) == null || passGuardManager.getRSAAESCiphertext2(id) == null || passGuardManager.getRSAAESCiphertext4(id) == null || passGuardManager.getSM2SM4Ciphertext(id) == null) {
                        if (before != 1) {
                            return;
                        }
                    }
                }
                // The payload is sent as a JSON string, and message "2" is a string, while the
                // show and hide events use the numbers 1 and 3.
                result.put("payload", payload.toString());
                result.put("status", true);
                result.put("message", "2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSUtil.execCallback(iWebview, CallBackID, result,
                    JSUtil.OK, true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {


        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    @Override
    public void dispose(String appid) {
        // Destroys every keyboard the manager holds before the base class finishes disposing.
        Set set = passGuardManager.manager.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            passGuardManager.destory(key);
        }
        super.dispose(appid);
    }

    //关闭键盘
    public void hideKeyboard(IWebview iWebview, JSONArray data) {
        // Stops all keyboards, not just one id, and does nothing when none is showing.
        if (passGuardManager.hasKeyBoardShowing()) {
            passGuardManager.StopPassGuardKeyBoardAll();
        }
    }

    //注册隐藏键盘回调事件
    public void registerHideKeyBoardCallBack(IWebview iWebview, JSONArray array) {
        // Index 0 holds the hide callback id; a later call replaces it, and an empty value means
        // the hide callback is skipped.
        HideCallBackID = array.optString(0);
    }

    //注销键盘
    public void clearKeyboard(IWebview iWebview, JSONArray data) {
        // Every keyboard is destroyed whatever id is given. The id is not read.
        synchronized (lock) {
            try {
                if (passGuardManager != null) {
                    Set set = passGuardManager.manager.entrySet();
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String key = (String) entry.getKey();
                        passGuardManager.destory(key);
                        // Removing through the iterator lets the loop keep going while emptying
                        // the map, so the manager holds no keyboards afterwards.
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                // Any failure while destroying is printed and not reported to the caller.
                e.printStackTrace();
            }
        }
    }

    //获取键盘高度
    public int getKeyboardHeight(IWebview iWebview, JSONArray data) {
        String id = data.optString(0);
        // Returns the height from the last show of any keyboard, not necessarily this id; an
        // unknown id gives 0, and so does a known id before its first show.
        if (passGuardManager.hasPassGuard(id)) {
            return height;
        }
        return 0;
    }

    //校验输入是否匹配
    public boolean checkMatch(IWebview iWebview, JSONArray data) {
        String id = data.optString(0);
        // The check is left to the manager, which uses the match regex set for this id when it was
        // created.
        return passGuardManager.checkMatch(id);
    }
}
