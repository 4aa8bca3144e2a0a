/*
 * Binds eleven view fields of ProductDetailsFragment to views found by resource id in the given
 * source, and returns an Unbinder that later nulls the same fields. bind creates the unbinder
 * first through the overridable createUnbinder, then fills each field in a fixed order with
 * Finder. InnerUnbinder holds the fragment until its single allowed unbind call.
 */
package com.torbevan.torbevan.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class ProductDetailsFragment$$ViewBinder<T extends ProductDetailsFragment> implements ViewBinder<T> {
  /**
   * findRequiredView fails binding when the layout lacks one of these ids, so no field is left
   * silently null. The description string names the field for that error, and castView converts
   * the view to the field's declared type.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.rlGalleryContainer, "field 'rlGalleryContainer'");
    target.rlGalleryContainer = finder.castView(view, R.id.rlGalleryContainer, "field 'rlGalleryContainer'");
    view = finder.findRequiredView(source, R.id.pagerGallery, "field 'vpGallery'");
    target.vpGallery = finder.castView(view, R.id.pagerGallery, "field 'vpGallery'");
    view = finder.findRequiredView(source, R.id.rivNewsImage, "field 'rivNewsImage'");
    target.rivNewsImage = finder.castView(view, R.id.rivNewsImage, "field 'rivNewsImage'");
    view = finder.findRequiredView(source, R.id.tvProductTitle, "field 'tvProductTitle'");
    target.tvProductTitle = finder.castView(view, R.id.tvProductTitle, "field 'tvProductTitle'");
    view = finder.findRequiredView(source, R.id.tvProductLead, "field 'tvProductLead'");
    target.tvProductLead = finder.castView(view, R.id.tvProductLead, "field 'tvProductLead'");
    view = finder.findRequiredView(source, R.id.pbContent, "field 'pbContent'");
    target.pbContent = finder.castView(view, R.id.pbContent, "field 'pbContent'");
    view = finder.findRequiredView(source, R.id.llProductContainer, "field 'llProductContainer'");
    target.llProductContainer = finder.castView(view, R.id.llProductContainer, "field 'llProductContainer'");
    view = finder.findRequiredView(source, R.id.llDownloadSection, "field 'llDownloadSection'");
    target.llDownloadSection = finder.castView(view, R.id.llDownloadSection, "field 'llDownloadSection'");
    view = finder.findRequiredView(source, R.id.llFilesContainer, "field 'llFilesContainer'");
    target.llFilesContainer = finder.castView(view, R.id.llFilesContainer, "field 'llFilesContainer'");
    view = finder.findRequiredView(source, R.id.btnLeaflet, "field 'btnLeaflet'");
    target.btnLeaflet = finder.castView(view, R.id.btnLeaflet, "field 'btnLeaflet'");
    view = finder.findRequiredView(source, R.id.btnMonograph, "field 'btnMonograph'");
    target.btnMonograph = finder.castView(view, R.id.btnMonograph, "field 'btnMonograph'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return an InnerUnbinder subclass that also clears their own
   * extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ProductDetailsFragment> implements Unbinder {
    /**
     * Set to null after the first unbind, which is how a second call is detected.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * A second call throws IllegalStateException, because target was cleared by the first call.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields that bind assigned, so the fragment stops holding its old views.
     */
    protected void unbind(T target) {
      target.rlGalleryContainer = null;
      target.vpGallery = null;
      target.rivNewsImage = null;
      target.tvProductTitle = null;
      target.tvProductLead = null;
      target.pbContent = null;
      target.llProductContainer = null;
      target.llDownloadSection = null;
      target.llFilesContainer = null;
      target.btnLeaflet = null;
      target.btnMonograph = null;
    }
  }
}
