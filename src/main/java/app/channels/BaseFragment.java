package app.channels;

import androidx.fragment.app.Fragment;

import app.util.EventRegistry;

/**
 * Base for the fragments in this package. On T0 it reports the fragment to EventRegistry as
 * paused.
 */
public abstract class BaseFragment extends Fragment {
    @Override
    public void T0() {
        super.T0();
        EventRegistry.instance.onFragmentPaused(this);
    }
}
