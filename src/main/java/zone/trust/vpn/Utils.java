/*
 * Stateless static helpers used across the UI. They detect a TV, convert dp to pixels, check the
 * active network for internet, pick a server title, open an HTTP download, copy streams, and drive
 * the shield's pulse and busy visuals.
 */
package zone.trust.vpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    public static boolean isAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Scales by the display density, e.g. 16 dp at a density of 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean deviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities, as when no network is active, count as offline. Only the internet
        // capability is checked, not whether the network is validated.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // "Name, City" titles show as they are; without a title the server's domain is shown
    public static String formatServerTitle(Context context, String title, String name) {
        // Falls back to name when title is null or empty, and to an empty string when name is null
        // too, so the result is never null.
        if (title != null && !title.isEmpty())
            return title;
        return name == null ? "" : name;
    }

    public static InputStream downloadFile(String url, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // The caller owns the returned stream and must close it; the connection is not
        // disconnected here.
        return connection.getInputStream();
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until end of stream. Neither stream is closed or flushed.
        for (int count; (count = is.read(buffer)) != -1; )
            os.write(buffer, 0, count);
    }

    // The shield pulses while it waits to be touched
    public static void AnimationHeart(View heart) {
        // Fades from full to 60% opacity over 500 ms, then reverses once, giving a single
        // one-second pulse.
        Animation pulse = new AlphaAnimation(1f, 0.6f);
        pulse.setDuration(500);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        heart.startAnimation(pulse);
    }

    /**
     * Shows the spinner and dims the shield to half opacity; AnimationStopVPN undoes both.
     */
    public static void AnimationStartVPN(ImageView shield, ProgressBar progress) {
        progress.setVisibility(View.VISIBLE);
        shield.setAlpha(0.5f);
    }

    public static void AnimationStopVPN(ImageView shield, ProgressBar progress) {
        progress.setVisibility(View.GONE);
        shield.setAlpha(1f);
    }
}
