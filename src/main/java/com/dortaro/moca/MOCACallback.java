/*
 * Callback interface delivering either a typed result or a MOCAException.
 */
package com.dortaro.moca;

public interface MOCACallback<T> {
    void success(T result);
    void failure(MOCAException error);
}
