package com.weltazo.wflibrary.content;

import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Keeps queues of views per eyeshot item type so subclasses may reuse them.
 */
public abstract class RecyclingViewCreator implements EyeshotViewCreator {
    /**
     * One queue of reusable views per concrete item class, in a plain HashMap with no locking.
     */
    final Map<Class<? extends EyeshotItem>, Queue<View>> viewQueues = new HashMap<>();
}
