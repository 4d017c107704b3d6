/*
 * Binds the widget_working_small layout to typed fields. Both inflate overloads end in bind, which
 * finds the required progressBar1 child under the given root and returns a binding that holds the
 * root and that bar. getRoot returns the RelativeLayout root, and the bar is read from the public
 * field.
 */
package com.melvoto.android.mousehunt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvoto.android.mousehunt.R;

public final class WidgetWorkingSmallBinding implements ViewBinding {
  /**
   * Root is the top-level widget in this layout file
   * and is the value returned by {@link #getRoot()}.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull public final ProgressBar progressBar1;

  private WidgetWorkingSmallBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar1) {
    this.rootView = rootView;
    this.progressBar1 = progressBar1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetWorkingSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetWorkingSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached, with the parent used only for layout parameters; it is
    // added to the parent only when attachToParent is true, so passing that flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.widget_working_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetWorkingSmallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Breaking out of the labeled block is the one path for a missing child; it turns the failing
    // id into its resource name and throws a NullPointerException carrying that name.
    missingId: {
      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      // The cast means bind accepts only a RelativeLayout root; any other root type throws
      // ClassCastException.
      return new WidgetWorkingSmallBinding((RelativeLayout) rootView, progressBar1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
