package app.compat;

import android.view.ContentInfo;
import android.view.View;

import java.util.Objects;

public abstract class ReceiveContentHelper {

    /**
     * Returns the mime types that a given view is able to receive.
     */
    public static String[] getReceiveMimeTypes(View view) {
        return view.getReceiveContentMimeTypes();
    }

    /**
     * Hands the payload to the view. Returns null if the view returns null,
     * the given payload if the view returns it unchanged, else a new wrapper.
     */
    public static ContentInfoCompat performReceiveContent(View view, ContentInfoCompat payload) {
        // Throws NullPointerException if the platform stub holds no ContentInfo, so the view is
        // never called with null.
        ContentInfo frameworkPayload = Objects.requireNonNull(payload.platformStub.getContentInfo());
        ContentInfo result = view.performReceiveContent(frameworkPayload);
        if (result == null) {
            return null;
        }


        // Identity check: when the view hands back the very object it received, the caller's own
        // wrapper is returned, so callers can compare results by reference.
        if (result == frameworkPayload) {
            return payload;
        }
        return new ContentInfoCompat(new ContentInfoPlatform(result));
    }

    /**
     * Sets the given ReceiveContentListener on the given view to be used for custom content insertion.
     */
    public static void setReceiveListener(View view, String[] receiveMimeTypes, ReceiveContentListener listener) {
        if (listener == null) {
            view.setOnReceiveContentListener(receiveMimeTypes, null);
            return;
        }


        // A non-null listener is wrapped in an adapter. A null listener clears any listener on the
        // view instead.
        view.setOnReceiveContentListener(receiveMimeTypes, new ReceiveListenerAdapter(listener));
    }
}
