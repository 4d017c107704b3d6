/*
 * Binds the widget_working_tiny layout to typed fields. inflate creates the view tree and passes
 * it to bind, which requires a progressBar1 child under the root and wraps both in a new binding.
 * getRoot gives the RelativeLayout root, and the progress bar is exposed as a public final field.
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

public final class WidgetWorkingTinyBinding implements ViewBinding {
  /**
   * Root is the top-level widget in this layout file
   * and is the value returned by {@link #getRoot()}.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull public final ProgressBar progressBar1;

  private WidgetWorkingTinyBinding(@NonNull RelativeLayout rootView,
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
  public static WidgetWorkingTinyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetWorkingTinyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to resolve layout parameters during inflation; the view is attached
    // afterwards by addView when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_working_tiny, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetWorkingTinyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A found child returns directly from inside the labeled block; a missing one breaks out to
    // the code below, which looks up the id's resource name and throws a NullPointerException
    // naming it.
    missingId: {
      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      // Casting rootView to RelativeLayout restricts bind to roots of that type; any other type
      // throws ClassCastException.
      return new WidgetWorkingTinyBinding((RelativeLayout) rootView, progressBar1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
