package se.ralbevex.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for drawing the page: Robolectric's WebView never takes a frame (its stand-in
 * provider swallows setFrame), so it has no size and no drawing cache. This shadow runs View's own
 * setFrame, so the WebView gets the size that its parent lays out.
 */
@Implements(WebView.class)
public class DrawnWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct runs View's own setFrame rather than this shadow, so there is no recursion; it
        // returns whether the frame changed.
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
