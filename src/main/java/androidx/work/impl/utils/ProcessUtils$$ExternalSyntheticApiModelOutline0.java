/*
 * Static helpers that each do one platform operation: building a class loader or an encryption
 * pattern, setting a window's display-cutout mode, or starting a foreground service. All share the
 * name m and differ only by parameter types, so the argument list picks which one runs.
 */
package androidx.work.impl.utils;

import android.app.Notification;
import android.media.MediaCodec;
import android.view.WindowManager;

import androidx.work.impl.foreground.SystemForegroundService;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class ProcessUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * The new loader looks in the path str for classes before delegating to classLoader as its
     * parent.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static MediaCodec.CryptoInfo.Pattern m(int blocksToEncrypt, int blocksToSkip) {
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }

    // Intentionally empty outline.
    public static void m() {}

    public static void m(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    /**
     * The type goes straight to the platform call, which promotes the service to the foreground
     * with notification shown under id.
     */
    public static void m(SystemForegroundService systemForegroundService, int id, Notification notification, int foregroundServiceType) {
        systemForegroundService.startForeground(id, notification, foregroundServiceType);
    }
}
