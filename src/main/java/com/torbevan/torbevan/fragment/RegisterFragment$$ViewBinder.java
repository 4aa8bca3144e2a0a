/*
 * Binds the register fragment's views to its fields and wires its register button to the
 * fragment's click handler, then returns an unbinder that undoes this. bind looks up each required
 * view by id in the source and casts it into the matching field. It also keeps the button view in
 * the unbinder so that the click listener can be cleared later. The unbinder holds the target
 * until unbind is called once, which nulls every bound field.
 */
package com.torbevan.torbevan.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torbevan.torbevan.R;

public class RegisterFragment$$ViewBinder<T extends RegisterFragment> implements ViewBinder<T> {
  /**
   * Each findRequiredView fails at once if its id is absent from the source, and the description
   * string names the field in that error.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.etEmail, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.etPassword, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.etPassword, "field 'etPassword'");
    view = finder.findRequiredView(source, R.id.etFirstName, "field 'etFirstName'");
    target.etFirstName = finder.castView(view, R.id.etFirstName, "field 'etFirstName'");
    view = finder.findRequiredView(source, R.id.etLastName, "field 'etLastName'");
    target.etLastName = finder.castView(view, R.id.etLastName, "field 'etLastName'");
    view = finder.findRequiredView(source, R.id.spCountry, "field 'spCountry'");
    target.spCountry = finder.castView(view, R.id.spCountry, "field 'spCountry'");
    view = finder.findRequiredView(source, R.id.spSpecialty, "field 'spSpecialty'");
    target.spSpecialty = finder.castView(view, R.id.spSpecialty, "field 'spSpecialty'");
    // The description names both the field and the click method because this one view serves both.
    view = finder.findRequiredView(source, R.id.btnRegister, "field 'btnRegister' and method 'registerClick'");
    target.btnRegister = finder.castView(view, R.id.btnRegister, "field 'btnRegister'");
    // Kept here so that unbind can remove the click listener even after the target's button field
    // is nulled.
    unbinder.btnRegisterView = view;
    // The debouncing listener filters rapid repeated clicks before forwarding them to
    // registerClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.registerClick(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends RegisterFragment> implements Unbinder {
      private T target;
      View btnRegisterView;

      protected InnerUnbinder(T target) {
          this.target = target;
      }

      @Override
      public final void unbind() {
          // A second unbind finds target null and throws, so each unbinder can be used only once.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          unbind(target);
          target = null;
      }

      /**
       * The listener is cleared on the stored view, so the button no longer refers back to the
       * fragment.
       */
      protected void unbind(T target) {
          target.etEmail = null;
          target.etPassword = null;
          target.etFirstName = null;
          target.etLastName = null;
          target.spCountry = null;
          target.spSpecialty = null;
          btnRegisterView.setOnClickListener(null);
          target.btnRegister = null;
    }
  }
}
