/*
 * Generic mutable box whose public value field can be replaced in place.
 */
package com.pelrilin.android.application.cameraportal;

public class ReferenceHolder<T> {
    public T value;
    public ReferenceHolder(T value) {
        this.value = value;
    }
}
