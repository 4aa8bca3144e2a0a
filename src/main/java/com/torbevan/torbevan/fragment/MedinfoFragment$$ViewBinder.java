/*
 * Connects nine views of the medinfo enquiry layout to a MedinfoFragment's fields and routes
 * send-button clicks to onSendClicked. Each id is looked up through the Finder as a required view
 * and cast to its field's type; the send button is also kept on the returned unbinder. Unbinding
 * detaches that click listener, nulls all nine fields and can run only once.
 */
package com.torbevan.torbevan.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class MedinfoFragment$$ViewBinder<T extends MedinfoFragment> implements ViewBinder<T> {

  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws with the quoted description when an id is missing from the layout,
    // so a mismatch fails at bind time rather than later as a null field.
    view = finder.findRequiredView(source, R.id.etName, "field 'etName'");
    target.etName = finder.castView(view, R.id.etName, "field 'etName'");
    view = finder.findRequiredView(source, R.id.etCountry, "field 'etCountry'");
    target.etCountry = finder.castView(view, R.id.etCountry, "field 'etCountry'");
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.etEmail, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.etSpecialty, "field 'etSpecialty'");
    target.etSpecialty = finder.castView(view, R.id.etSpecialty, "field 'etSpecialty'");
    view = finder.findRequiredView(source, R.id.etWorkplace, "field 'etWorkplace'");
    target.etWorkplace = finder.castView(view, R.id.etWorkplace, "field 'etWorkplace'");
    view = finder.findRequiredView(source, R.id.etMessage, "field 'etMessage'");
    target.etMessage = finder.castView(view, R.id.etMessage, "field 'etMessage'");
    view = finder.findRequiredView(source, R.id.btnSend, "field 'btnSend' and method 'onSendClicked'");
    target.btnSend = finder.castView(view, R.id.btnSend, "field 'btnSend'");
    // The unbinder keeps its own reference to the button so unbind can clear the listener whatever
    // state the target's btnSend field is in.
    unbinder.btnSendView = view;
    // Debouncing drops quick repeat taps so they do not each start a send.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // The clicked view is not passed on, since onSendClicked takes no argument.
        target.onSendClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.tvMedinfoEmailDisclaimer, "field 'tvMedinfoEmailDisclaimer'");
    target.tvMedinfoEmailDisclaimer = finder.castView(view, R.id.tvMedinfoEmailDisclaimer, "field 'tvMedinfoEmailDisclaimer'");
    view = finder.findRequiredView(source, R.id.tvMedinfoBottom, "field 'tvMedinfoBottom'");
    target.tvMedinfoBottom = finder.castView(view, R.id.tvMedinfoBottom, "field 'tvMedinfoBottom'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return their own InnerUnbinder, for instance one whose
   * unbind(T) clears further fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends MedinfoFragment> implements Unbinder {
    private T target;

    View btnSendView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is null once unbind has run, so a second call throws instead of touching released
      // views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the listener before nulling btnSend and the other fields, leaving the fragment
     * holding no views.
     */
    protected void unbind(final T target) {
      target.etName = null;
      target.etCountry = null;
      target.etEmail = null;
      target.etSpecialty = null;
      target.etWorkplace = null;
      target.etMessage = null;
      btnSendView.setOnClickListener(null);
      target.btnSend = null;
      target.tvMedinfoEmailDisclaimer = null;
      target.tvMedinfoBottom = null;
    }
  }
}
