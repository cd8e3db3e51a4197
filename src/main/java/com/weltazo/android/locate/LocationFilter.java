/*
 * A disposable step that maps one location fix to an adjusted fix.
 */
package com.weltazo.android.locate;

import com.weltazo.wflibrary.support.Disposable;

public interface LocationFilter extends Disposable {
    LocationEntity filter(LocationEntity locationEntity);
}
