/*
 * Stand-in for the PassGuard keyboard SDK's PassGuardEdit: an EditText (one '*' a character) whose
 * keyboard, at the bottom of the page's window, keeps the input. K: the cipher key's bytes (UTF-8 on Android).
 * Outputs, null for an empty input or a missing key: 1 Base64 of AES/ECB/PKCS5Padding(input) under K;
 * 2 hex MD5(input); 3 input length; SM4 hex of SM4/ECB/PKCS7Padding(input) under K; RSAAES2 (full
 * keyboard) Base64 of RSA/ECB/PKCS1Padding(K) under the public key (Base64 X.509), "," and output 1;
 * RSAAES4 (number pad) both parts in hex; SM2SM4 hex of SM2 (C1C2C3) of K under the public key (hex
 * 04||X||Y, sm2p256v1), "," and SM4. Always-show keeps the keyboard up against "done" and outside
 * touches; webview sync pads the page by its height; without button press keys are flat.
 */
package cn.passguard;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Hex;

public class PassGuardEdit extends EditText {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    public static String license;

    private final View page;
    private final StringBuilder input = new StringBuilder();
    public String cipherKey, publicKey, eccKey, matchRegex = ".*", inputRegex = ".";
    public boolean alwaysShow, webViewSyn, watchOutside, buttonPress, numberPad;
    public int maxLength, reorder;
    private doAction showAction, hideAction;
    private FrameLayout overlay;
    private LinearLayout keys;

    public PassGuardEdit(View page) {
        super(page.getContext());
        this.page = page;
    }

    public static void setLicense(String license) {
        PassGuardEdit.license = license;
    }

    public void setKeyBoardShowAction(doAction showAction) {
        this.showAction = showAction;
    }

    public void setKeyBoardHideAction(doAction hideAction) {
        this.hideAction = hideAction;
    }

    public void initPassGuardKeyBoard() {
        List<String> labels = new ArrayList<>(Arrays.asList((numberPad ? "0123456789" : "0123456789abcdefghijklmnopqrstuvwxyz").split("")));
        if (reorder == 1) {
            Collections.shuffle(labels);
        }
        labels.add("del");
        labels.add("done");
        keys = new LinearLayout(getContext());
        keys.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < labels.size(); i++) {
            if (i % 10 == 0) {
                row = new LinearLayout(getContext());
                keys.addView(row);
            }
            Button key = new Button(getContext());
            String label = labels.get(i);
            key.setText(label);
            key.setAllCaps(false);
            if (!buttonPress) {
                key.setBackgroundColor(Color.LTGRAY);
            }
            key.setOnClickListener(v -> press(label));
            row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        overlay = new FrameLayout(getContext());
        overlay.addView(keys, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        overlay.setOnTouchListener((v, event) -> {
            if (watchOutside && !alwaysShow) {
                StopPassGuardKeyBoard();
            }
            return false;
        });
    }

    private void press(String label) {
        if (label.equals("done")) {
            if (!alwaysShow) {
                StopPassGuardKeyBoard();
            }
        } else if (label.equals("del")) {
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
                getText().delete(input.length(), input.length() + 1);
            }
        } else if (input.length() < maxLength && label.matches(inputRegex)) {
            input.append(label);
            getText().append('*');
        }
    }

    public void StartPassGuardKeyBoard() {
        if (isKeyBoardShowing()) {
            return;
        }
        ((ViewGroup) page.getRootView().findViewById(android.R.id.content)).addView(overlay);
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                overlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                page.setPadding(0, 0, 0, webViewSyn ? keys.getHeight() : 0);
                showAction.doActionFunction();
            }
        });
    }

    public void StopPassGuardKeyBoard() {
        if (!isKeyBoardShowing()) {
            return;
        }
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        page.setPadding(0, 0, 0, 0);
        hideAction.doActionFunction();
    }

    public boolean isKeyBoardShowing() {
        return overlay != null && overlay.getParent() != null;
    }

    public void destory() {
        StopPassGuardKeyBoard();
        overlay = null;
    }

    public int getKeyboardHeight() {
        return keys.getHeight();
    }

    public boolean checkMatch() {
        return input.toString().matches(matchRegex);
    }

    public String getOutput1() {
        return output(() -> Base64.getEncoder().encodeToString(encrypt("AES", "PKCS5Padding")));
    }

    public String getOutput2() {
        return output(() -> Hex.toHexString(MessageDigest.getInstance("MD5").digest(input.toString().getBytes())));
    }

    public int getOutput3() {
        return input.length();
    }

    public String getRSAAESCiphertext2() {
        return output(() -> Base64.getEncoder().encodeToString(rsa()) + "," + getOutput1());
    }

    public String getRSAAESCiphertext4() {
        return output(() -> Hex.toHexString(rsa()) + "," + Hex.toHexString(encrypt("AES", "PKCS5Padding")));
    }

    public String getSM2SM4Ciphertext() {
        return output(() -> Hex.toHexString(sm2()) + "," + getSM4Ciphertext());
    }

    public String getSM4Ciphertext() {
        return output(() -> Hex.toHexString(encrypt("SM4", "PKCS7Padding")));
    }

    private String output(Callable<String> output) {
        try {
            return input.length() == 0 ? null : output.call();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] encrypt(String algorithm, String padding) throws Exception {
        return encrypt(algorithm + "/ECB/" + padding, new SecretKeySpec(cipherKey.getBytes(), algorithm), input.toString().getBytes());
    }

    private byte[] rsa() throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        return encrypt("RSA/ECB/PKCS1Padding", key, cipherKey.getBytes());
    }

    private byte[] sm2() throws Exception {
        ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        Key key = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(curve.getCurve().decodePoint(Hex.decode(eccKey)), curve));
        return encrypt("SM2", key, cipherKey.getBytes());
    }

    private static byte[] encrypt(String transformation, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, BC);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
