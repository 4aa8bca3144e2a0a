/*
 * Binds the four login views from a layout root into a LoginFragment's fields and sends
 * login-button clicks to loginClick, returning an unbinder that undoes it. bind resolves each id
 * through the Finder, casts the view to its field's type, and keeps the button view on the
 * unbinder so unbind can remove the click listener before nulling every field.
 */
package com.torbevan.torbevan.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ViewBinder<T> {

  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.etEmail, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.etPassword, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.etPassword, "field 'etPassword'");
    view = finder.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'loginClick'");
    target.btnLogin = finder.castView(view, R.id.btnLogin, "field 'btnLogin'");
    unbinder.btnLoginView = view;
    // The debouncing listener drops quick repeat taps, so they do not each call loginClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.loginClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnForgotPassword, "field 'btnForgotPassword'");
    target.btnForgotPassword = finder.castView(view, R.id.btnForgotPassword, "field 'btnForgotPassword'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends LoginFragment> implements Unbinder {
    private T target;

    /**
     * Held here so unbind can clear the listener without going through the target's field.
     */
    View btnLoginView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target doubles as the bound flag: it is null after the first unbind, so a second call
      // throws instead of running again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(final T target) {
      target.etEmail = null;
      target.etPassword = null;
      btnLoginView.setOnClickListener(null);
      target.btnLogin = null;
      target.btnForgotPassword = null;
    }
  }
}
