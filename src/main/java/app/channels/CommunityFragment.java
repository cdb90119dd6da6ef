/*
 * A GuideFragment whose constructor sets the lineup key to "community".
 */
package app.channels;

public final class CommunityFragment extends GuideFragment {
    public CommunityFragment() {
        setLineupKey("community");
    }
}
