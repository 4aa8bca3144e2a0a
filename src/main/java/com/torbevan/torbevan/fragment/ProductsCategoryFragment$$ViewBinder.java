/*
 * Binds the three views that the products-by-category list screen uses into the fields of its
 * fragment and later clears them. bind looks up each view by id in the given source and stores it
 * in the target. It returns an unbinder that holds the target. That unbinder's unbind nulls the
 * same three fields and can run only once.
 */
package com.torbevan.torbevan.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class ProductsCategoryFragment$$ViewBinder<T extends ProductsCategoryFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is made before the lookups, and subclasses can supply their own through
    // createUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted text names the field in the finder's error if the id is missing from the source.
    view = finder.findRequiredView(source, R.id.pbList, "field 'pbList'");
    target.pbList = finder.castView(view, R.id.pbList, "field 'pbList'");
    view = finder.findRequiredView(source, R.id.noRes, "field 'tvNoRes'");
    target.tvNoRes = finder.castView(view, R.id.noRes, "field 'tvNoRes'");
    view = finder.findRequiredView(source, R.id.rvList, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.rvList, "field 'recyclerView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ProductsCategoryFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling target after the first unbind makes any second call throw here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * The fields cleared here match the ones bind sets, so the fragment keeps no views once
     * unbound.
     */
    protected void unbind(T target) {
      target.pbList = null;
      target.tvNoRes = null;
      target.recyclerView = null;
    }
  }
}
