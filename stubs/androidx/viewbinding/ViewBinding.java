/*
 * Stand-in for androidx.viewbinding.ViewBinding (androidx.viewbinding is not served): the type
 * that the generated bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
