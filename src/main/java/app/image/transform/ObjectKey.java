package app.image.transform;

import p1.v_2;

public abstract class ObjectKey implements v_2 {
    protected final Object wrappedObject;

    /**
     * The wrapped object is whatever h2.k_2.d returns for the argument.
     */
    public ObjectKey(Object object) {
        wrappedObject = h2.k_2.d(object);
    }

    // Size of the wrapped resource.
    @Override
    public final int a() {
        // Reports a fixed size of 1 regardless of the object.
        return 1;
    }

    // Nothing to release.
    @Override
    public void c() {
    }

    // Class of the wrapped object.
    @Override
    public Class e() {
        // Runtime class, so a subclass instance reports the subclass.
        return wrappedObject.getClass();
    }

    @Override
    public final Object get() {
        return wrappedObject;
    }
}
