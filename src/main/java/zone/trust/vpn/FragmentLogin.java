/*
 * Runs the VPN app's sign-in screen. It collects an email and password, checks them on a worker
 * thread and passes them to the activity's SSL client, then reacts to a local "LoginSSL" broadcast
 * carrying the result. A good result passes the credentials to activity.newProfile and switches to
 * the main tab. A bad one turns activity.mError into a pending message, shown as a dialog or toast
 * once the fragment is resumed, and kept across recreation in the saved state. The loginProgress
 * flag, set only through loading, blocks repeat submissions until error or loginDone clears it.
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
import android.view.KeyEvent;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class FragmentLogin extends Fragment {
    /**
     * Bundle key for the not yet displayed error message, written in onSaveInstanceState and read
     * back in onCreateView.
     */
    private static final String STATE_PENDING_ERROR = "state_pending_error";

    private RelativeLayout loginLayout;

    private EditText inputEmail;
    private EditText inputPassword;
    private ImageView togglePassword;
    public TextView version = null;

    /**
     * Caption of the sign-in button, captured before the first attempt so loading(false) can put
     * it back after the text was blanked.
     */
    private String textLoginButton;
    private TextView signButton;
    private ProgressBar buttonProgressBar;

    private final String TAG = "FragmentLogin";

    /**
     * True while openUrl has the embedded WebView covering the activity content; hideWebView
     * resets it.
     */
    public Boolean isWebView = false;

    /**
     * False after each onCreateView, so the next onLoginClick fetches the button views from the
     * new layout instead of reusing ones from a destroyed view.
     */
    private Boolean dialogInit = false;
    private Boolean loginProgress = false;
    private InfoDialog infoDialog;
    /**
     * Error text waiting to be shown; empty means nothing is pending.
     */
    private String pendingErrorMessage = "";

    private MainActivity activity;

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_login, container, false);
        if (savedInstanceState != null) {
            // Brings back an error that was set but never displayed before recreation; onResume
            // shows it.
            pendingErrorMessage = savedInstanceState.getString(STATE_PENDING_ERROR, "");
        }
        this.activity = (MainActivity) requireActivity();
        this.activity.mFragmentLogin = this;
        this.dialogInit = false;
        this.loginLayout = myView.findViewById(R.id.fragment_login_root);
        this.inputEmail = this.loginLayout.findViewById(R.id.editEmail);
        this.inputPassword = this.loginLayout.findViewById(R.id.editEmailPassword);
        this.togglePassword = this.loginLayout.findViewById(R.id.togglePassword);
        this.version = this.loginLayout.findViewById(R.id.version);
        this.inputEmail.setText("");
        this.inputPassword.setText("");
        this.loginLayout.findViewById(R.id.containerSignUpFree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registration(v);
            }
        });
        this.loginLayout.findViewById(R.id.linkSignUpFree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registration(v);
            }
        });
        this.loginLayout.findViewById(R.id.containerContactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactPage(v);
            }
        });
        this.loginLayout.findViewById(R.id.linkContactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactPageFromLink(v);
            }
        });
        this.togglePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTogglePassword(v);
            }
        });
        // The toggle's tag holds the visibility state as a Boolean; it must be set before
        // drawTogglePassword and getTogglePassword unbox it, since a null tag would fail there.
        this.togglePassword.setTag(false);
        this.drawTogglePassword();
        View signButton = this.loginLayout.findViewById(R.id.buttonSignIn);
        signButton.setVisibility(View.VISIBLE);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick(v);
            }
        });
        // Used only by openUrl on Android TV; JavaScript is enabled while file and content URL
        // access are turned off.
        this.webView = myView.findViewById(R.id.webview);
        MyWebViewClient webViewClient = new MyWebViewClient(this.activity);
        this.webView.setWebViewClient(webViewClient);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowContentAccess(false);
        version.setText(activity.getString(R.string.app_version, "77"));

        TextView.OnEditorActionListener enterActionListener;
        enterActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // signButton here is the local view, not the field, so "Next" can move focus to it
                // even before the first login attempt has looked the field up.
                return handleEditorAction(signButton, v, actionId, event);
            }
        };
        this.inputEmail.setOnEditorActionListener(enterActionListener);
        this.inputPassword.setOnEditorActionListener(enterActionListener);

        if (loginProgress) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onLoginClick(null);
                }
            }).start();
        }
        return myView;
    }

    private void openContactPage(View view) {
        openUrl("https://vpn-provider.example/contact");
    }

    private void openContactPageFromLink(View view) {
        openUrl("https://vpn-provider.example/contact");
    }

    // "Done" submits the form, "Next" moves focus from email to password to the sign-in button.
    private boolean handleEditorAction(View signButton, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onLoginClick(null);
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (view.getId() == R.id.editEmail) {
                inputPassword.requestFocus();
            } else if (view.getId() == R.id.editEmailPassword) {
                signButton.requestFocus();
            }
            return true;
        }
        // Other actions return false so the framework applies its default handling.
        return false;
    }

    private void onLoginClick(View view) {
        // A tap, an IME "Done" and login() can all arrive while a request is running; only the
        // first one proceeds.
        if (loginProgress) {
            return;
        }
        // Sign-in views are looked up once per view, on its first login attempt.
        if (!dialogInit) {
            inputEmail = loginLayout.findViewById(R.id.editEmail);
            inputPassword = loginLayout.findViewById(R.id.editEmailPassword);
            signButton = loginLayout.findViewById(R.id.buttonSignIn);
            buttonProgressBar = loginLayout.findViewById(R.id.buttonLoading);
            textLoginButton = signButton.getText().toString();
            dialogInit = true;
        }
        // Blanks the button text and shows the spinner; error() or loginDone() reverses this.
        loading(true);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        // Text is read here on the UI thread; the worker thread receives only these strings, not
        // the views.
        final String email = inputEmail.getText().toString();
        final String password = inputPassword.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                submitLogin(email, password);
            }
        }).start();
    }

    /**
     * Runs on a worker thread, so empty-field reports are posted back to the UI thread because
     * they touch views. With both fields filled, the SSL client's Login runs on this thread and
     * loading stays on; in this file only loginDone and error, called from loginMessageReceiver,
     * turn it off.
     */
    private void submitLogin(String email, String password) {
        // Example: an empty email posts reportEmptyEmail, which shows the login_empty message,
        // stops the spinner and focuses the email field; the password is not checked. A value of
        // only spaces is not empty and passes.
        if (email.equals("")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportEmptyEmail();
                }
            });
            return;
        }
        if (password.equals("")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportEmptyPassword();
                }
            });
            return;
        }
        activity.getSslClient().Login(email, password);
    }

    private void reportEmptyEmail() {
        activity.mError = activity.getString(R.string.login_empty);
        error();
        inputEmail.requestFocus();
    }

    private void reportEmptyPassword() {
        activity.mError = activity.getString(R.string.password_empty);
        error();
        inputPassword.requestFocus();
    }

    /**
     * Callback from InfoDialog: clears the pending message only if the dialog reports it was shown
     * and no newer message replaced it. Example: dialog shows A while pending is now B, so B stays
     * pending.
     */
    private void clearPendingError(String message, boolean shown) {
        if (shown && TextUtils.equals(message, pendingErrorMessage)) {
            pendingErrorMessage = "";
        }
    }

    private void showPendingErrorIfNeeded() {
        // Shows nothing until the fragment is added and resumed and the activity is alive;
        // otherwise the message stays pending and onResume retries.
        if (!TextUtils.isEmpty(pendingErrorMessage) && isAdded() && isResumed()) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (infoDialog == null) {
                    infoDialog = new InfoDialog();
                }
                // A dialog already on screen is left alone, so a newer pending message waits for a
                // later call.
                if (!infoDialog.isShowing()) {
                    final String message = pendingErrorMessage;
                    // Fall back to a toast when the dialog cannot be shown.
                    if (!infoDialog.showDialog(activity, message, shown -> clearPendingError(message, shown))) {
                        MyToast.show(activity, message);
                        // Cleared here directly because the toast gives no shown callback.
                        if (TextUtils.equals(message, pendingErrorMessage)) {
                            pendingErrorMessage = "";
                        }
                    }
                }
            }
        }
    }

    private void clickTogglePassword(View view) {
        this.setTogglePassword(!this.getTogglePassword());
        this.drawTogglePassword();
    }

    /**
     * Rebuilds the field from the toggle's tag: true means visible text with the hide icon, false
     * means masked text with the show icon.
     */
    private void drawTogglePassword() {
        if (this.inputPassword == null || this.togglePassword == null) {
            return;
        }
        // setInputType can swap the typeface for password types; restoring the saved one keeps the
        // font the same in both modes.
        Typeface currentTypeface = this.inputPassword.getTypeface();
        if ((boolean) this.togglePassword.getTag()) {
            this.inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            this.togglePassword.setImageResource(R.drawable.ico_password_hide);
            this.togglePassword.setContentDescription(this.activity.getString(R.string.password_hide));
            this.togglePassword.setTag(true);
        } else {
            this.inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.togglePassword.setImageResource(R.drawable.ico_password_show);
            this.togglePassword.setContentDescription(this.activity.getString(R.string.password_show));
            this.togglePassword.setTag(false);
        }
        this.inputPassword.setTypeface(currentTypeface);
        // Moves the cursor to the end, since changing the input type can move it.
        this.inputPassword.setSelection(this.inputPassword.getText().length());
    }

    /**
     * Uses login_unknown_error when activity.mError is null or empty, queues the message, tries to
     * show it and ends the loading state.
     */
    private void error() {
        if (activity.mError == null || activity.mError.isEmpty()) {
            activity.mError = activity.getString(R.string.login_unknown_error);
        }
        pendingErrorMessage = activity.mError;
        showPendingErrorIfNeeded();
        loading(false);
    }

    /**
     * Undoes openUrl's TV path: blanks the page, hides the WebView and shows the activity content
     * again.
     */
    public void hideWebView() {
        isWebView = false;
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        activity.findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    /**
     * Before the first login attempt signButton and buttonProgressBar are still null, so only the
     * flag changes.
     */
    public void loading(boolean isLoading) {
        loginProgress = isLoading;
        if (signButton != null) {
            signButton.setText(isLoading ? "" : textLoginButton);
        }

        if (buttonProgressBar != null) {
            int visibility = isLoading ? View.VISIBLE : View.GONE;
            buttonProgressBar.setVisibility(visibility);
        }
    }

    /**
     * Goes through a button click, so the submission gets onLoginClick's loading guard and
     * submitLogin's empty-field checks.
     */
    public void login(String username, String password) {
        inputEmail.setText(username);
        inputPassword.setText(password);
        loginLayout.findViewById(R.id.buttonSignIn).performClick();
    }

    /**
     * Ends loading, clears the activity's mInitialized flag, refreshes its UI and switches to the
     * main tab.
     */
    public void loginDone() {
        loading(false);
        activity.mInitialized = false;
        activity.updateUI();
        activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);
    }

	@Override
	public void onDestroyView() {
		if (infoDialog != null) {
			// Dismisses the dialog together with the view so it does not outlive the layout.
			infoDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries a message that arrived while the fragment was not resumed.
		showPendingErrorIfNeeded();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty string is saved too; onCreateView reads it with "" as the default.
		outState.putString(STATE_PENDING_ERROR, pendingErrorMessage);
	}

	public void openUrl(String url) {
        // On Android TV the page opens in the embedded WebView over the content view; elsewhere an
        // ACTION_VIEW intent hands the URL to another app.
        if (Utils.isAndroidTV(activity)) {
            this.isWebView = true;
            this.webView.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.content).setVisibility(View.GONE);
            this.webView.loadUrl(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    private void registration(View view) {
        // The registration adapter must be set on the pager before the register tab is selected.
        activity.mPager.setAdapter(activity.mPagerAdapterRegister);
        activity.setCurrentFragment(MainActivity.Tabs.TAB_REGISTER);
    }

    public final BroadcastReceiver loginMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String UserName = bundle.getString("username");
            String UserPassword = bundle.getString("password");

            boolean result;

            // Both extras must be non-empty, with the username at most 100 characters and the
            // password at most 50; a 101-character username fails. On failure the bundle's "error"
            // extra becomes activity.mError, and error() substitutes the generic message if it is
            // missing.
            if (TextUtils.isEmpty(UserName) || TextUtils.isEmpty(UserPassword)
					|| UserName.length() > 100 || UserPassword.length() > 50) {
                result = false;
                activity.mError = bundle.getString("error");
            } else {
                activity.newProfile(UserName, UserPassword);
                result = true;
            }

            String log_error = bundle.getString("log_error");
            if (log_error != null) {
                bundle.getString("log_error");
            }
            if (result) {
                loginDone();
            } else {
                error();
            }
        }
    };

	@Override
	public void onStart() {
		super.onStart();
        // From API 33 the receiver is registered as not exported; on older versions a sender must
        // hold the app's internal broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(activity, loginMessageReceiver, new IntentFilter("zone.trust.vpn.LoginSSL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(loginMessageReceiver, new IntentFilter("zone.trust.vpn.LoginSSL"), "zone.trust.vpn.permission.INTERNAL_BROADCAST", null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the registration in onStart, so results are received only between onStart
		// and onStop.
		activity.unregisterReceiver(loginMessageReceiver);
	}

    /**
     * Each accessor below checks for a null view, so before onCreateView it does nothing or
     * returns an empty string or false.
     */
    public void clearInputs() {
        if (inputEmail != null) {
            inputEmail.setText("");
        }
        if (inputPassword != null) {
            inputPassword.setText("");
        }
    }

    public String getEmail() {
        return inputEmail != null ? inputEmail.getText().toString() : "";
    }

    public String getPassword() {
        return inputPassword != null ? inputPassword.getText().toString() : "";
    }

    public boolean getTogglePassword() {
        return togglePassword != null && (boolean) togglePassword.getTag();
    }

    public void setEmail(String email) {
        if (inputEmail != null) {
            inputEmail.setText(email);
        }
    }

    public void setPassword(String password) {
        if (inputPassword != null) {
            inputPassword.setText(password);
        }
    }

    /**
     * Stores the new state in the tag first, since drawTogglePassword reads it from there.
     */
    public void setTogglePassword(boolean enabled) {
        if (togglePassword != null) {
            togglePassword.setTag(enabled);
        }
        drawTogglePassword();
    }

}
