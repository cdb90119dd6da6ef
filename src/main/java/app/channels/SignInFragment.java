/*
 * Runs the screen where a user signs in or signs up with email and password, Facebook or Google.
 * onCreateView binds the views, and onViewCreated picks one of two layouts by whether the
 * arguments carry a "zipcode". With a zip code it shows market images, a greeting and a terms
 * link. Without one it shows a link that pops the back stack and a forgot-password link that opens
 * PasswordResetFragment. Each submit path disables the form and calls AuthManager, and while
 * started the fragment listens on the event bus so onAuthenticationFailed can re-enable the form
 * and show field errors. The reset screen hands email and password back through the "result"
 * fragment result, which ResultListener copies into the fields.
 */
package app.channels;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import app.auth.AuthManager;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import com.fenneren.btv.activity.StartupActivity;
import com.fenneren.btv.api.model.PintoClientError;
import com.fenneren.btv.api.model.PintoClientErrorKt;
import com.fenneren.btv.util.EventBusConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.text.style.URLSpan;

import kotlin.text.StringsKt;

import org.greenrobot.eventbus.Subscribe;

public final class SignInFragment extends BaseFragment {
    private TextView greetingText;
    private TextView facebookButton;
    private TextView googleButton;
    private EditText emailEdit;
    private TextView emailErrorText;
    private EditText passwordEdit;
    private TextView passwordErrorText;
    private TextView emailAuthButton;
    private TextView bottomLinkText;

    /**
     * Non-null only while the password-length dialog is open; its dismiss listener sets it back to
     * null, which lets submitEmailLogin show the dialog again.
     */
    private Dialog dialog;

    /**
     * Set only in onViewCreated from the arguments; it selects the zip-code layout.
     */
    private boolean hasZipCode;
    /**
     * Passed unchanged to both AuthManager sign-in calls and null when absent; a non-null value
     * also lifts the 6 to 15 character password rule in submitEmailLogin.
     */
    private String zipCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutIds.fragment_sign_in, container, false);
        greetingText = view.findViewById(ViewIds.text_greeting);
        facebookButton = view.findViewById(ViewIds.button_facebook);
        googleButton = view.findViewById(ViewIds.button_google);
        emailEdit = view.findViewById(ViewIds.edit_email);
        emailErrorText = view.findViewById(ViewIds.text_error_email);
        passwordEdit = view.findViewById(ViewIds.edit_password);
        passwordErrorText = view.findViewById(ViewIds.text_error_password);
        emailAuthButton = view.findViewById(ViewIds.button_email_auth);
        bottomLinkText = view.findViewById(ViewIds.text_bottom_link);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String name = null;
        String logoUrl = null;
        String backgroundUrl = null;

        // Without arguments every value stays null and hasZipCode stays false, so the sign-in
        // layout is used.
        Bundle args = getArguments();
        if (args != null) {
            zipCode = args.getString("zipcode");
            // Any present string counts, including an empty one, so an empty "zipcode" still
            // selects the zip-code layout.
            hasZipCode = zipCode != null;

            name = args.getString("name");
            backgroundUrl = args.getString("image");
            logoUrl = args.getString("logo");
        }

        // Configure display layout based on sign-in pathway
        if (hasZipCode) {
            // Apply the background and logo images
            StartupActivity activity = (StartupActivity)getActivity();
            // The cast requires the host to be a StartupActivity; a null activity, as when the
            // fragment is detached, skips the image loads.
            if (activity != null) {
                activity.loadMarketImage(backgroundUrl);
            }
            if (activity != null) {
                activity.loadLogoImage(logoUrl);
            }

            // Set the greeting text
            greetingText.setText(getString(StringIds.greeting_with_name, name == null? getString(StringIds.greeting_default_name) : name));

            // Set the emailAuthButton label text
            emailAuthButton.setText(getString(StringIds.sign_up));

            // Set the bottom link text with the terms part as a link
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getText(StringIds.terms_prefix)).append(" ");
            // termsStart and termsEnd bracket only the terms_of_use text, so the prefix and suffix
            // stay unlinked; for a 13-character prefix plus its space, termsStart is 14.
            int termsStart = builder.length();
            builder.append(getText(StringIds.terms_of_use));
            int termsEnd = builder.length();
            builder.append(" ").append(getText(StringIds.terms_suffix));

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link out of the
            // link.
            builder.setSpan(
                    new URLSpan("https://www.tvservice.example/terms-of-use"),
                    termsStart,
                    termsEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            bottomLinkText.setText(builder);
            // Without LinkMovementMethod the TextView does not pass taps on to the span.
            bottomLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Set the greeting text
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getText(StringIds.no_account_prompt)).append(" ");
            int linkStart = builder.length();
            builder.append(getText(StringIds.sign_up));
            int linkEnd = builder.length();
            // Tapping this link pops the top entry off the parent back stack instead of opening a
            // new screen.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    getParentFragmentManager().popBackStack();
                }
            }, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            greetingText.setText(builder);
            greetingText.setMovementMethod(LinkMovementMethod.getInstance());

            // Set the emailAuthButton label text
            emailAuthButton.setText(getString(StringIds.sign_in));

            // Set the password reset link text and make it active
            final SpannableString resetLinkText = new SpannableString(getString(StringIds.forgot_password));
            // The span covers the whole string, from 0 to its length, so any tap on the text opens
            // the reset screen.
            resetLinkText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle args = new Bundle(1);
                    // Hands the reset screen the current trimmed, lower-cased email under "email".
                    args.putString("email", getEmailInput());

                    Fragment fragment = new PasswordResetFragment();
                    fragment.setArguments(args);
                    FragmentManager fm = getParentFragmentManager();
                    // The listener is registered with this fragment as its lifecycle owner before
                    // the transaction, so a "result" set by the reset screen reaches this fragment
                    // once it is started again.
                    fm.setFragmentResultListener("result", SignInFragment.this, new ResultListener());
                    showFragment(fragment);
                }
            }, 0, resetLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            bottomLinkText.setText(resetLinkText);
            bottomLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Facebook button
        facebookButton.setOnClickListener(v -> startSocialLogin("Facebook"));

        // Google button
        googleButton.setOnClickListener(v -> startSocialLogin("Google"));

        // Link email auth button to text change handling
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to either field runs isFormValid again, so the button is enabled only
                // while both trimmed fields are non-empty.
                emailAuthButton.setEnabled(isFormValid());
            }
        };

        emailEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);

        // Email auth button
        emailAuthButton.setOnClickListener(v -> submitEmailLogin(getEmailInput(), getPasswordInput()));
    }

    /**
     * Only checks that the trimmed fields are non-empty; submitEmailLogin checks format and length
     * later. A password of three spaces trims to nothing and keeps the button disabled.
     */
    private boolean isFormValid() {
        return getEmailInput().length() > 0 &&
                getPasswordInput().length() > 0;
    }

    // Get current normalized email field content
    private String getEmailInput() {
        return StringsKt.trim(emailEdit.getText().toString()).toString().toLowerCase(Locale.ROOT);
    }

    // Get current normalized password field content
    private String getPasswordInput() {
        // Trimmed but not case-folded, so leading and trailing spaces are never sent as part of
        // the password.
        return StringsKt.trim(passwordEdit.getText().toString()).toString();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop keeps bus events from reaching this fragment
        // while it is not in that state.
        EventBusConfig.INSTANCE.getConfig().register(this);

        AuthManager authManager = AuthManager.INSTANCE;
        // The form accepts input only when no user is signed in and no authentication is in
        // progress, so coming back to the screen during a sign-in keeps it locked.
        setFormEnabled(!authManager.isSignedIn() && !authManager.isAuthenticating());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusConfig.INSTANCE.getConfig().unregister(this);

        // Dismiss any outstanding alert dialogs
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Re-enables the form so the user can try again, then copies server validation messages onto
     * the field error labels.
     */
    @Subscribe
    public final void onAuthenticationFailed(AuthManager.AuthFailedEvent event) {
        setFormEnabled(true);

        PintoClientError e = PintoClientErrorKt.pintoErrorFromCallException(event.getError());
        // Only a "ValidationFailed" error that carries a field map shows messages; any other
        // failure, or one that yields no PintoClientError, just re-enables the form.
        if (e != null && Objects.equals("ValidationFailed", e.getCode()) && e.getErrors() != null) {
            for (Map.Entry<String, List<String>> entry : e.getErrors().entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                // Only the first message for each field is shown; empty lists and keys other than
                // email and password are ignored.
                if (!values.isEmpty()) {
                    String errorMessage = values.get(0);
                    if (Objects.equals(key, "email")) {
                        emailErrorText.setText(errorMessage);
                        emailErrorText.setVisibility(View.VISIBLE);
                    } else if (Objects.equals(key, "password")) {
                        passwordErrorText.setText(errorMessage);
                        passwordErrorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Checks every field before deciding, so one tap can show both error labels; the credentials
     * go to AuthManager only when every check passes.
     */
    private void submitEmailLogin(String emailStr, String passwordStr) {
        boolean allValid = true;
        // A non-empty address that matches Android's built-in email pattern hides any earlier
        // email error.
        if (!emailStr.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
            emailErrorText.setVisibility(View.GONE);
        } else {
            allValid = false;
            emailErrorText.setText(getString(StringIds.error_invalid_email));
            emailErrorText.setVisibility(View.VISIBLE);
        }

        if (passwordStr.isEmpty()) {
            allValid = false;
            passwordErrorText.setText(getString(StringIds.error_empty_password));
            passwordErrorText.setVisibility(View.VISIBLE);
        } else if (zipCode != null || (passwordStr.length() >= 6 &&
                passwordStr.length() <= 15)) {
            passwordErrorText.setVisibility(View.GONE);
        } else {
            // Without a zip code the password must be 6 to 15 characters long
            allValid = false;
            // A dialog is shown only when none is open, so repeated taps do not stack dialogs. getContext()
            // is checked for null before requireContext() is used.
            if (getContext() != null && dialog == null) {
                // The lambda parameter is also named dialog and hides the field, so the listener
                // must write this.dialog to clear it.
                dialog = new MaterialAlertDialogBuilder(requireContext())
                        .setMessage(StringIds.error_password_length)
                        .setPositiveButton(StringIds.ok, null)
                        .setOnDismissListener(dialog -> {
                            this.dialog = null;
                        })
                        .show();
            }
        }

        if (allValid) {
            // Locks the form before the request; it opens again only through
            // onAuthenticationFailed, or through onStart when nobody is signed in and no
            // authentication is running.
            setFormEnabled(false);
            AuthManager.INSTANCE.signInWithCredentials(emailStr, passwordStr, zipCode);
        }
    }

    /**
     * The button is enabled only when b is true and isFormValid holds, so re-enabling never
     * activates an empty form. The text views are made unclickable, while the inputs and the
     * bottom link are disabled.
     */
    private void setFormEnabled(boolean b) {
        greetingText.setClickable(b);
        facebookButton.setClickable(b);
        googleButton.setClickable(b);
        emailEdit.setEnabled(b);
        passwordEdit.setEnabled(b);
        emailAuthButton.setEnabled(b && isFormValid());
        bottomLinkText.setEnabled(b);
    }

    private void startSocialLogin(String provider) {
        this.setFormEnabled(false);

        // Hides any email or password errors left over from an earlier email attempt.
        this.emailErrorText.setVisibility(View.GONE);
        this.passwordErrorText.setVisibility(View.GONE);

        // zipCode is null on the sign-in path, and the current activity, possibly null, is passed
        // as is.
        AuthManager.INSTANCE.signInWithProvider(provider, this.getActivity(), this.zipCode);
    }

    private void showFragment(Fragment fragment) {
        // The simple class name serves as both the fragment tag and the back-stack entry name.
        String tag = fragment.getClass().getSimpleName();

        // 4097 is the fragment open transition
        getParentFragmentManager().beginTransaction()
                .replace(ViewIds.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .setTransition(4097)
                .commit();
    }

    /**
     * Applies the single result delivered under "result" by the password reset screen.
     */
    private final class ResultListener implements FragmentResultListener {
        @Override
        public void onFragmentResult(String requestKey, Bundle result) {
            // Clearing the listener first makes it one-shot; a later reset needs a fresh
            // registration, which the forgot-password link makes on every tap.
            getParentFragmentManager().clearFragmentResultListener("result");

            String email = result.getString("email");
            String password = result.getString("password");

            // A null or empty value leaves the field as it is; setting text fires the TextWatcher,
            // which updates the button state.
            if (email != null && !email.isEmpty()) {
                emailEdit.setText(email);
            }

            if (password != null && !password.isEmpty()) {
                passwordEdit.setText(password);
            }
        }
    }
}
