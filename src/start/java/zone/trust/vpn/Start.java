/*
 * Runs the app's start once from a plain main method. main hands this class to JUnitCore, so
 * Robolectric's runner builds the application and MainActivity, and start then lets queued work
 * run, prints every shown text and saves the window as a PNG. Each failure's trace goes to
 * standard error. The exit code is 0 on success and 1 otherwise, so a script can check the result.
 */
package zone.trust.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import zone.trust.vpn.stubs.Host;

// The app's start on its host here, Robolectric: the application and MainActivity are created as
// Android would, with the stand-ins running; the screen's texts are printed and it is drawn to start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The Host is built on Robolectric's application before the activity, so it is already in
        // place when setup runs the activity's lifecycle; the finally block stops it even if
        // drawing or writing fails.
        Host host = new Host(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The condition never holds, so this pumps for the whole timeout and lets the work
            // queued at start settle before the screen is read.
            host.pumpUntil(() -> false, 1000);
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size; with the NATIVE graphics mode set
            // on the class, draw produces real pixels rather than a blank image.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("start.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen drawn to start.png");
        } finally {
            host.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView text. isShown is false
     * for a view that is hidden itself or under a hidden parent, so a hidden subtree is skipped
     * whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
