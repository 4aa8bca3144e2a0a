/*
 * Looks up each required view of a HomeFragment layout by id, casts it into the matching fragment
 * field, then resolves ten color resources through the source's context and theme into the
 * fragment's int fields. bind returns an InnerUnbinder holding the target. Calling unbind on it
 * once nulls the eight view fields but leaves the colors alone, and a second call throws.
 */
package com.torbevan.torbevan.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.custom.HomePageSlider;

/**
 * The generic bound lets the same field writes serve HomeFragment or any subclass, and T carries
 * that type through to the unbinder.
 */
public class HomeFragment$$ViewBinder<T extends HomeFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is built before any lookup but returned only after every view and color is
    // assigned, so a failed lookup leaves the caller with no unbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails instead of returning null when the id is absent, and the quoted field
    // name goes into that error message. Every view below follows the same find-then-cast pair.
    view = finder.findRequiredView(source, R.id.tlHome, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.tlHome, "field 'tabLayout'");
    view = finder.findRequiredView(source, R.id.vpHomeTabs, "field 'vpHomeTabs'");
    target.vpHomeTabs = finder.castView(view, R.id.vpHomeTabs, "field 'vpHomeTabs'");
    view = finder.findRequiredView(source, R.id.slider, "field 'slider'");
    target.slider = finder.castView(view, R.id.slider, "field 'slider'");
    view = finder.findRequiredView(source, R.id.indicators, "field 'customIndicator'");
    target.customIndicator = finder.castView(view, R.id.indicators, "field 'customIndicator'");
    view = finder.findRequiredView(source, R.id.pbHomeSlider, "field 'pbHomeSlider'");
    target.pbHomeSlider = finder.castView(view, R.id.pbHomeSlider, "field 'pbHomeSlider'");
    view = finder.findRequiredView(source, R.id.fabSelectPhoto, "field 'fabSelectPhoto'");
    target.fabSelectPhoto = finder.castView(view, R.id.fabSelectPhoto, "field 'fabSelectPhoto'");
    view = finder.findRequiredView(source, R.id.rlFabContainer, "field 'rlFabContainer'");
    target.rlFabContainer = finder.castView(view, R.id.rlFabContainer, "field 'rlFabContainer'");
    view = finder.findRequiredView(source, R.id.rlSliderContainer, "field 'rlSliderContainer'");
    target.rlSliderContainer = finder.castView(view, R.id.rlSliderContainer, "field 'rlSliderContainer'");
    // Colors go through the theme as well as the resources, so theme-dependent color resources
    // take the current theme's values.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.tabTextInactive = Utils.getColor(res, theme, R.color.tabTextInactive);
    target.tabText1 = Utils.getColor(res, theme, R.color.tabText1);
    target.tabText2 = Utils.getColor(res, theme, R.color.tabText2);
    target.tabText3 = Utils.getColor(res, theme, R.color.tabText3);
    target.tabIndicator1 = Utils.getColor(res, theme, R.color.tabIndicator1);
    target.tabIndicator2 = Utils.getColor(res, theme, R.color.tabIndicator2);
    target.tabIndicator3 = Utils.getColor(res, theme, R.color.tabIndicator3);
    target.toolbarHome1 = Utils.getColor(res, theme, R.color.toolbarHome1);
    target.toolbarHome2 = Utils.getColor(res, theme, R.color.toolbarHome2);
    target.toolbarHome3 = Utils.getColor(res, theme, R.color.toolbarHome3);
    return unbinder;
  }

  /**
   * A protected hook, so a subclass binder can return its own InnerUnbinder that clears more
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target only between bind and unbind, and a null target marks that unbinding has
   * already happened.
   */
  protected static class InnerUnbinder<T extends HomeFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A repeated unbind throws rather than silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears only the view references; the int color fields keep their values because they hold no
     * view.
     */
    protected void unbind(T target) {
      target.tabLayout = null;
      target.vpHomeTabs = null;
      target.slider = null;
      target.customIndicator = null;
      target.pbHomeSlider = null;
      target.fabSelectPhoto = null;
      target.rlFabContainer = null;
      target.rlSliderContainer = null;
    }
  }
}
