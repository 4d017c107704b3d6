/*
 * Binds the widget_working layout to typed fields. inflate builds the view tree and always hands
 * it to bind, which looks up the one required child, progressBar1, and stores it with the root.
 * Callers reach the RelativeLayout root through getRoot and the progress bar through the public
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

public final class WidgetWorkingBinding implements ViewBinding {
  /**
   * Root is the top-level widget in this layout file
   * and is the value returned by {@link #getRoot()}.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull public final ProgressBar progressBar1;

  private WidgetWorkingBinding(@NonNull RelativeLayout rootView,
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
  public static WidgetWorkingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetWorkingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout parameters, then adds
    // the view itself when asked; a null parent therefore needs attachToParent false, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.widget_working, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetWorkingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block gives the lookup a single error exit: a found child returns from inside
    // it, and a missing one breaks out so the exception can name the resource that failed.
    missingId: {
      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      // rootView is cast to RelativeLayout here, so the view passed to bind must be a root of that
      // type or a ClassCastException follows.
      return new WidgetWorkingBinding((RelativeLayout) rootView, progressBar1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
