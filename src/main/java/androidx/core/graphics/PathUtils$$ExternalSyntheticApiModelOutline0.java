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
public final /* synthetic */ class PathUtils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ ShortcutInfo.Builder m(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * Needs API 28; windowSize is in bytes.
     */
    public static /* synthetic */ CursorWindow m(String name, long windowSize) {
        return new CursorWindow(name, windowSize);
    }

    /**
     * Needs API 29; color is packed ARGB.
     */
    public static BlendModeColorFilter m(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }

    /**
     * Needs API 23, as do the Cipher and Mac overloads.
     */
    public static FingerprintManager.CryptoObject m(Signature signature) {
        return new FingerprintManager.CryptoObject(signature);
    }

    public static FingerprintManager.CryptoObject m(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    public static FingerprintManager.CryptoObject m(Mac mac) {
        return new FingerprintManager.CryptoObject(mac);
    }

    public static void m() {
    }
}
