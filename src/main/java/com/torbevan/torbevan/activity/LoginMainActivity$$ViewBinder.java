/*
 * Connects LoginMainActivity's annotated view fields to views in its layout and later clears them.
 * bind looks up each required view by id, casts it into the target field and returns an unbinder
 * that holds the target. unbind nulls the three fields and drops the target, so a second unbind
 * throws.
 */
package com.torbevan.torbevan.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class LoginMainActivity$$ViewBinder<T extends LoginMainActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted field name when the id is absent from the layout. A
    // missing view is therefore reported at bind time rather than showing up later as a null.
    view = finder.findRequiredView(source, R.id.btnTabLogin, "field 'btnTabLogin'");
    target.btnTabLogin = finder.castView(view, R.id.btnTabLogin, "field 'btnTabLogin'");
    view = finder.findRequiredView(source, R.id.btnTabRegister, "field 'btnTabRegister'");
    target.btnTabRegister = finder.castView(view, R.id.btnTabRegister, "field 'btnTabRegister'");
    view = finder.findRequiredView(source, R.id.flFormContainer, "field 'flFormContainer'");
    target.flFormContainer = finder.castView(view, R.id.flFormContainer, "field 'flFormContainer'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LoginMainActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.btnTabLogin = null;
      target.btnTabRegister = null;
      target.flFormContainer = null;
    }
  }
}
