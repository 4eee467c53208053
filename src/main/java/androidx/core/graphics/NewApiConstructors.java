/*
 * Forwards each call straight to the matching constructor of a newer platform class, so the
 * caller's own code never names that constructor and can choose a path by checking
 * Build.VERSION.SDK_INT first. The methods share no state and have no required order.
 */
package androidx.core.graphics;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.database.CursorWindow;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.hardware.fingerprint.FingerprintManager;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Keeps newer platform constructors out of callers' code; callers must check the device API level
 * before calling any of these.
 */
public final class NewApiConstructors {
    /**
     * ShortcutInfo.Builder was added in API 25, so the caller's level check has to cover that here
     * too.
     */
    public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * Needs API 28; windowSize is in bytes.
     */
    public static CursorWindow newCursorWindow(String name, long windowSize) {
        return new CursorWindow(name, windowSize);
    }

    /**
     * Needs API 29; color is packed ARGB.
     */
    public static BlendModeColorFilter newBlendModeColorFilter(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }

    /**
     * Needs API 23, as do the Cipher and Mac overloads.
     */
    public static FingerprintManager.CryptoObject newCryptoObject(Signature signature) {
        return new FingerprintManager.CryptoObject(signature);
    }

    /**
     * Same as the Signature overload, wrapping a Cipher instead.
     */
    public static FingerprintManager.CryptoObject newCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    public static FingerprintManager.CryptoObject newCryptoObject(Mac mac) {
        return new FingerprintManager.CryptoObject(mac);
    }

    public static void noOp() {
    }
}
