// Stand-in for the app's sign-in services (a user pool answering Cognito-style calls, the hosted
// OAuth2 login and tokens), for tests and the start command; not the real service.
package stubs.server;

import com.google.gson.JsonObject;
import stubs.server.StandInServer.User;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.server.StandInServer.fail;
import static stubs.server.StandInServer.now;
import static stubs.server.StandInServer.obj;
import static stubs.server.StandInServer.str;

final class Accounts {
    /** An error answered the way AWS JSON services do: 400 with {"__type", "message"}. */
    static final class AwsError extends RuntimeException {
        final String type;

        AwsError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private record Session(User user, long expires) {}

    private record OAuthCode(User user, String clientId, String redirectUri, long expires) {}

    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> access = new HashMap<>();
    private final Map<String, User> refresh = new HashMap<>();
    private final Map<String, OAuthCode> codes = new HashMap<>();
    int accessLifetime = 3600;
    private int nextUserId = 1001;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final String issuer;

    Accounts(String issuer) {
        this.issuer = issuer;
        random.nextBytes(signingKey);
    }

    String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    User find(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
    }

    User create(String email, String password, String provider) {
        User u = new User(nextUserId++, email.trim().toLowerCase(Locale.ROOT), password, provider, randomToken(12));
        users.put(u.email, u);
        return u;
    }

    static String socialEmail(String provider) {
        return provider.toLowerCase(Locale.ROOT) + ".user@social.example";
    }

    /** Access, refresh (null unless asked for) and id token for a user. */
    String[] issue(User u, String clientId, boolean withRefresh) {
        // Access tokens here are random opaque strings kept in a map. Cognito's access tokens are
        // signed JWTs, so a client that decodes one will fail here.
        String accessToken = randomToken(24), refreshToken = withRefresh ? randomToken(32) : null;
        access.put(accessToken, new Session(u, now() + accessLifetime));
        if (withRefresh) refresh.put(refreshToken, u);
        return new String[]{accessToken, refreshToken, idToken(u, clientId)};
    }

    /** A signed JWT naming the user, like an OpenID id token. */
    private String idToken(User u, String clientId) {
        // The id token is signed with HS256 under a random key made anew in each process. Cognito
        // signs with RS256 keys published at the pool's JWKS endpoint, so this token cannot be
        // checked with those keys.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b64.encodeToString(StandInServer.GSON.toJson(obj("sub", "user-" + u.id, "email", u.email, "aud", clientId,
                "iss", issuer, "token_use", "id", "iat", now(), "exp", now() + accessLifetime)).getBytes(UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    void expireAccessTokens() {
        access.replaceAll((token, s) -> new Session(s.user(), 0));
    }

    void revokeRefreshTokens() {
        refresh.clear();
    }

    /** The user-pool identity behind a valid bearer token, else 401. */
    User bearer(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        Session s = access.get(token);
        if (s == null || s.expires() <= now()) throw fail(401, "Unauthorized", "Invalid authorization");
        return s.user();
    }

    /** A signed-up backend user behind a valid bearer token; 403 for a login without a sign-up. */
    User user(String authorization) {
        User u = bearer(authorization);
        if (u.zipcode == null) throw fail(403, "UserNotFound", "No account for this sign-in; sign up with a zip code first");
        return u;
    }

    User byStreamKey(String key) {
        for (User u : users.values()) if (u.streamKey.equals(key)) return u;
        return null;
    }

    // ---- Cognito Identity Provider: AWSCognitoIdentityProviderService.<operation> ----

    Map<String, Object> cognito(String op, JsonObject b, StringBuilder note) {
        String clientId = str(b, "ClientId");
        if (clientId == null || clientId.isEmpty()) throw new AwsError("InvalidParameterException", "Missing required parameter ClientId");
        switch (op) {
            case "InitiateAuth": {
                JsonObject p = b.has("AuthParameters") ? b.getAsJsonObject("AuthParameters") : new JsonObject();
                String flow = String.valueOf(str(b, "AuthFlow"));
                User u;
                if (flow.equals("USER_PASSWORD_AUTH")) {
                    u = find(str(p, "USERNAME"));
                    if (u == null) throw new AwsError("UserNotFoundException", "User does not exist.");
                    if (u.password == null || !u.password.equals(str(p, "PASSWORD"))) throw new AwsError("NotAuthorizedException", "Incorrect username or password.");
                } else if (flow.equals("REFRESH_TOKEN_AUTH")) {
                    u = refresh.get(String.valueOf(str(p, "REFRESH_TOKEN")));
                    if (u == null) throw new AwsError("NotAuthorizedException", "Invalid Refresh Token.");
                } else {
                    throw new AwsError("InvalidParameterException", "Unsupported AuthFlow " + flow);
                }
                String[] t = issue(u, clientId, flow.equals("USER_PASSWORD_AUTH"));
                note.append(" ").append(u.email);
                return obj("ChallengeParameters", obj(), "AuthenticationResult", obj("AccessToken", t[0], "RefreshToken", t[1],
                        "IdToken", t[2], "TokenType", "Bearer", "ExpiresIn", accessLifetime));
            }
            case "ForgotPassword": {
                User u = find(str(b, "Username"));
                if (u == null) throw new AwsError("UserNotFoundException", "Username/client id combination not found.");
                if (u.password == null) throw new AwsError("UserLambdaValidationException", "CustomMessage failed with error SocialUserError.");
                long now = now();
                u.resetRequests.removeIf(t -> t < now - 3600);
                if (u.resetRequests.size() >= 5) throw new AwsError("LimitExceededException", "Attempt limit exceeded, please try after some time.");
                u.resetRequests.add(now);
                u.resetCode = u.lastResetCode = String.format("%06d", random.nextInt(1_000_000));
                u.resetExpires = now + 3600;
                // No email is sent, unlike Cognito, although the answer names EMAIL as the medium.
                // The code only goes into the note for a log or test to read.
                note.append(" reset code for ").append(u.email).append(": ").append(u.resetCode);
                return obj("CodeDeliveryDetails", obj("AttributeName", "email", "DeliveryMedium", "EMAIL",
                        "Destination", u.email.charAt(0) + "***@" + u.email.substring(u.email.indexOf('@') + 1)));
            }
            case "ConfirmForgotPassword": {
                User u = find(str(b, "Username"));
                if (u == null) throw new AwsError("UserNotFoundException", "Username/client id combination not found.");
                String password = str(b, "Password");
                // A fixed length rule of 6 to 15 characters replaces the password policy that
                // Cognito takes from the pool's settings.
                if (password == null || password.length() < 6 || password.length() > 15) {
                    throw new AwsError("InvalidParameterException", "Password does not conform to policy: length must be 6 to 15 characters");
                }
                if (u.resetCode == null || !u.resetCode.equals(str(b, "ConfirmationCode"))) {
                    throw new AwsError("CodeMismatchException", "Invalid verification code provided, please try again.");
                }
                if (now() > u.resetExpires) throw new AwsError("ExpiredCodeException", "Invalid code provided, please request a code again.");
                u.password = password;
                u.resetCode = null;
                note.append(" password changed for ").append(u.email);
                return obj();
            }
            default:
                throw new AwsError("UnknownOperationException", "Operation not supported by the stand-in: " + op);
        }
    }

    // ---- Hosted login: OAuth2 authorization-code flow ----

    private static StandInServer.Fail oauthError(String error, String description) {
        return new StandInServer.Fail(StandInServer.json(400, obj("error", error, "error_description", description)));
    }

    /** Signs in a made-up social identity for the provider and returns the redirect location. */
    String authorize(Map<String, String> q) {
        // Unlike the hosted UI, nothing here checks the client or its registered callback URLs,
        // and the browser is not sent to Facebook or Google. A made-up user is signed in at once
        // for any client_id and redirect_uri, and code_challenge is ignored.
        String clientId = q.get("client_id"), redirect = q.get("redirect_uri"), provider = q.get("identity_provider");
        if (!"code".equals(q.get("response_type"))) throw oauthError("unsupported_response_type", "response_type must be code");
        if (clientId == null || redirect == null) throw oauthError("invalid_request", "client_id and redirect_uri are required");
        if (!"Facebook".equals(provider) && !"Google".equals(provider)) throw oauthError("invalid_request", "unknown identity_provider " + provider);
        User u = find(socialEmail(provider));
        if (u == null) {
            u = create(socialEmail(provider), null, provider);
            u.firstName = provider;
            u.lastName = "User";
        }
        String code = randomToken(16);
        codes.put(code, new OAuthCode(u, clientId, redirect, now() + 300));
        String state = q.get("state");
        return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, UTF_8));
    }

    /** Token endpoint: a code is good once, before it expires, for the same client and redirect URI. */
    Map<String, Object> token(Map<String, String> f) {
        String grant = String.valueOf(f.get("grant_type"));
        String[] t;
        // Only the authorization_code grant is served, whereas Cognito's token endpoint also takes
        // refresh_token and client_credentials grants. A code_verifier is never checked here.
        if (grant.equals("authorization_code")) {
            OAuthCode c = codes.get(String.valueOf(f.get("code")));
            if (c == null || c.expires() < now() || !c.redirectUri().equals(f.get("redirect_uri")) || !c.clientId().equals(f.get("client_id"))) {
                throw oauthError("invalid_grant", "unknown, used or expired code, or a different client_id/redirect_uri");
            }
            codes.remove(f.get("code"));
            t = issue(c.user(), c.clientId(), true);
        } else {
            throw oauthError("unsupported_grant_type", "grant_type " + grant);
        }
        return obj("access_token", t[0], "refresh_token", t[1], "id_token", t[2], "token_type", "Bearer", "expires_in", accessLifetime);
    }
}
