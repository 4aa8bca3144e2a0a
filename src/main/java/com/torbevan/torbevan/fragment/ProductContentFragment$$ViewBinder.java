/*
 * Binds the fragment's view fields and its transparent color from an inflated layout, and returns
 * an Unbinder that later clears those view fields. bind looks up each view by id, casts it to the
 * field's type and assigns it to the target, then resolves the color through the source's context
 * resources and theme. The returned InnerUnbinder holds the target until unbind is called once.
 */
package com.torbevan.torbevan.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class ProductContentFragment$$ViewBinder<T extends ProductContentFragment> implements ViewBinder<T> {
	@Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup and keeps a reference to the target until unbind
    // is called.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each view is found as required and then cast to the declared field type, in the same pair of
    // steps for all five fields.
    view = finder.findRequiredView(source, R.id.svContents, "field 'svContents'");
    target.svContents = finder.castView(view, R.id.svContents, "field 'svContents'");
    view = finder.findRequiredView(source, R.id.llTocContentContainer, "field 'llTocContentContainer'");
    target.llTocContentContainer = finder.castView(view, R.id.llTocContentContainer, "field 'llTocContentContainer'");
    view = finder.findRequiredView(source, R.id.wvProductToc, "field 'wvProductToc'");
    target.wvProductToc = finder.castView(view, R.id.wvProductToc, "field 'wvProductToc'");
    view = finder.findRequiredView(source, R.id.btnLeaflet, "field 'btnLeaflet'");
    target.btnLeaflet = finder.castView(view, R.id.btnLeaflet, "field 'btnLeaflet'");
    view = finder.findRequiredView(source, R.id.btnMonograph, "field 'btnMonograph'");
    target.btnMonograph = finder.castView(view, R.id.btnMonograph, "field 'btnMonograph'");
    // The color is resolved with the context's theme so a themed color resource can be read.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.transparentColor = Utils.getColor(res, theme, R.color.transparent);
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

	protected static class InnerUnbinder<T extends ProductContentFragment> implements Unbinder {
		private T target;

		protected InnerUnbinder(T target) {
			this.target = target;
		}

    @Override
    public final void unbind() {
      // A second unbind finds target null and throws, so unbinding is allowed only once per bind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

		/**
		 * Only the view fields are nulled; transparentColor is a primitive int and keeps its
		 * value.
		 */
		protected void unbind(T target) {
      target.svContents = null;
      target.llTocContentContainer = null;
      target.wvProductToc = null;
      target.btnLeaflet = null;
      target.btnMonograph = null;
    }
	}
}
