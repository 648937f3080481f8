/*
 * Runs a sign-up screen that collects an email and a password, sends them to the activity's SSL
 * client on a background thread, and reacts to the result, which arrives as a broadcast.
 * onRegisterClick puts the button into a loading state, hides the keyboard and passes the field
 * values to sendRegistrationBody. That method either posts an empty-field error back to the UI
 * thread or calls Registration. The receiver registered in onStart then routes the reply to
 * registerDone or error. Errors wait in pendingErrorMessage, which survives recreation, and are
 * shown only while the fragment is resumed, as a dialog or else a toast. On Android TV the terms
 * link opens in an embedded WebView; elsewhere it opens through a VIEW intent.
 */
package zone.trust.vpn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class FragmentRegister extends Fragment {
    private final String TAG = FragmentRegister.class.getSimpleName();
    public TextView version;
    public WebView webView;
    /**
     * Set to true by openUrl on the TV path and back to false by hideWebView, so other code can
     * tell that the embedded page is covering the content.
     */
    public Boolean isWebView = false;
    private MainActivity activity;
    /**
     * Tells onRegisterClick whether signButton, buttonProgressBar and the saved caption belong to
     * the current view hierarchy.
     */
    private Boolean dialogInit = false;
    private RelativeLayout registerLayout;
    /**
     * True from loading(true) until loading(false); onRegisterClick returns early while it is set.
     */
    private Boolean registerProgress = false;
    private String textRegisterButton;
    /**
     * An empty string means nothing is waiting; it is saved under STATE_PENDING_ERROR so an
     * unshown error survives recreation.
     */
    private String pendingErrorMessage = "";

    private EditText inputEmail;
    private EditText inputPassword;
    private ImageView togglePassword;
    private TextView signButton;
    private ProgressBar buttonProgressBar;
    private InfoDialog infoDialog;
    private static final String STATE_PENDING_ERROR = "state_pending_error";

    /**
     * Hold values passed to the setters before the input fields exist; the getters return them
     * only while the matching EditText is null.
     */
    private String password;
    private String email;

    public FragmentRegister() {
    }

    @Nullable
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_register, container, false);
        // Restores an error that had not been displayed yet, so the next onResume shows it.
        if (savedInstanceState != null) {
            pendingErrorMessage = savedInstanceState.getString(STATE_PENDING_ERROR, "");
        }
        activity = (MainActivity) requireActivity();
        // Registers this instance with the activity, which calls its getters, setters and
        // hideWebView from outside.
        activity.mFragmentRegister = this;
        // A new view hierarchy makes the cached button and spinner references stale, so the next
        // click looks them up again.
        dialogInit = false;

        registerLayout = root.findViewById(R.id.fragment_register_root);
        inputEmail = registerLayout.findViewById(R.id.editEmail);
        inputPassword = registerLayout.findViewById(R.id.editEmailPassword);
        togglePassword = registerLayout.findViewById(R.id.togglePassword);
        version = registerLayout.findViewById(R.id.version);

        inputEmail.setText("");
        inputPassword.setText("");

        registerLayout.findViewById(R.id.containerSignIn).setOnClickListener(this::login);
        registerLayout.findViewById(R.id.linkSignIn).setOnClickListener(this::login);
        registerLayout.findViewById(R.id.containerTerms).setOnClickListener(this::termsClick);
        registerLayout.findViewById(R.id.linkTerms).setOnClickListener(this::termsLinkClick);

        togglePassword.setOnClickListener(this::clickTogglePassword);
        // The Boolean tag holds the show/hide state; it must be set before drawTogglePassword or
        // getTogglePassword cast it.
        togglePassword.setTag(false);
        drawTogglePassword();

        View register = registerLayout.findViewById(R.id.buttonSignIn);
        register.setVisibility(View.VISIBLE);
        register.setOnClickListener(this::onRegisterClick);

        webView = root.findViewById(R.id.webview);
        MyWebViewClient webViewClient = new MyWebViewClient(activity);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        // Pages can run scripts, but the WebView cannot load file or content URIs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        version.setText(activity.getString(R.string.app_version, "77"));

        // Done submits as if the button were pressed; Next moves focus from email to password and
        // then to the button. Any other action returns false, so default handling still runs.
        TextView.OnEditorActionListener actionListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onRegisterClick(null);
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (v.getId() == R.id.editEmail) {
                    inputPassword.requestFocus();
                } else if (v.getId() == R.id.editEmailPassword) {
                    register.requestFocus();
                }
                return true;
            }
            return false;
        };
        inputEmail.setOnEditorActionListener(actionListener);
        inputPassword.setOnEditorActionListener(actionListener);

        if (registerProgress) {
            new Thread(this::submitClick).start();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showPendingErrorIfNeeded();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the waiting error so it can be shown after recreation.
        outState.putString(STATE_PENDING_ERROR, pendingErrorMessage);
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog so it does not outlive the view it was opened from.
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        super.onDestroyView();
    }

    public String getEmail() {
        return (inputEmail != null) ? inputEmail.getText().toString() : email;
    }

    public void setEmail(String _email) {
        if (inputEmail != null) {
            inputEmail.setText(_email);
        } else {
            email = _email;
        }
    }

    public String getPassword() {
        return (inputPassword != null) ? inputPassword.getText().toString() : password;
    }

    public void setPassword(String _password) {
        if (inputPassword != null) {
            inputPassword.setText(_password);
        } else {
            password = _password;
        }
    }

    private void login(View view) {
        // Swaps the pager to the login adapter before selecting the login tab.
        activity.mPager.setAdapter(activity.mPagerAdapterLogin);
        activity.setCurrentFragment(MainActivity.Tabs.TAB_LOGIN);
    }

    public void onRegisterClick(View view) {
        if (registerProgress) {
            return; // Защита от двойных кликов или повторного нажатия
        }
        // Looks the views up once per view hierarchy and keeps the button's original caption, so
        // that loading(false) can put it back.
        if (!dialogInit) {
            inputEmail = registerLayout.findViewById(R.id.editEmail);
            inputPassword = registerLayout.findViewById(R.id.editEmailPassword);
            signButton = registerLayout.findViewById(R.id.buttonSignIn);
            buttonProgressBar = registerLayout.findViewById(R.id.buttonLoading);
            textRegisterButton = signButton.getText().toString();
            dialogInit = true;
        }
        loading(true);
        // Hides the soft keyboard from whichever view has focus, if one does.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        // Reads the fields on the UI thread and hands plain strings to the worker thread, because
        // views must not be touched off the UI thread.
        final String email = inputEmail.getText().toString();
        final String password = inputPassword.getText().toString();
        new Thread(() -> sendRegistrationBody(email, password)).start();
    }

    /**
     * While enabled, the caption is blanked and the spinner is shown. Until the first click caches
     * the views they are null, so only the flag changes.
     */
    public void loading(boolean enabled) {
        registerProgress = enabled;
        if (signButton != null) {
            signButton.setText(enabled ? "" : textRegisterButton);
        }
        if (buttonProgressBar != null) {
            buttonProgressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void clearInputs() {
        if (inputEmail != null) inputEmail.setText("");
        if (inputPassword != null) inputPassword.setText("");
    }

    /**
     * A missing or empty "error" extra counts as success; any other text is stored on the activity
     * and shown through error().
     */
    private final BroadcastReceiver registerMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String error = bundle.getString("error");
            if (TextUtils.isEmpty(error)) {
                registerDone();
            } else {
                activity.mError = bundle.getString("error");
                error();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // On API 33 and later the receiver is registered as not exported. Older versions instead
        // require the sender to hold the given permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(activity, registerMessageReceiver, new IntentFilter("zone.trust.vpn.RegistrationSSL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(registerMessageReceiver, new IntentFilter("zone.trust.vpn.RegistrationSSL"), "zone.trust.vpn.permission.INTERNAL_BROADCAST", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is active only between start and
        // stop.
        activity.unregisterReceiver(registerMessageReceiver);
    }

    /**
     * Ends the loading state, tells the message fragment to show its mail tab, and then moves the
     * pager to the message screen.
     */
    public void registerDone() {
        loading(false);

        activity.mFragmentMessage.setTab(activity.mFragmentMessage.MESSAGE_MAIL);
        activity.mPager.setAdapter(activity.mPagerAdapterMessage);
        activity.setCurrentFragment(MainActivity.Tabs.TAB_MESSAGE);
    }

    /**
     * Replaces a null or empty activity error with the generic text. It then queues that text, so
     * if the fragment is not resumed it appears on the next onResume.
     */
    private void error() {
        if (activity.mError == null || activity.mError.isEmpty()) {
            activity.mError = activity.getString(R.string.register_unknown_error);
        }
        pendingErrorMessage = activity.mError;
        showPendingErrorIfNeeded();
        loading(false);
    }

    private void termsClick(View view) {
        openUrl("https://vpn-provider.example/terms");
    }

    private void termsLinkClick(View view) {
        openUrl("https://vpn-provider.example/terms");
    }

    /**
     * Returns false when the toggle view does not exist yet.
     */
    public boolean getTogglePassword() {
        if (togglePassword != null) {
            return (Boolean) togglePassword.getTag();
        }
        return false;
    }

    public void setTogglePassword(boolean enabled) {
        if (togglePassword != null) {
            togglePassword.setTag(enabled);
        }
        drawTogglePassword();
    }

    private void drawTogglePassword() {
        if (inputPassword != null && togglePassword != null) {
            // Changing the input type can reset the typeface, so the current font is kept and
            // reapplied afterwards.
            Typeface font = inputPassword.getTypeface();
            if ((Boolean) togglePassword.getTag()) {
                inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                togglePassword.setImageResource(R.drawable.ico_password_hide);
                togglePassword.setContentDescription(activity.getString(R.string.password_hide));
                togglePassword.setTag(true);
            } else {
                inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                togglePassword.setImageResource(R.drawable.ico_password_show);
                togglePassword.setContentDescription(activity.getString(R.string.password_show));
                togglePassword.setTag(false);
            }
            inputPassword.setTypeface(font);
            // Puts the cursor back at the end of the text after the input type changes.
            inputPassword.setSelection(inputPassword.getText().length());
        }
    }

    private void clickTogglePassword(View view) {
        setTogglePassword(!getTogglePassword());
        drawTogglePassword();
    }

    private void submitClick() {
        onRegisterClick(null);
    }

    /**
     * Runs on the UI thread through runOnUiThread; it queues the error and then focuses the empty
     * field.
     */
    private void emptyEmailMessage() {
        activity.mError = activity.getString(R.string.email_empty);
        error();
        inputEmail.requestFocus();
    }

    private void emptyPasswordMessage() {
        activity.mError = activity.getString(R.string.password_empty);
        error();
        inputPassword.requestFocus();
    }

    /**
     * Runs on the worker thread and stops before the network call when a field is empty. For
     * example, an empty email goes to emptyEmailMessage and Registration is not called, while an
     * email of a single space is not equal to "" and is sent.
     */
    private void sendRegistrationBody(String email, String password) {
        if (email.equals("")) {
            activity.runOnUiThread(this::emptyEmailMessage);
            return;
        }
        if (password.equals("")) {
            activity.runOnUiThread(this::emptyPasswordMessage);
            return;
        }
        activity.getSslClient().Registration(email, password);
    }

    public void openUrl(String url) {
        // On TV the main content is hidden and the page loads in the embedded WebView until
        // hideWebView is called; other devices get an ACTION_VIEW intent.
        if (Utils.isAndroidTV(activity)) {
            isWebView = true;
            webView.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.content).setVisibility(View.GONE);
            webView.loadUrl(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    public void hideWebView() {
        isWebView = false;
        // Loads a blank page before hiding, so the previous page does not stay loaded behind the
        // hidden view.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        activity.findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    private void showPendingErrorIfNeeded() {
        // Shows nothing unless a message is waiting and the fragment and activity are alive and
        // resumed; otherwise the message stays queued for onResume.
        if (TextUtils.isEmpty(pendingErrorMessage)
                || !isAdded()
                || !isResumed()
                || activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        if (infoDialog == null) {
            infoDialog = new InfoDialog();
        }
        // A dialog already on screen is left alone, and the new message stays queued.
        if (infoDialog.isShowing()) {
            return;
        }
        // Captures the text being shown so the callback clears the queue only if it still holds
        // the same text. If a newer error replaced it in the meantime, the newer one stays for the
        // next attempt.
        final String shownMessage = pendingErrorMessage;
        boolean shown = infoDialog.showDialog(
                activity,
                shownMessage,
                dialogShown -> clearPendingErrorIfSame(shownMessage, dialogShown)
        );
        // When the dialog cannot be shown, a toast is used instead and the message is dropped
        // unless it has already changed.
        if (!shown) {
            MyToast.show(activity, shownMessage);
            if (TextUtils.equals(shownMessage, pendingErrorMessage)) {
                pendingErrorMessage = "";
            }
        }
    }

    private void clearPendingErrorIfSame(final String shownMessage, final boolean shown) {
        // Clears the queue only if the dialog reports that it was shown and the queued text has
        // not changed.
        if (shown && TextUtils.equals(shownMessage, pendingErrorMessage)) {
            pendingErrorMessage = "";
        }
    }

}
