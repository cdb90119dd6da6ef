/*
 * Drives a two-step password reset screen against Amazon Cognito. The user first enters an email,
 * which sends a forgot-password request; on success the layout switches to a form for the emailed
 * code and a new password. Submitting that form sends a confirm request and, on success, signs the
 * user in with the new credentials. Both network calls run on the IO dispatcher inside
 * lifecycleScope, guarded by the shared busy flag, and their results are applied on the main
 * thread. Dialogs are tracked in one field so only one shows at a time, and an
 * authentication-failure event hands the credentials back to the parent fragment.
 */
package app.channels

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.ConfirmForgotPasswordRequest
import com.amazonaws.services.cognitoidentityprovider.model.ForgotPasswordRequest
import com.fenneren.btv.activity.StartupActivity
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import app.auth.AuthManager
import app.resids.DimenIds
import app.resids.LayoutIds
import app.resids.StringIds
import app.resids.ViewIds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.Subscribe
import android.text.style.URLSpan
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.UnknownHostException
import java.util.Locale

class PasswordResetFragment : BaseFragment() {
   private lateinit var emailEdit: EditText
   private lateinit var emailErrorText: TextView
   private lateinit var resetButton: TextView
   private lateinit var bottomLinkText: TextView
   private lateinit var greetingText: TextView
   private lateinit var codeEdit: EditText
   private lateinit var codeErrorText: TextView
   private lateinit var requestNewButton: TextView
   private lateinit var newPasswordEdit: EditText
   private lateinit var newPasswordErrorText: TextView
   private lateinit var confirmPasswordEdit: EditText
   private lateinit var confirmPasswordErrorText: TextView
   private lateinit var updateButton: TextView
   /**
    * At most one dialog at a time: each show method returns early while this is non-null, and each
    * dialog's dismiss listener clears it.
    */
   private var dialog: Dialog? = null
   /**
    * Set on the main thread before a request launches and cleared once it returns, so repeated
    * taps during a request only log a warning; onStart also reads it so that a restart during a
    * request keeps the form disabled.
    */
   private var busy: Boolean = false

   private fun isEmailFilled(): Boolean {
      return getEmail().length > 0
   }

   private fun isPasswordFormFilled(): Boolean {
      return getCode().length > 0 && getNewPassword().length > 0 && getConfirmPassword().length > 0
   }

   private fun getEmail(): String {
      return emailEdit.text.toString().trim().lowercase(Locale.ROOT)
   }

   private fun getCode(): String {
      return codeEdit.text.toString().trim()
   }

   private fun getNewPassword(): String {
      return newPasswordEdit.text.toString().trim()
   }

   private fun getConfirmPassword(): String {
      return confirmPasswordEdit.text.toString().trim()
   }

   /**
    * The two action buttons are enabled only when the form is enabled and their own fields are
    * filled, so re-enabling the form does not turn on a button whose input is still empty.
    */
   private fun setFormEnabled(enabled: Boolean) {
      setStartupNavigationEnabled(!enabled)
      emailEdit.isEnabled = enabled
      resetButton.isEnabled = enabled && isEmailFilled()
      codeEdit.isEnabled = enabled
      requestNewButton.isEnabled = enabled
      newPasswordEdit.isEnabled = enabled
      confirmPasswordEdit.isEnabled = enabled
      updateButton.isEnabled = enabled && isPasswordFormFilled()
   }

   /**
    * Called with the inverse of the form state, so the activity's progress indicator is visible
    * exactly while the form is disabled.
    */
   private fun setStartupNavigationEnabled(enabled: Boolean) {
      val startupActivity = activity as StartupActivity?
      startupActivity?.setProgressVisible(enabled)
   }

   /**
    * The forCode flag separates the first request, which switches to the code form on success,
    * from a resend out of the code form, which only shows a toast because that form is already
    * visible.
    */
   private fun startPasswordReset(forCode: Boolean) {
      if (!busy) {
         val email = getEmail()
         // An empty or malformed address never reaches the network; it shows the inline email
         // error instead, and that error is hidden again once a valid request starts.
         if (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            busy = true
            emailErrorText.visibility = View.GONE
            setFormEnabled(false)
            // The scope's Main.immediate dispatcher runs the start of the coroutine straight away on the
            // main thread. The network call moves to IO, and the result is applied back on main.
            lifecycleScope.launch {
               // The block returns null on success or the caught exception, so the main-thread
               // code below branches on one value rather than handling exceptions itself.
               val error: Exception? = withContext(Dispatchers.IO) {
                  val request = ForgotPasswordRequest()
                     .withClientId(AuthManager.getClientId())
                     .withUsername(email)
                  val client = AmazonCognitoIdentityProviderClient(AnonymousAWSCredentials(), ClientConfiguration())
                  client.setRegion(Region.getRegion(Regions.US_WEST_2))
                  // A system property, when set, overrides the regional endpoint; otherwise the
                  // client uses the default endpoint for the fixed region.
                  System.getProperty("btv.aws_endpoint")?.let { client.setEndpoint(it) }
                  try {
                     client.forgotPassword(request)
                     null
                  } catch (e: Exception) {
                     Log.e(FragmentTags.tag, "Error getting code", e)
                     e
                  }
               }
               // The flag and form state are restored before the result is examined, so every
               // outcome, including a dialog, leaves the form usable.
               busy = false
               setFormEnabled(true)
               if (error == null) {
                  if (forCode) {
                     AppUtils.showToastRes(StringIds.code_sent)
                  } else {
                     showCodeForm()
                  }
               } else if (error.cause is UnknownHostException) {
                  showErrorDialog(StringIds.no_connection)
               } else {
                  val message = error.message
                  if (message != null) {
                     // Service errors are told apart by searching the exception message for the
                     // Cognito error name, so any message that contains none of these names falls
                     // through to the generic error.
                     if (message.contains("SocialUserError")) {
                        showSocialUserDialog()
                     } else if (message.contains("UserNotFoundException")) {
                        showErrorDialog(StringIds.user_not_found)
                     } else if (message.contains("LimitExceededException")) {
                        showErrorDialog(StringIds.limit_exceeded)
                     } else {
                        showErrorDialog(StringIds.generic_error)
                     }
                  } else {
                     showErrorDialog(StringIds.generic_error)
                  }
               }
            }
         } else {
            emailErrorText.text = getText(StringIds.invalid_email)
            emailErrorText.visibility = View.VISIBLE
         }
      } else {
         Log.w(FragmentTags.tag, "Already resetting")
      }
   }

   /**
    * Validates all three fields before deciding, so every invalid field shows its own error at
    * once rather than only the first.
    */
   private fun submitNewPassword() {
      if (!busy) {
         val code = getCode()
         val newPassword = getNewPassword()
         val confirmPassword = getConfirmPassword()
         var isValid = true
         if (code.isEmpty()) {
            codeErrorText.setText(StringIds.invalid_code)
            codeErrorText.visibility = View.VISIBLE
            isValid = false
         } else {
            codeErrorText.visibility = View.GONE
         }

         // Length is checked after trimming: "abc12" with 5 characters and a 16-character password
         // both show the password error, while 6 through 15 characters pass.
         if (newPassword.isNotEmpty() && newPassword.length in 6..15) {
            newPasswordErrorText.visibility = View.GONE
         } else {
            newPasswordErrorText.setText(StringIds.invalid_password)
            newPasswordErrorText.visibility = View.VISIBLE
            isValid = false
         }

         // An empty confirmation fails even when the new password is also empty, so a blank form
         // shows errors under all three fields.
         if (confirmPassword.isNotEmpty() && confirmPassword == newPassword) {
            confirmPasswordErrorText.visibility = View.GONE
         } else {
            confirmPasswordErrorText.setText(StringIds.password_mismatch)
            confirmPasswordErrorText.visibility = View.VISIBLE
            isValid = false
         }

         if (isValid) {
            busy = true
            setFormEnabled(false)
            // The email is read while still on the main thread and captured, so the IO block does
            // not touch the view.
            val email = getEmail()
            lifecycleScope.launch {
               val error: Exception? = withContext(Dispatchers.IO) {
                  val request = ConfirmForgotPasswordRequest()
                     .withClientId(AuthManager.getClientId())
                     .withUsername(email)
                     .withPassword(newPassword)
                     .withConfirmationCode(code)
                  val client = AmazonCognitoIdentityProviderClient(AnonymousAWSCredentials(), ClientConfiguration())
                  client.setRegion(Region.getRegion(Regions.US_WEST_2))
                  System.getProperty("btv.aws_endpoint")?.let { client.setEndpoint(it) }
                  try {
                     client.confirmForgotPassword(request)
                     null
                  } catch (e: Exception) {
                     Log.e(FragmentTags.tag, "Error updating", e)
                     e
                  }
               }
               busy = false
               // On success the form stays disabled while sign-in runs; onAuthenticationFailed
               // re-enables it if that sign-in fails.
               if (error == null) {
                  showPasswordUpdatedDialog(email, newPassword)
               } else {
                  setFormEnabled(true)
                  if (error.cause is UnknownHostException) {
                     showErrorDialog(StringIds.no_connection)
                  } else {
                     val message = error.message
                     if (message != null) {
                        // A wrong code and a password rejected by the service are shown inline
                        // under their fields, reusing the same texts as local validation.
                        if (message.contains("CodeMismatchException")) {
                           codeErrorText.setText(StringIds.invalid_code)
                           codeErrorText.visibility = View.VISIBLE
                        } else if (message.contains("InvalidParameterException")) {
                           newPasswordErrorText.setText(StringIds.invalid_password)
                           newPasswordErrorText.visibility = View.VISIBLE
                        } else {
                           showErrorDialog(StringIds.generic_error)
                        }
                     } else {
                        showErrorDialog(StringIds.generic_error)
                     }
                  }
               }
            }
         }
      } else {
         Log.w(FragmentTags.tag, "Already updating")
      }
   }

   /**
    * Hides the email step and reveals the code step in place, so both steps share one view
    * hierarchy and the email field's text is still what getEmail reads later.
    */
   private fun showCodeForm() {
      emailEdit.visibility = View.GONE
      emailErrorText.visibility = View.GONE
      resetButton.visibility = View.GONE
      bottomLinkText.visibility = View.GONE
      greetingText.visibility = View.VISIBLE
      codeEdit.visibility = View.VISIBLE
      requestNewButton.visibility = View.VISIBLE
      newPasswordEdit.visibility = View.VISIBLE
      confirmPasswordEdit.visibility = View.VISIBLE
      updateButton.visibility = View.VISIBLE
      // Posted so the measurement runs after the layout pass that follows the visibility changes,
      // when top and bottom hold real positions.
      codeEdit.post {
         // Keep at least the minimum gap between the greeting and the code field
         val spacing = codeEdit.top - greetingText.bottom
         val minSpacing = BtvApplication.appResources.getDimensionPixelSize(DimenIds.min_code_spacing)
         if (spacing < minSpacing) {
            val params = codeEdit.layoutParams as ViewGroup.MarginLayoutParams
            // Adds only the shortfall: with the code field's top at 40 px, the greeting's bottom
            // at 30 px and a minimum of 24 px, the top margin grows by 14.
            params.topMargin += minSpacing - spacing
            codeEdit.layoutParams = params
         }
      }
   }

   private fun showPasswordUpdatedDialog(email: String, password: String) {
      if (context != null && dialog == null) {
         // Both the OK button and a cancel start sign-in with the new credentials; because onStop
         // cancels the dialog, leaving the screen while it shows also triggers sign-in.
         dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringIds.password_updated_title)
            .setMessage(StringIds.password_updated_message)
            .setPositiveButton(StringIds.ok) { _, _ -> AuthManager.signInWithCredentials(email, password, null) }
            .setOnCancelListener { AuthManager.signInWithCredentials(email, password, null) }
            .setOnDismissListener { dialog = null }
            .show()
      }
   }

   /**
    * Silently skipped when the fragment is detached or another dialog is already showing, so a
    * second error in quick succession is not shown.
    */
   private fun showErrorDialog(messageRes: Int) {
      if (context != null && dialog == null) {
         dialog = MaterialAlertDialogBuilder(requireContext())
            .setMessage(messageRes)
            .setPositiveButton(StringIds.ok, null)
            .setOnDismissListener { dialog = null }
            .show()
      }
   }

   /**
    * The positive button pops this fragment to return the user to the previous screen; the
    * negative button only closes the dialog.
    */
   private fun showSocialUserDialog() {
      if (context != null && dialog == null) {
         dialog = MaterialAlertDialogBuilder(requireContext())
            .setMessage(StringIds.social_user_message)
            .setPositiveButton(StringIds.go_back) { _, _ -> parentFragmentManager.popBackStack() }
            .setNegativeButton(StringIds.cancel, null)
            .setOnDismissListener { dialog = null }
            .show()
      }
   }

   /**
    * Every lateinit view field is bound here, so no other method that touches them may run before
    * this.
    */
   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      val v = inflater.inflate(LayoutIds.fragment_password_reset, container, false)
      emailEdit = v.findViewById(ViewIds.edit_email)
      emailErrorText = v.findViewById(ViewIds.text_error_email)
      resetButton = v.findViewById(ViewIds.button_reset)
      bottomLinkText = v.findViewById(ViewIds.text_bottom_link)
      greetingText = v.findViewById(ViewIds.text_greeting)
      codeEdit = v.findViewById(ViewIds.edit_code)
      codeErrorText = v.findViewById(ViewIds.text_error_code)
      requestNewButton = v.findViewById(ViewIds.button_request_new)
      newPasswordEdit = v.findViewById(ViewIds.edit_password)
      newPasswordErrorText = v.findViewById(ViewIds.text_error_password)
      confirmPasswordEdit = v.findViewById(ViewIds.edit_confirm_password)
      confirmPasswordErrorText = v.findViewById(ViewIds.text_error_confirm_password)
      updateButton = v.findViewById(ViewIds.button_update)
      return v
   }

   override fun onStart() {
      super.onStart()
      EventBusConfig.config.register(this)
      // The form stays disabled while a request is still running or while a sign-in is in progress
      // or already complete.
      val isFormEnabled = !busy && !AuthManager.isSignedIn && !AuthManager.isAuthenticating
      setFormEnabled(isFormEnabled)
   }

   override fun onStop() {
      super.onStop()
      EventBusConfig.config.unregister(this)
      // Cancelling also runs the dismiss listener, which clears the dialog field for the next
      // start.
      dialog?.cancel()
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      // The reset and request-new buttons share one request path and differ only in what happens
      // on success.
      resetButton.setOnClickListener { startPasswordReset(false) }
      requestNewButton.setOnClickListener { startPasswordReset(true) }
      updateButton.setOnClickListener { submitNewPassword() }
      // The contact prompt and the link text sit on separate lines, and the URL span covers only
      // the link text; LinkMovementMethod is needed for a tap on the span to open it.
      val builder = SpannableStringBuilder()
      builder.append(getString(StringIds.contact_prompt)).append("\n")
      val linkStart = builder.length
      builder.append(getString(StringIds.contact_us))
      builder.setSpan(URLSpan("https://www.contact.example/?contact_us=1"), linkStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      bottomLinkText.text = builder
      bottomLinkText.movementMethod = LinkMovementMethod.getInstance()
      // The reset button follows the email field as the user types, using the same filled check as
      // setFormEnabled.
      emailEdit.addTextChangedListener(object : TextWatcher {
         override fun afterTextChanged(s: Editable) {
            resetButton.isEnabled = isEmailFilled()
         }

         override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
         }

         override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
         }
      })
      // One watcher shared by all three fields, since any change needs the same all-filled recheck
      // of the update button.
      val passwordFormWatcher = object : TextWatcher {
         override fun afterTextChanged(s: Editable) {
            updateButton.isEnabled = isPasswordFormFilled()
         }

         override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
         }

         override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
         }
      }
      codeEdit.addTextChangedListener(passwordFormWatcher)
      newPasswordEdit.addTextChangedListener(passwordFormWatcher)
      confirmPasswordEdit.addTextChangedListener(passwordFormWatcher)
      // The email argument pre-fills the field only on first creation; after recreation the
      // restored field text is kept.
      if (savedInstanceState == null) {
         val args = arguments
         if (args != null) {
            emailEdit.setText(args.getString("email"))
         }
      }
   }

   /**
    * Re-enables the form, then returns the email and new password to the parent under the key
    * "result" and pops this fragment, so the parent can take over the failed sign-in.
    */
   @Subscribe
   fun onAuthenticationFailed(event: AuthManager.AuthFailedEvent) {
      setFormEnabled(true)
      // The constructor argument is only an initial capacity hint matching the two entries put
      // below.
      val result = Bundle(2)
      result.putString("email", getEmail())
      result.putString("password", getNewPassword())
      val parentManager: FragmentManager = parentFragmentManager
      parentManager.setFragmentResult("result", result)
      parentManager.popBackStack()
   }
}
