/*
 * Keeps a list of reusable objects, each with an in-use flag, behind synchronized acquire and
 * release calls. The constructor fills the list with ten objects from createInstance. acquire
 * hands out the first free one, resetting it first, and grows the list when all are taken. release
 * clears the flag again, and callers must release the same object they acquired.
 */
package com.weltazo.wflibrary.map;

import android.util.Log;

import com.weltazo.sdk.FeatureFlags;

import java.util.ArrayList;

abstract class ObjectPool<T> {

    /**
     * The AND with false makes this constant false, so the log calls below never run.
     */
    private static final boolean DEBUG = FeatureFlags.enabled & false;

    private final String TAG = this.getClass().getSimpleName();

    private static final int POOL_SIZE = 10;

    /**
     * The list only grows; acquire and release never remove entries, so its size is the largest
     * number of objects ever held out at once plus any extra released objects.
     */
    private ArrayList<PooledObject<T>> objects;

    private static final class PooledObject<T> {

        final T object;
        boolean inUse = false;

        PooledObject(T object) {
            this.object = object;
        }
    }

    ObjectPool() {
        objects = new ArrayList<>(POOL_SIZE);

        // создаём сразу пул объектов
        for (int i = 0; i < POOL_SIZE; i++) {
            objects.add(new PooledObject<>(createInstance()));
        }
    }

    protected abstract T createInstance();

    public abstract void resetInstance(T object);

    /**
     * Scans in list order and returns the first free object, so lower indices are reused first.
     */
    public final synchronized T acquire() {
        final int size = objects.size();
        for (int i = 0; i < size; i++) {
            final PooledObject<T> pooledObject = objects.get(i);

            // пропускаем объект, если он используется
            if (pooledObject.inUse) {
                continue;
            }

            pooledObject.inUse = true;

            if (DEBUG) {
                Log.d(TAG, "reuse object " + i + " | " + size);
            }

            final T object = pooledObject.object;
            // Reset happens on reuse rather than on release, so an object keeps its last state
            // while it sits free in the pool.
            resetInstance(object);
            return object;
        }

        // Every entry is in use, so a new instance is made and added already marked in use; it
        // comes straight from createInstance and is not reset.
        final PooledObject<T> pooledObject = new PooledObject<>(createInstance());
        pooledObject.inUse = true;
        objects.add(pooledObject);

        if (DEBUG) {
            Log.d(TAG, "creating new instance of object | " + (size + 1));
        }

        return pooledObject.object;
    }

    /**
     * Finds the entry by reference (!=), not equals, so only the exact instance handed out is
     * matched.
     */
    public final synchronized void release(T object) {
        final int size = objects.size();
        for (int i = 0; i < size; i++) {
            final PooledObject<T> pooledObject = objects.get(i);

            if (pooledObject.object != object) {
                continue;
            }

            if (DEBUG) {
                Log.w(TAG, "object was released " + i + " | " + size);
            }

            // Only the flag changes; the object stays in the list for the next acquire.
            pooledObject.inUse = false;

            return;
        }

        // такого быть не должно, но если вдруг сюда попали, то добавим его в пул
        if (DEBUG) {
            Log.w(TAG, "we got new instance while release | " + (size + 1));
        }

        // An object the pool did not make joins it as a free entry and can be handed out by a
        // later acquire.
        final PooledObject<T> pooledObject = new PooledObject<>(object);
        objects.add(pooledObject);
    }
}
