/*
 * Binds MedinfoActivity's title TextView and routes clicks on the back image to onBackClicked,
 * then undoes both on unbind. The back view is not a field of the activity, so the unbinder keeps
 * its own reference to it in order to remove the listener later.
 */
package com.torbevan.torbevan.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class MedinfoActivity$$ViewBinder<T extends MedinfoActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.tvMedinfoTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tvMedinfoTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.ivMedinfoBack, "method 'onBackClicked'");
    unbinder.backView = view;
    // DebouncingOnClickListener ignores clicks that follow each other in quick succession, so a
    // double tap does not call onBackClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClicked();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MedinfoActivity> implements Unbinder {
    View backView;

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
      target.tvTitle = null;
      backView.setOnClickListener(null);
    }
  }
}
