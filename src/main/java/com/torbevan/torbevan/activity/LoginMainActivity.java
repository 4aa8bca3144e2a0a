/*
 * Hosts the sign-in and registration forms behind two tab buttons. onCreate binds the views and
 * then opens the login tab. Each tab click marks one button as active with extra top padding,
 * clears the fragment back stack and swaps a new form fragment into flFormContainer.
 */
package com.torbevan.torbevan.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.fragment.LoginFragment;
import com.torbevan.torbevan.fragment.RegisterFragment;

public class LoginMainActivity extends AppCompatActivity {
    @BindView(R.id.btnTabLogin)
    Button btnTabLogin;
    @BindView(R.id.btnTabRegister)
    Button btnTabRegister;
    @BindView(R.id.flFormContainer)
    FrameLayout flFormContainer;

    private FragmentManager fragmentManager;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_main);
        ButterKnife.bind(this);

        fragmentManager = getSupportFragmentManager();

        // This must run after ButterKnife.bind because the tab handlers use the bound buttons. It
        // makes the login form the first one shown.
        onLoginTabClick(btnTabLogin);

    }


    /**
     * The view argument is unused. A fresh RegisterFragment is created on each click, so form
     * input is not carried over between tab switches.
     */
    public void onRegisterTabClick(View view) {
        setUpButtonPadding(btnTabLogin, false);
        setUpButtonPadding(btnTabRegister, true);
        switchFormFragment(new RegisterFragment());
    }


    public void onLoginTabClick(View view) {
        setUpButtonPadding(btnTabLogin, true);
        setUpButtonPadding(btnTabRegister, false);
        switchFormFragment(new LoginFragment());
    }

    private void switchFormFragment(Fragment fragment) {

        // Every back stack entry is popped before the replace, and the replace is not added to the
        // stack, so the container only ever holds the current form.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.flFormContainer, fragment);
        fragmentTransaction.commit();

    }

    private void setUpButtonPadding(Button button, boolean isActive) {
        button.setSelected(isActive);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels, rounding half up. At density 2.0 this gives 10*2+0.5 = 20.5,
        // which is cast to 20 px.
        int padding = (int) (10 * scale + 0.5f);
        if (isActive) {
            button.setPadding(0, padding, 0, 0);
        } else {
            button.setPadding(0, 0, 0, 0);
        }
    }

}
