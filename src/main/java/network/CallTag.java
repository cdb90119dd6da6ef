package network;

/**
 * Marks a call that is made without the user's token: the auth interceptor adds no Authorization
 * header to a request that carries this tag.
 */
public final class CallTag {

    /**
     * The constructor is private, so this is the one tag there is.
     */
    public static final CallTag DEFAULT = new CallTag();

    private CallTag() {
    }
}
