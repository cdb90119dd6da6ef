/*
 * Wraps a later call to a0_2.e as a Callable: the constructor keeps the target and options, and
 * call() passes both, plus null, to it.
 */
package io.sentry.android.core;

import io.sentry.z1_2;

import java.util.concurrent.Callable;

public final class x_2 implements Callable {

    public final a0_2 a;

    public final io.sentry.o0_2 b;

    // The third argument is accepted but not used.
    public x_2(a0_2 target, io.sentry.o0_2 options, z1_2 ignored) {
        this.a = target;
        this.b = options;
    }

    @Override
    public final Object call() {
        return a0_2.e(this.a, this.b, null);
    }
}
