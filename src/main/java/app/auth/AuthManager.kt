/*
 * Keeps the app's single sign-in session, an auth token and a user, stored in preferences under
 * "token" and "user" and restored when the object is first used. There are three ways to log in:
 * an OIDC browser flow whose redirect comes back through onRedirect, email sign-in through the
 * Cognito InitiateAuth call, and email signup followed by that same sign-in. Each way saves a
 * token, then fetches or creates the user, and ends in either finishUserSignIn or
 * handleAuthFailure. Progress is announced as events on the shared event bus. getValidAccessToken
 * refreshes the token for callers that received a 401, and any refused or failed flow clears the
 * whole session.
 */
package app.auth

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.InitiateAuthRequest
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.fenneren.btv.api.body.CreateUserRequestBody
import com.fenneren.btv.api.model.AuthToken
import com.fenneren.btv.api.model.PintoClientError
import com.fenneren.btv.api.model.User
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.api.response.ResponseHandler
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import com.fenneren.btv.util.JsonUtils
import com.fenneren.btv.util.PreferencesHelper
import com.fenneren.btv.util.SplashImageUtil
import com.google.gson.JsonSyntaxException
import io.sentry.Sentry
import io.sentry.protocol.User as SentryUser
import app.resids.StringIds
import network.ApiProvider.tokenApi
import network.ApiProvider.userApi
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AuthManager {
    /** Java callers' name for this object. */
    @JvmField
    val instance = this

    private val TAG: String = AppUtils.tagFor(AuthManager::class.java)
    /**
     * Used both as the Cognito app client id in InitiateAuth requests and as client_id in the OIDC
     * authorize URL.
     */
    private val clientId: String
    val baseUrl: String

    @Volatile
    private var authToken: AuthToken? = null
    /**
     * Written only by restoreSession, updateUser and clearSession.
     */
    @Volatile
    var currentUser: User? = null
        private set
    /**
     * Set by startOidcLogin and read by handleOidcRedirect. A redirect is accepted only when its
     * state equals this value, and the value is cleared on the first match, so the same redirect
     * is not processed twice.
     */
    private var pendingState: String? = null
    /**
     * True from AuthStartedEvent until finishUserSignIn or handleAuthFailure, and the public entry
     * points refuse to start a login while it is set. startOidcLogin does not set it, so an OIDC
     * login counts as in progress only once its redirect arrives.
     */
    private var authenticating = false

    /**
     * Returns true when the user has a login token
     * Doesn't validate the token locally. Can be used by the ui thread.
     */
    val isSignedIn: Boolean
        get() = authToken != null

    /**
     * Whether authentication is in progress
     */
    val isAuthenticating: Boolean
        get() = authenticating

    /**
     * restoreSession runs before clientId and baseUrl are assigned. It touches only preferences
     * and Sentry, so it does not need them.
     */
    init {
        restoreSession()
        when ("production") {
            "staging" -> {
                clientId = "STAGING_CLIENT_ID"
                baseUrl = "https://auth-stg.streamapp.example"
            }
            "development" -> {
                clientId = "DEVELOPMENT_CLIENT_ID"
                baseUrl = "https://auth-dev.streamapp.example"
            }
            else -> {
                clientId = "PRODUCTION_CLIENT_ID"
                // The btv.auth_domain system property can replace this host. The Cognito endpoint
                // is overridden separately through btv.aws_endpoint.
                baseUrl = System.getProperty("btv.auth_domain", "https://auth.streamapp.example")
            }
        }
    }

    fun onRedirect(data: Uri) {
        if (!isAuthenticating) {
            handleOidcRedirect(data)
        } else {
            Log.w(TAG, "Already authenticating")
        }
    }

    fun signInWithProvider(provider: String, activity: Activity?, secondaryAction: String?) {
        if (activity != null) {
            if (!isAuthenticating) {
                startOidcLogin(provider, activity, secondaryAction)
            } else {
                Log.w(TAG, "Already authenticating")
            }
        } else {
            Log.w(TAG, "No context")
        }
    }

    /**
     * A non-null name selects signup, which creates the account first and then signs in with the
     * same credentials. A null name signs in directly.
     */
    fun signInWithCredentials(username: String, password: String, name: String?) {
        if (!isAuthenticating) {
            if (name == null) {
                signInWithEmail(username, password)
            } else {
                signUpWithEmail(username, password, name)
            }
        } else {
            Log.w(TAG, "Already authenticating")
        }
    }

    /**
     * Returns the current access token
     * @param previousToken If you last got a 401 with a particular token, pass it here; null signs the user out
     * @return The current token, or previousToken if no new token could be obtained
     */
    @Synchronized
    fun getValidAccessToken(previousToken: String?): String? {
        return if (authToken != null) {
            // A null previousToken is treated as a request to end the session.
            if (previousToken == null) {
                signOutAsync()
                null
            } else if (authToken!!.accessToken == previousToken) {
                if (authToken!!.refreshToken != null) {
                    val attributes: MutableMap<String, String?> = ArrayMap(1)
                    attributes["REFRESH_TOKEN"] = authToken!!.refreshToken
                    val authRequest = InitiateAuthRequest()
                        .withAuthFlow("REFRESH_TOKEN_AUTH")
                        .withClientId(clientId).withAuthParameters(attributes)
                    // initiateAuth blocks, so the refresh runs on the calling thread while the
                    // lock is held.
                    val client = AmazonCognitoIdentityProviderClient(
                        AnonymousAWSCredentials(), ClientConfiguration())
                    client.setRegion(Region.getRegion(Regions.US_WEST_2))
                    System.getProperty("btv.aws_endpoint")?.let { client.setEndpoint(it) }
                    try {
                        val result = client.initiateAuth(authRequest)
                        val authResult = result.authenticationResult
                        val newToken = AuthToken(
                            authResult.accessToken,
                            authResult.refreshToken ?: authToken!!.refreshToken,
                            authResult.idToken,
                            authResult.tokenType,
                            authResult.expiresIn.toInt())
                        saveToken(newToken)
                        newToken.accessToken
                    } catch (e: Exception) {
                        Log.e(TAG, "Error authenticating", e)
                        // A connection or service failure keeps the session and fails the request
                        // as a connection error. A refused refresh token signs out.
                        if (e !is NotAuthorizedException && e !is UserNotFoundException) throw IOException(e)
                        // The refresh token was refused, so the session is cleared and the same
                        // previousToken is returned instead of a new one.
                        signOutAsync()
                        previousToken
                    }
                } else {
                    // Without a refresh token the session cannot be renewed, so it ends.
                    Log.w(TAG, "No refresh token")
                    signOutAsync()
                    previousToken
                }
            } else {
                // Token was already updated
                authToken!!.accessToken
            }
        } else {
            // With no session the caller's token is simply echoed back.
            Log.w(TAG, "No token")
            previousToken
        }
    }

    /**
     * Updates the current user
     */
    fun updateUser(user: User) {
        // Ignored when there is no token, so a user response that arrives after sign-out or a
        // failed flow is neither stored nor announced.
        if (authToken != null) {
            currentUser = user
            setSentryUser(user)
            val userString = JsonUtils.gson.toJson(user)
            // restoreSession needs both this entry and the token to bring the session back.
            PreferencesHelper.putString("user", userString)
            EventBusConfig.getConfig().post(UserUpdatedEvent(user))
        }
    }

    /**
     * Signs the user out
     */
    fun signOut() {
        // The event is posted on the caller's thread, unlike signOutAsync, which posts through the
        // main looper.
        clearSession()
        EventBusConfig.getConfig().post(SignedOutEvent())
    }

    fun getClientId(): String = clientId

    private fun handleOidcRedirect(redirectUrl: Uri) {
        // Check state
        val responseState = redirectUrl.getQueryParameter("state")
        val expectedState = pendingState
        // A null pendingState means no login was started or this redirect was already handled, so
        // the redirect is rejected. On a mismatch the expected state is kept for the real
        // redirect.
        if (expectedState != null && expectedState == responseState) {
            // The state is "u:<uuid>" or "z:<secondaryAction>". It is split at the first colon
            // only, so split[1] keeps a secondaryAction that holds a colon whole.
            val split = responseState!!.split(':', limit = 2)
            // Example: the state "z:abc:def" splits into "z" and "abc:def", so this is a signup
            // whose value is "abc:def".
            val isSignup = split[0] == "z"
            // Cleared before the code check, so even a redirect without a code uses up the state.
            pendingState = null
            val code = redirectUrl.getQueryParameter("code")
            if (code != null) {
                val caller = tokenApi().createToken(code)
                caller.enqueue(OidcTokenHandler(isSignup, split))
                authenticating = true
                EventBusConfig.getConfig().post(AuthStartedEvent())
            } else {
                Log.e(TAG, "OIDC No code")
                // A missing code fails the flow, which clears any session.
                handleAuthFailure(CallException.fromException("OIDC No code"))
            }
        } else {
            Log.w(TAG, "Bad state")
        }
    }

    private fun signUpWithEmail(username: String, password: String, name: String) {
        val caller = userApi().createEmailUser(
            CreateUserRequestBody(name, username, password))
        // When the account is created, EmailSignupHandler calls signInWithEmail while
        // authenticating is still true.
        caller.enqueue(EmailSignupHandler(username, password))
        authenticating = true
        EventBusConfig.getConfig().post(AuthStartedEvent())
    }

    private fun signInWithEmail(username: String, password: String) {
        // This check matters when EmailSignupHandler calls in after signup. authenticating is
        // already true then, so no second AuthStartedEvent is posted.
        if (!isAuthenticating) {
            authenticating = true
            EventBusConfig.getConfig().post(AuthStartedEvent())
        }
        // The start and the result handling run on the main thread, and the blocking Cognito call
        // moves to IO. The IO block returns the caught exception, or null on success.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val error = withContext(Dispatchers.IO) {
                return@withContext try {
                    val attributes: MutableMap<String, String> = ArrayMap(2)
                    attributes["USERNAME"] = username
                    attributes["PASSWORD"] = password
                    val authRequest = InitiateAuthRequest()
                        .withAuthFlow("USER_PASSWORD_AUTH")
                        .withClientId(clientId).withAuthParameters(attributes)
                    val client = AmazonCognitoIdentityProviderClient(
                        AnonymousAWSCredentials(), ClientConfiguration())
                    client.setRegion(Region.getRegion(Regions.US_WEST_2))
                    System.getProperty("btv.aws_endpoint")?.let { client.setEndpoint(it) }
                    val result = client.initiateAuth(authRequest)
                    val authResult = result.authenticationResult
                    saveToken(AuthToken(
                        authResult.accessToken,
                        authResult.refreshToken,
                        authResult.idToken,
                        authResult.tokenType,
                        authResult.expiresIn.toInt()))
                    null
                } catch (e: Exception) {
                    e
                }
            }
            if (error == null) {
                // With the token stored, the user is fetched, and UserFetchHandler ends the flow.
                fetchCurrentUser()
            } else {
                Log.e(TAG, "Email token creation failed", error)
                val callException: CallException =
                    if (error.cause is UnknownHostException) {
                        CallException.noConnection(cause = error)
                    } else {
                        val message = error.message
                        if (message != null && (message.contains("UserNotFoundException") || message.contains("NotAuthorizedException"))) {
                            CallException.fromException(BtvApplication.appContext().getString(StringIds.invalidCredentials), error)
                        } else {
                            CallException.fromException(BtvApplication.appContext().getString(StringIds.genericError), error)
                        }
                    }
                handleAuthFailure(callException)
            }
        }
    }

    private fun startOidcLogin(provider: String, activity: Activity, secondaryAction: String?) {
        // pendingState is stored before the browser opens so the later redirect can be checked
        // against it. A plain login puts a random UUID after "u:". A signup puts secondaryAction
        // after "z:", and that value later becomes the argument of createOidcUser. Example: a
        // secondaryAction of "abc" gives the state "z:abc".
        try {
            // "z:" marks a signup and carries the value used for user creation
            pendingState = if (secondaryAction == null) {
                "u:" + UUID.randomUUID()
            } else {
                "z:$secondaryAction"
            }
            // The URL is baseUrl +
            // "/oauth2/authorize?response_type=code&client_id=<id>&redirect_uri=localbtv%3A%2F%2Fcognito_signup&scope=email+openid+profile+com.streamapp.api%2Fclient&state=<state>&identity_provider=<provider>".
            // The state is encoded; the provider is appended as is.
            val url = StringBuilder(512).append(baseUrl)
                .append("/oauth2/authorize?response_type=code&client_id=")
                .append(clientId)
                .append("&redirect_uri=")
                .append(URLEncoder.encode("localbtv://cognito_signup", "UTF-8"))
                .append("&scope=")
                .append(URLEncoder.encode("email openid profile com.streamapp.api/client", "UTF-8"))
                .append("&state=").append(URLEncoder.encode(pendingState, "UTF-8"))
                .append("&identity_provider=").append(provider)
                .toString()
            // The same URL is opened either in an external browser or in a custom tab, depending
            // on the application setting.
            if (BtvApplication.useExternalBrowser()) {
                AppUtils.openInBrowser(activity, url)
            } else {
                AppUtils.openCustomTab(activity, url)
            }
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Error building url", e)
        }
    }

    /***
     * Signs the user out asynchronously
     */
    private fun signOutAsync() {
        // The session is cleared at once on the calling thread, while SignedOutEvent is delivered
        // later from the main looper.
        clearSession()
        Handler(Looper.getMainLooper()).post { notifySignedOut() }
    }

    private fun restoreSession() {
        val token = PreferencesHelper.getString("token", null)
        val user = PreferencesHelper.getString("user", null)
        // Both entries are required. If either is missing, whatever remains is removed so no half
        // session survives.
        if (token != null && user != null) {
            authToken = JsonUtils.gson.fromJson(token, AuthToken::class.java)
            currentUser = JsonUtils.gson.fromJson(user, User::class.java)
            setSentryUser(currentUser)
        } else {
            clearSession()
        }
    }

    private fun setSentryUser(user: User?) {
        if (user != null) {
            // Only the user id is attached to Sentry events.
            Sentry.configureScope { scope ->
                val sentryUser = SentryUser()
                sentryUser.id = user.id.toString()
                scope.user = sentryUser
            }
        } else {
            Sentry.configureScope { scope -> scope.user = null }
        }
    }

    /**
     * Persists only the token. The user is stored separately by updateUser.
     */
    private fun saveToken(token: AuthToken) {
        authToken = token
        val tokenString = JsonUtils.gson.toJson(token)
        PreferencesHelper.putString("token", tokenString)
    }

    /**
     * Clearing the session here also removes any token saved earlier in the same flow, such as the
     * one OidcTokenHandler stores before user creation fails.
     */
    private fun handleAuthFailure(e: CallException) {
        authenticating = false
        clearSession()
        EventBusConfig.getConfig().post(AuthFailedEvent(e))
    }

    private fun clearSession() {
        authToken = null
        currentUser = null
        setSentryUser(null)
        PreferencesHelper.remove("token")
        PreferencesHelper.remove("user")
        // Splash files are deleted whenever the session is cleared, including after a failed
        // login.
        SplashImageUtil.deleteSplashFiles()
    }

    private fun notifySignedOut() {
        EventBusConfig.getConfig().post(SignedOutEvent())
    }

    private fun fetchCurrentUser() {
        val caller = userApi().getUser()
        caller.enqueue(UserFetchHandler())
    }

    private fun createOidcUser(state: String) {
        // The state value goes into the first field of CreateUserRequestBody, with no email or
        // password.
        val caller = userApi().createOidcUser(CreateUserRequestBody(state, null, null))
        caller.enqueue(OidcUserCreateHandler())
    }

    private fun finishUserSignIn(user: User) {
        // authenticating is cleared before updateUser, so listeners of UserUpdatedEvent already
        // see isAuthenticating as false.
        authenticating = false
        updateUser(user)
        EventBusConfig.getConfig().post(AuthCompletedEvent())
    }

    /**
     * Gets the cached access token. Must NOT be called on the main thread
     */
    @get:Synchronized
    val accessTokenOffMainThread: String?
        get() {
            // check throws IllegalStateException on the main thread. The getter shares the
            // object's lock with getValidAccessToken, so it waits for a refresh in progress and
            // then returns the new token.
            check(Looper.myLooper() != Looper.getMainLooper()) {
                "Wrong thread"
            }
            return if (authToken != null) {
                authToken!!.accessToken
            } else {
                null
            }
        }

    abstract class AuthEvent

    /**
     * Happens when authentication starts, e.g. oauth token callback
     * This is not necessarily related to when the user starts login
     */
    class AuthStartedEvent

    /**
     * Happens when authentication fails
     */
    class AuthFailedEvent(val error: CallException)

    /**
     * Happens when authentication is completed
     */
    class AuthCompletedEvent

    /**
     * Happens when the user signs out
     */
    class SignedOutEvent

    /**
     * Happens when the user object is updated
     */
    class UserUpdatedEvent(private val user: User)

    /**
     * Handles oauth token creation
     */
    internal class OidcTokenHandler(private val isSignup: Boolean, private val params: List<String>) : ResponseHandler<AuthToken> {
        override fun onResponse(response: AuthToken) {
            onTokenResponse(response)
        }

        fun onTokenResponse(response: AuthToken) {
            // The token is saved before either user call is made. params[1] is the part of the
            // state after "z:".
            saveToken(response)
            if (isSignup) {
                // A signup creates the user on the server, while a plain login only fetches the
                // existing one.
                createOidcUser(params[1])
            } else {
                fetchCurrentUser()
            }
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "OIDC token creation failed: " + error.cause, error)
            handleAuthFailure(error)
        }

    }

    /**
     * Handles oidc user creation
     */
    internal class OidcUserCreateHandler : ResponseHandler<User> {
        override fun onResponse(response: User) {
            onUserResponse(response)
        }

        fun onUserResponse(response: User) {
            // The created user completes the sign-in directly, with no separate fetch.
            finishUserSignIn(response)
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "OIDC user creation failed: " + error.cause, error)
            handleAuthFailure(error)
        }

    }

    /**
     * Handles email user creation
     */
    internal class EmailSignupHandler(private val email: String, private val password: String) : ResponseHandler<User> {
        override fun onResponse(response: User) {
            onUserResponse(response)
        }

        fun onUserResponse(response: User) {
            // The account now exists, so the same credentials are used to sign in. The returned
            // user object is not used, because the sign-in fetches the user again.
            signInWithEmail(email, password)
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "Email user creation failed: " + error.cause, error)
            handleAuthFailure(error)
        }

    }

    /**
     * Handles fetching the user
     */
    internal class UserFetchHandler : ResponseHandler<User> {
        override fun onResponse(response: User) {
            onUserResponse(response)
        }

        fun onUserResponse(response: User) {
            finishUserSignIn(response)
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "User fetch failed: " + error.cause, error)
            var e = error
            // For an auth error with a body, the original message is kept only when the body
            // parses and its message is exactly "Invalid authorization". A body that fails to
            // parse, or any other message, gets the auth-error string. Non-auth errors and auth
            // errors without a body pass through unchanged.
            if (e.isAuthError) {
                val errorJson = e.errorBody
                if (errorJson != null) {
                    var clientError: PintoClientError? = null
                    try {
                        clientError = JsonUtils.gson.fromJson(errorJson, PintoClientError::class.java)
                    } catch (q: JsonSyntaxException) {
                        Log.e(TAG, "Error converting client error", q)
                    }
                    if (clientError == null || clientError.message != "Invalid authorization") {
                        e = e.setMessage(BtvApplication.appContext().getString(StringIds.authError))
                    }
                }
            }
            // Ending the flow here also clears the token that was saved before the fetch.
            handleAuthFailure(e)
        }

    }
}
