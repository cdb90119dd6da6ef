/*
 * Lets a user enter a zip code, checks it with the auth API, and on success opens SignInFragment
 * with the zip code and the market's name, header image and logo as arguments. onCreateView binds
 * the three views, onViewCreated wires the text watcher, the check button and a clickable sign-in
 * link, and onStart enables the inputs. While a request runs, setInputsEnabled(false) disables the
 * views and shows the host activity's progress indicator; the response callbacks turn them back
 * on. A failed check shows an alert dialog kept in a field so that onStop can dismiss it.
 */
package app.channels;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import com.fenneren.btv.activity.StartupActivity;
import com.fenneren.btv.api.apis.AuthApi;
import com.fenneren.btv.api.model.MarketOld;
import com.fenneren.btv.api.response.CallException;
import com.fenneren.btv.api.response.ResponseHandler;
import com.fenneren.btv.util.AppUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import network.ApiProvider;

import retrofit2.Call;
import retrofit2.Response;

import kotlin.text.StringsKt;

public final class ZipCodeFragment extends BaseFragment {
    private EditText zipCodeEdit;
    private TextView zipCodeCheckButton;
    private TextView greetingText;
    /**
     * Set by the failure callback and cleared by the dialog's dismiss listener or by onStop, so it
     * holds only a dialog that may still be showing.
     */
    private Dialog dialog;

    /**
     * Disabling also shows the progress indicator through setLoading. The button needs both
     * enabled inputs and a valid zip code, so turning inputs back on after a request does not
     * enable the button for bad text.
     */
    private void setInputsEnabled(boolean inputsEnabled) {
        setLoading(!inputsEnabled);
        greetingText.setEnabled(inputsEnabled);
        zipCodeEdit.setEnabled(inputsEnabled);
        zipCodeCheckButton.setEnabled(inputsEnabled && isZipCodeValid());
    }

    private final boolean isZipCodeValid() {
        CharSequence text = getZipCode();
        boolean valid = false;
        // The non-empty test is implied by the length test. Any five characters pass, digits or
        // not: "12a45" is valid, while " 1234 " trims to "1234", which is four characters and
        // invalid.
        if ((!(text.length() == 0)) && text.length() == 5) {
            valid = true;
        }
        return valid;
    }

    /**
     * Called from the button's click listener; the clicked view is ignored.
     */
    private static final void onCheckClicked(ZipCodeFragment fragment, View view) {
        fragment.validateZip();
    }

    private final void validateZip() {
        // Captured once, so the argument bundle and the request-link query both use the submitted
        // text even if the field is edited later.
        String zip = getZipCode();
        setInputsEnabled(false);
        // mask 4 leaves the null argument at its default
        AuthApi.DefaultImpls.validateZipCode(ApiProvider.authApi(), zip, this, null, 4, null).enqueue(new ResponseHandler() {
            // Reached through onResponse(Object), which casts the result. The bundle's initial
            // capacity of 4 matches the four keys put below.
            public void onMarketLoaded(MarketOld response) {
                setInputsEnabled(true);
                Bundle bundle = new Bundle(4);
                bundle.putString("zipcode", zip);
                bundle.putString("name", response.getProductName());
                bundle.putString("image", response.getHeaderUrl());
                bundle.putString("logo", response.getLogoUrl());
                Fragment fragment = new SignInFragment();
                fragment.setArguments(bundle);
                replaceFragment(fragment);
            }

            @Override
            public void onFailure(Call call, Throwable e) {
                // Falls back to ResponseHandler's default implementation.
                ResponseHandler.DefaultImpls.onFailure(this, call, e);
            }

            @Override
            public void onResponse() {
                // Falls back to ResponseHandler's default implementation.
                ResponseHandler.DefaultImpls.onResponse(this);
            }

            @Override
            public void onFailure(CallException e) {
                Log.e(ClassTags.getTag(), "Error validating zip", e);
                setInputsEnabled(true);
                // Skips the dialog when the fragment has no context, since requireContext would
                // throw there.
                if (ZipCodeFragment.this.getContext() != null) {
                    // A null code takes the generic branch, where isConnectionError picks between
                    // the connection and generic messages.
                    Integer code = e.getCode();
                    // 404: no service for this zip code
                    if (code == null || code.intValue() != 404) {
                        // Both dialogs clear the field from their dismiss listener, so a dismissed
                        // dialog is not kept or dismissed again in onStop.
                        ZipCodeFragment.this.dialog = new MaterialAlertDialogBuilder(ZipCodeFragment.this.requireContext())
                                .setMessage(e.isConnectionError() ? StringIds.connectionError : StringIds.genericError)
                                .setPositiveButton(StringIds.ok, null)
                                .setOnDismissListener(di -> ZipCodeFragment.this.dialog = null)
                                .create();
                    } else {
                        ZipCodeFragment.this.dialog = new MaterialAlertDialogBuilder(ZipCodeFragment.this.requireContext())
                                .setMessage(StringIds.zipCodeNotAvailable)
                                .setPositiveButton(StringIds.requestZipCode, (di, which) -> {
                                    AppUtils appUtils = AppUtils.INSTANCE;
                                    Context context = ZipCodeFragment.this.requireContext();
                                    appUtils.openCustomTab(context, "https://www.broadcast.example/?request_zipcode=" + zip);
                                })
                                .setNegativeButton(StringIds.noThanks, null)
                                .setOnDismissListener(di -> ZipCodeFragment.this.dialog = null)
                                .create();
                    }
                    // Read back from the field, which both branches have just set.
                    Dialog shownDialog = ZipCodeFragment.this.dialog;
                    if (shownDialog != null) {
                        shownDialog.show();
                    }
                }
            }

            @Override
            public void onResponse(Object o) {
                onMarketLoaded((MarketOld) o);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Falls back to ResponseHandler's default implementation.
                ResponseHandler.DefaultImpls.onResponse(this, call, response);
            }
        });
    }

    private final void replaceFragment(Fragment fragment) {
        // Hides the progress indicator before leaving this screen.
        setLoading(false);
        // Used as both the tag and the back-stack name, so pressing back returns to this fragment.
        String simpleName = fragment.getClass().getSimpleName();
        // 4097: FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        getParentFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, fragment, simpleName).addToBackStack(simpleName).setTransition(4097).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Also sets the button from whatever text the field already holds, such as text restored
        // by the system.
        setInputsEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Dialog dialog2 = this.dialog;
        if (dialog2 != null) {
            // The dialog is dismissed here so it does not outlive the stopped fragment.
            dialog2.dismiss();
        }
        this.dialog = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        zipCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the button follows the trimmed length as the user
                // types.
                zipCodeCheckButton.setEnabled(isZipCodeValid());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        zipCodeCheckButton.setOnClickListener(clicked -> onCheckClicked(this, clicked));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(StringIds.zipCodeGreeting)).append(" ");
        // The span covers only the sign-in text, so just that part after the greeting and space is
        // clickable. With a 10-character greeting, the span starts at 11.
        int linkStart = spannableStringBuilder.length();
        spannableStringBuilder.append(getString(StringIds.signInLink));
        int linkEnd = spannableStringBuilder.length();
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens SignInFragment with no arguments, unlike a successful zip check.
                replaceFragment(new SignInFragment());
            }
        }, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        greetingText.setText(spannableStringBuilder);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        greetingText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views here; onViewCreated attaches listeners after these fields are set.
        View view = inflater.inflate(LayoutIds.fragmentZipCode, container, false);
        View findViewById = view.findViewById(ViewIds.textGreeting);
        this.greetingText = (TextView) findViewById;
        View findViewById2 = view.findViewById(ViewIds.editZipCode);
        this.zipCodeEdit = (EditText) findViewById2;
        View findViewById3 = view.findViewById(ViewIds.buttonCheckZipCode);
        this.zipCodeCheckButton = (TextView) findViewById3;
        return view;
    }

    private final String getZipCode() {
        // Kotlin's trim drops leading and trailing whitespace before length checks and the
        // request.
        return StringsKt.trim(zipCodeEdit.getText().toString()).toString();
    }

    private final void setLoading(boolean isLoading) {
        // getActivity returns null when the fragment is detached; the cast expects the host to be
        // StartupActivity.
        StartupActivity startupActivity = (StartupActivity) getActivity();
        if (startupActivity != null) {
            startupActivity.setProgressVisible(isLoading);
        }
    }
}
