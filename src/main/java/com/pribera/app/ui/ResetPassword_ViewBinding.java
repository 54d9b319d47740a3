/*
 * Connects a ResetPassword instance to its layout. The constructor looks up the required views by
 * id and stores them in the activity's fields. It then attaches debounced click listeners that
 * call getVerCode, onBack and onConfirm. The three clickable views are kept in fields so unbind
 * can detach their listeners, and unbind then nulls every reference and can run only once.
 */
package com.pribera.app.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pribera.app.R;

public class ResetPassword_ViewBinding<T extends ResetPassword> implements Unbinder {
  protected T target;

  /**
   * This field is kept only so unbind can remove this view's click listener.
   */
  private View view2131296609;

  private View view2131296306;

  private View view2131296324;

  @UiThread
  public ResetPassword_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.newPassword = Utils.findRequiredViewAsType(source, R.id.editNewPassword, "field 'newPassword'", EditText.class);
    target.account = Utils.findRequiredViewAsType(source, R.id.editAccount, "field 'account'", EditText.class);
    target.verCode = Utils.findRequiredViewAsType(source, R.id.editVerCode, "field 'verCode'", EditText.class);
    // This view is both a field and a click target, so it is looked up once, with a description
    // naming both, and then cast to TextView.
    view = Utils.findRequiredView(source, R.id.textGetVerCode, "field 'getVerCode' and method 'getVerCode'");
    target.getVerCode = Utils.castView(view, R.id.textGetVerCode, "field 'getVerCode'", TextView.class);
    view2131296609 = view;
    // The debouncing listener forwards the click to the activity method and drops repeated clicks
    // that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getVerCode(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'onBack'");
    view2131296306 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnConfirm, "method 'onConfirm'");
    view2131296324 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws instead of touching views that were already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.newPassword = null;
    target.account = null;
    target.verCode = null;
    target.getVerCode = null;

    // Listeners are removed before the references are dropped, so the views no longer call back
    // into the activity.
    view2131296609.setOnClickListener(null);
    view2131296609 = null;
    view2131296306.setOnClickListener(null);
    view2131296306 = null;
    view2131296324.setOnClickListener(null);
    view2131296324 = null;

    this.target = null;
  }
}
