/*
 * Connects the fragment's five view fields to views looked up by resource id in the given source,
 * and returns an unbinder that later clears them. bind fetches each view with findRequiredView and
 * assigns it through castView, and createUnbinder is the overridable hook that supplies the
 * InnerUnbinder. unbind works once only, because target is nulled after the first call.
 */
package com.torbevan.torbevan.fragment;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class ProductsHomeFragment$$ViewBinder<T extends ProductsHomeFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    // The description string names the fragment field, so a lookup or cast problem can be reported
    // against that field rather than only the id.
    view = finder.findRequiredView(source, R.id.pbList, "field 'pbList'");
    target.pbList = finder.castView(view, R.id.pbList, "field 'pbList'");
    view = finder.findRequiredView(source, R.id.noRes, "field 'tvNoRes'");
    target.tvNoRes = finder.castView(view, R.id.noRes, "field 'tvNoRes'");
    view = finder.findRequiredView(source, R.id.rvList, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.rvList, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.rlFabContainer, "field 'rlFabContainer'");
    target.rlFabContainer = finder.castView(view, R.id.rlFabContainer, "field 'rlFabContainer'");
    view = finder.findRequiredView(source, R.id.fabSelectPhoto, "field 'fabSelectPhoto'");
    target.fabSelectPhoto = finder.castView(view, R.id.fabSelectPhoto, "field 'fabSelectPhoto'");
    return viewBinding;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ProductsHomeFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target doubles as the already-unbound flag, so a second unbind throws instead of
      // running again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls the same five fields bind set, so the fragment keeps no references to those views.
     */
    protected void unbind(T target) {
      target.pbList = null;
      target.tvNoRes = null;
      target.recyclerView = null;
      target.rlFabContainer = null;
      target.fabSelectPhoto = null;
    }
  }
}
