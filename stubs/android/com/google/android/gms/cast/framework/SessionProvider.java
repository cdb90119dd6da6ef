// Stand-in for the Google Cast framework (not the real library), for the app to run here.
// Only the type is used (OptionsProvider.getAdditionalSessionProviders); the stand-in has no extra providers.
package com.google.android.gms.cast.framework;

/**
 * Has no members, unlike the real class, which has a (Context, category) constructor and abstract
 * createSession and isSessionRecoverable.
 */
public abstract class SessionProvider {
}
