package app.channels;

import androidx.fragment.app.Fragment;

import app.net.EventRegistry;

/**
 * Base for the fragments in this package. On stop it cancels the fragment's calls in
 * EventRegistry.
 */
public abstract class BaseFragment extends Fragment {
    @Override
    public void onStop() {
        super.onStop();
        EventRegistry.instance.cancelByTag(this);
    }
}
