package zone.trust.vpn;

import android.app.Activity;
import android.webkit.WebViewClient;

// Keeps the contact and terms pages inside the web view on a TV
public class MyWebViewClient extends WebViewClient {

    /**
     * Setting any WebViewClient makes links load inside the web view instead of a browser.
     */
    public MyWebViewClient(Activity activity) {
        super();
    }
}
