package eventbus.android;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.HandlerPoster;
import org.greenrobot.eventbus.MainThreadSupport;
import org.greenrobot.eventbus.Poster;

public class AndroidMainThreadSupport implements MainThreadSupport {
    // True when called on the main thread.
    @Override
    public boolean isMainThread() {
        // On a thread with no looper myLooper is null, so this is false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    // Creates a poster that delivers events on the main looper.
    @Override
    public Poster createPoster(final EventBus eventBus) {
        // Each call builds a new poster bound to the main looper.
        return new HandlerPoster(eventBus, Looper.getMainLooper(), 10);
    }

}
