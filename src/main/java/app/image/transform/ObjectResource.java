package app.image.transform;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public abstract class ObjectResource implements Resource {
    protected final Object wrappedObject;

    /**
     * The wrapped object is the argument, checked not to be null.
     */
    public ObjectResource(Object object) {
        // Preconditions.checkNotNull throws NullPointerException on null, so get() never returns
        // null.
        wrappedObject = Preconditions.checkNotNull(object);
    }

    // Size of the wrapped resource.
    @Override
    public final int getSize() {
        // Reports a fixed size of 1 regardless of the object.
        return 1;
    }

    // Nothing to release.
    @Override
    public void recycle() {
    }

    // Class of the wrapped object.
    @Override
    public Class getResourceClass() {
        // Runtime class, so a subclass instance reports the subclass.
        return wrappedObject.getClass();
    }

    /**
     * Final, so a subclass can't hand out an object other than the wrapped one.
     */
    @Override
    public final Object get() {
        return wrappedObject;
    }
}
