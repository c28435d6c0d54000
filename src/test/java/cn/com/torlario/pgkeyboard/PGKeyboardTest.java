/*
 * Drives PGKeyboard end to end on Robolectric through Example: each test calls a JavaScript-facing
 * method with callback id "cb" and keyboard id "k", presses keys on the keyboard that appears, and
 * reads the JSON message of the newest callback. Cipher outputs are decoded and then decrypted
 * with BouncyCastle under the fixed KEY, which proves exactly what the keyboard encrypted. clear
 * runs after every test, so no keyboard carries over from one test to the next.
 */
package cn.com.torlario.pgkeyboard;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import cn.passguard.PassGuardEdit;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PGKeyboardTest {
    /**
     * KEYED fills the option slots after the two ids, up to the cipher key: number pad off, no
     * reorder, max length 10, three flags, two empty regex slots, then KEY; tests change single
     * slots by string replace.
     */
    static final String KEY = "0123456789abcdef", KEYED = "false,0,10,false,true,true,'','','" + KEY + "'";
    /**
     * One provider instance is passed to every Cipher.getInstance call, so SM2 and SM4 work
     * without registering it globally.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Both keys take the 16 bytes of KEY, the same cipher key the keyboard is given; AES-128 and
     * SM4 both use 16-byte keys.
     */
    static final Key AES = new SecretKeySpec(KEY.getBytes(), "AES"), SM4 = new SecretKeySpec(KEY.getBytes(), "SM4");

    /**
     * JUnit builds a new test object for each test, so every test gets its own page, activity and
     * callback list.
     */
    final Example app = new Example();

    @After
    public void clear() {
        // Runs after every test, so no keyboard from one test shows or answers in the next.
        app.feature.clearKeyboard(app, new JSONArray().put("x"));
    }

    /** Opens keyboard "k" for callback "cb" with these array items, then presses keys. */
    JSONObject type(String method, String items, String... keys) throws Exception {
        // For example, type("openMD5Keyboard", "false", "1") calls openMD5Keyboard with
        // ['cb','k',false] and then presses 1.
        app.call(method, "['cb','k'," + items + "]");
        app.press(keys);
        return last();
    }

    JSONObject last() throws Exception {
        // Parses the message half of the newest callback; throws if no callback has arrived yet.
        return new JSONObject(app.callbacks.get(app.callbacks.size() - 1).split(" ", 2)[1]);
    }

    String cipherText(String method, String items, String... keys) throws Exception {
        // The payload is itself a JSON string, so it is parsed again to get its cipherText.
        return new JSONObject(type(method, items, keys).getString("payload")).getString("cipherText");
    }

    static String decrypt(String transformation, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, BC);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Decodes the plaintext with the platform charset, which is enough for the ASCII inputs
        // these tests type.
        return new String(cipher.doFinal(data));
    }

    @Test
    public void md5KeyboardReportsEachChange() throws Exception {
        // Presses 1, a and b; the last callback carries the MD5 of the whole input.
        assertEquals("9e3ad6527f3e163bbc1000b541436247", cipherText("openMD5Keyboard", "false", "1", "a", "b"));
        // Deleting all three characters leaves an empty input, which the payload reports as empty
        // text rather than as a cipher text.
        app.press("del", "del", "del");
        assertEquals("{\"text\":\"\"}", last().getString("payload"));
    }

    @Test
    public void aesKeyboardEncryptsUnderTheCipherKey() throws Exception {
        // The AES output is Base64, so it is decoded before being decrypted under KEY.
        assertEquals("42", decrypt("AES", AES, Base64.getDecoder().decode(cipherText("openAESKeyboard", KEYED, "4", "2"))));
    }

    @Test
    public void rsaAesKeyboardGivesBothFormsAndMd5() throws Exception {
        // A fresh RSA pair; its Base64 X.509 public key becomes the array item after the cipher
        // key.
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = ",'" + Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()) + "'";
        // With the full keyboard the two comma-separated parts are Base64: first the RSA-wrapped
        // cipher key, then the AES cipher text.
        String[] full = cipherText("openRSAAESKeyboard", KEYED + publicKey, "7").split(",");
        // Getting KEY back shows that RSA wraps the cipher key itself.
        assertEquals(KEY, decrypt("RSA/NONE/PKCS1Padding", rsa.getPrivate(), Base64.getDecoder().decode(full[0])));
        clear();
        // Setting the first slot to true selects the number pad, whose two parts come in hex
        // instead of Base64.
        String[] number = cipherText("openRSAAESKeyboard", KEYED.replace("false,0", "true,0") + publicKey, "7").split(",");
        assertEquals(KEY, decrypt("RSA/NONE/PKCS1Padding", rsa.getPrivate(), Hex.decode(number[0])));
        assertEquals("7", decrypt("AES", AES, Hex.decode(number[1])));
        // The payload also carries an MD5, checked only for its presence in the text.
        assertTrue(last().getString("payload").contains("8f14e45fceea167a5a36dedd4bea2543"));
    }

    @Test
    public void sm2KeyboardEncryptsTheKeyWithSm2AndTheInputWithSm4() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair sm2 = generator.generateKeyPair();
        // The public key is sent as hex of the uncompressed point: 04, X, then Y.
        String publicKey = ",'" + Hex.toHexString(((ECPublicKey) sm2.getPublic()).getQ().getEncoded(false)) + "'";
        String[] parts = cipherText("openSM2Keyboard", KEYED + publicKey, "s", "m").split(",");
        // Both sides use BouncyCastle's plain "SM2" transformation, so they agree on the
        // ciphertext layout.
        assertEquals(KEY, decrypt("SM2", sm2.getPrivate(), Hex.decode(parts[0])));
        // The second part is the SM4 output under KEY, the same form the SM4 keyboard gives.
        assertEquals("sm", decrypt("SM4", SM4, Hex.decode(parts[1])));
    }

    @Test
    public void sm4KeyboardEncryptsUnderTheCipherKey() throws Exception {
        assertEquals("s4", decrypt("SM4", SM4, Hex.decode(cipherText("openSM4Keyboard", KEYED, "s", "4"))));
    }

    @Test
    public void keyBasedOpenWithoutItsKeysAnswersZeroAndBuildsNothing() throws Exception {
        for (String open : new String[] {"AES", "RSAAES", "SM2", "SM4"}) {
            // Giving only the number-pad slot leaves out the cipher key, so every key-based open
            // answers message "0".
            assertEquals("0", type("open" + open + "Keyboard", "false").getString("message"));
        }
        // RSAAES with a cipher key but no public key also answers "0".
        assertEquals("0", type("openRSAAESKeyboard", KEYED).getString("message"));
        // No "done" key is on screen, so none of these opens left a keyboard showing.
        assertNull(app.key("done"));
    }

    @Test
    public void numberPadReorderMaxLengthAndInputRegexShapeTheKeyboard() throws Exception {
        // Number pad, max length 2 and input regex [0-8]: 9 is refused by the regex and 3 by the
        // length, so only the first two accepted digits are hashed.
        String cipherText = cipherText("openMD5Keyboard", "true,0,2,false,true,true,'','[0-8]'", "9", "1", "2", "3");
        assertEquals("c20ad4d76fe97759aa27a0c99bff6710", cipherText);
        // The number pad has no letter keys.
        assertNull(app.key("a"));
        // With reorder 0 the digits keep their order, so 9 sits at index 9 in the row that starts
        // with 0.
        assertEquals(9, ((ViewGroup) app.key("0").getParent()).indexOfChild(app.key("9")));
    }

    @Test
    public void outsideTouchHidesOnlyWhenAsked() throws Exception {
        // With the fifth option false, the outside touch must leave the keyboard up.
        type("openMD5Keyboard", "false,0,10,false,false");
        app.outside();
        // The "done" key is still found, so the keyboard stayed up.
        assertNotNull(app.key("done"));
        clear();
        // With only the first option given, the defaults let an outside touch hide the keyboard.
        type("openMD5Keyboard", "false");
        app.outside();
        // Null here shows that the outside touch hid the keyboard.
        assertNull(app.key("done"));
    }

    @Test
    public void hideKeyboardHidesEveryShownKeyboardAndTheRegisteredCallbackHearsEach() throws Exception {
        app.call("hideKeyboard", "[]");
        app.call("registerHideKeyBoardCallBack", "['hide']");
        // Opens a second keyboard, k2, so that two keyboards are showing when hideKeyboard runs.
        app.call("openMD5Keyboard", "['cb','k2']");
        type("openMD5Keyboard", "false");
        app.call("hideKeyboard", "[]");
        assertNull(app.key("done"));
        assertEquals(3, last().getInt("message"));
        // A callback to cb comes directly before one to the registered hide callback.
        assertTrue(app.callbacks.get(4).startsWith("cb ") && app.callbacks.get(5).startsWith("hide "));
    }

    @Test
    public void clearKeyboardForgetsKeyboardsSoAnOpenBuildsAnew() throws Exception {
        type("openMD5Keyboard", "false");
        clear();
        // clear hid the keyboard as well as forgetting it.
        assertNull(app.key("done"));
        type("openMD5Keyboard", "true");
        // Reopening id k with the number pad builds a new keyboard instead of showing the old full
        // one, so no "a" key exists.
        assertNull(app.key("a"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keyboardHeightIsTheLastShownOrZeroForAnUnknownId() throws Exception {
        int shown = type("openMD5Keyboard", "false").getInt("payload");
        // The done key sits in a row inside the keys panel, so two getParent calls reach the
        // panel; under xhdpi its pixel height is halved into dp and 22 is added, so a 400px panel
        // gives 222.
        assertEquals(Math.round(((View) app.key("done").getParent().getParent()).getHeight() / 2f) + 22, shown);
        assertEquals(shown, app.call("getKeyboardHeight", "['k']"));
        // An unknown id gives 0 rather than failing.
        assertEquals(0, app.call("getKeyboardHeight", "['none']"));
        app.press("1");
    }

    @Test
    public void checkMatchTellsWhetherTheInputMatches() throws Exception {
        // Before any keyboard exists, checkMatch answers false.
        assertEquals(false, app.call("checkMatch", "['k']"));
        type("openMD5Keyboard", "false,0,10,false,true,true,'[0-9]{3}'", "1", "2");
        // Two digits do not yet match [0-9]{3}; the third digit makes the input match.
        assertEquals(false, app.call("checkMatch", "['k']"));
        app.press("3");
        assertEquals(true, app.call("checkMatch", "['k']"));
    }

    @Test
    public void disposeDestroysEveryKeyboard() throws Exception {
        // Disposing when no keyboard exists must not fail.
        app.feature.dispose("app");
        type("openMD5Keyboard", "false");
        app.feature.dispose("app");
        // dispose hid the keyboard that was showing.
        assertNull(app.key("done"));
    }

    @Test
    public void firstOpenHandsTheConfiguredLicenceOn() throws Exception {
        type("openMD5Keyboard", "false");
        assertEquals("", PassGuardEdit.license);
    }
}
