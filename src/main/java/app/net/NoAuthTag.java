/*
 * Singleton marker tag that TokenAuthenticator attaches to each request it rebuilds with a fresh
 * token.
 */
package app.net;

public final class NoAuthTag {

    public static final NoAuthTag instance = new NoAuthTag();

    private NoAuthTag() {
    }

}
