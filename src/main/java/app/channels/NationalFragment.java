/*
 * A GuideFragment whose constructor sets the lineup key to "national".
 */
package app.channels;

public final class NationalFragment extends GuideFragment {
    public NationalFragment() {
        setLineupKey("national");
    }
}
