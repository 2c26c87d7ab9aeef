/*
 * Parcelable value that produces a name string from a supplied Android Context.
 */
package app.di.model;

import android.content.Context;
import android.os.Parcelable;

public interface NameResolver extends Parcelable {
    String resolveName(Context context);
}
