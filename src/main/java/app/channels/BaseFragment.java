package app.channels;

import androidx.fragment.app.Fragment;

import app.net.RestClient;

/**
 * Base for the fragments in this package. On stop it cancels the fragment's calls in
 * RestClient.
 */
public abstract class BaseFragment extends Fragment {
    @Override
    public void onStop() {
        super.onStop();
        RestClient.instance.cancelByTag(this);
    }
}
