package eventbus.android;

import android.os.Looper;

import t9.f_2;
import t9.h_2;
import t9.l_2;

public class AndroidMainThreadSupport implements h_2 {
    // True when called on the main thread.
    @Override
    public boolean a() {
        // On a thread with no looper myLooper is null, so this is false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    // Creates a poster that delivers events on the main looper.
    @Override
    public l_2 b(final t9.c_2 eventBus) {
        // Each call builds a new poster bound to the main looper.
        return new f_2(eventBus, Looper.getMainLooper(), 10);
    }

}
