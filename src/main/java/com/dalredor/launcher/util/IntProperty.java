/*
 * Specialises android.util.Property for int values so that subclasses implement only a primitive
 * setValue; the boxed set and setValue unbox the Integer and forward to it.
 */
package com.dalredor.launcher.util;

import android.util.Property;

public abstract class IntProperty<T> extends Property<T, Integer> {

    public IntProperty(String name) {
        super(int.class, name);
    }

    /**
     * Unboxing throws NullPointerException if value is null.
     */
    public void setValue(T object, Integer value) {
        setValue(object, value.intValue());
    }

    public abstract void setValue(T object, int value);

    @Override
    public void set(T object, Integer value) {
        setValue(object, value);
    }
}
