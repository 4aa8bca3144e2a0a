/*
 * Drives the account screens under Robolectric against the service that TestSupport starts. Each
 * step types into fields, clicks, and then polls until a toast, a dialog or a started activity
 * appears. Every test begins from setUp's fresh database and cleared toasts. Results are checked
 * in three places: the latest toast text, the activation data in DatabaseHelper and the user in
 * LocalStore, and the next activity the application was asked to start.
 */
package com.torbevan.torbevan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torbevan.torbevan.activity.LoginMainActivity;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.SignUpActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.fragment.LoginFragment;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.util.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, the password reminder, registration (the Register tab and
 * SignUpActivity) and log out, with each form's field checks and the service's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private Application app;
    private DatabaseHelper dbh;

    /**
     * The service is started before the database is reset and the helper is taken.
     * ShadowToast.reset drops any toast left by an earlier test, which expectToast could otherwise
     * match.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startService();
        TestSupport.freshDatabase();
        app = RuntimeEnvironment.getApplication();
        dbh = DatabaseHelper.getInstance(app);
        ShadowToast.reset();
    }

    @Test
    public void logInStoresActivationDataAndOpensMain() throws Exception {
        // The intent for the main screen must carry EXTRA_LOGIN as true. The typed e-mail and
        // password must be stored as given, together with a non-empty token from the service.
        Activity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        type(activity, R.id.etEmail, TestSupport.EMAIL);
        type(activity, R.id.etPassword, TestSupport.PASSWORD);
        click(activity.findViewById(R.id.btnLogin));

        Intent main = nextScreen(MainAppActivity.class);
        assertTrue(main.getBooleanExtra(AppConstants.EXTRA_LOGIN, false));
        ActivationData stored = dbh.fetchActivationData();
        assertEquals(TestSupport.EMAIL, stored.getEmail());
        assertEquals(TestSupport.PASSWORD, stored.getPassword());
        assertTrue(stored.getToken().length() > 0);
    }

    @Test
    public void logInChecksFieldsAndRefusesWrongCredentials() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        View login = activity.findViewById(R.id.btnLogin);
        // The checks run in order: empty e-mail, then an e-mail with no @, then an empty password.
        // Each click stops at the first field that fails, so the fields are filled one at a time
        // to reach each following toast.
        click(login);
        expectToast(R.string.error_login_email);
        type(activity, R.id.etEmail, "doctor.example.com");
        click(login);
        expectToast(R.string.error_email);
        type(activity, R.id.etEmail, TestSupport.EMAIL);
        click(login);
        expectToast(R.string.error_login_password);
        // The assertion takes any dialog as a sign that a request began; up to here only the field
        // checks have run.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        // A wrong password reaches the service and is refused. The error toast must appear, no
        // e-mail may be stored, and no screen may be started.
        type(activity, R.id.etPassword, "wrong-password");
        click(login);
        expectToast(R.string.error_login);
        assertNull(dbh.fetchActivationData().getEmail());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLogInLeftBeforeItsAnswerComesIsLeftAlone() throws Exception {
        ActivityController<LoginMainActivity> controller = Robolectric.buildActivity(LoginMainActivity.class).setup();
        type(controller.get(), R.id.etEmail, TestSupport.EMAIL);
        type(controller.get(), R.id.etPassword, TestSupport.PASSWORD);
        View button = controller.get().findViewById(R.id.btnLogin);
        // The tap's own call, with no turn of the main looper in which the answer could come.
        controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoginFragment)
                .map(f -> (LoginFragment) f).findFirst().get().loginClick(button);
        // The activity is torn down before the main looper turns, so the reply can only arrive for
        // a destroyed screen. settle(1500) gives it time to arrive, and the test passes only if no
        // screen was started because of it.
        controller.pause().stop().destroy();
        TestSupport.settle(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void passwordReminder() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        View forgot = activity.findViewById(R.id.btnForgotPassword);
        // Each input is paired by index with a toast. An empty input and one with no @ both give
        // empty_email, an unknown address gives error_email, and the seeded user's address gives
        // success_check_mail. nanoTime makes the unknown address different on every run.
        String[] inputs = {"", "not-an-email", "nobody" + System.nanoTime() + "@example.com", TestSupport.EMAIL};
        int[] toasts = {R.string.empty_email, R.string.empty_email, R.string.error_email, R.string.success_check_mail};
        for (int i = 0; i < inputs.length; i++) {
            click(forgot);
            answer(inputs[i]);
            expectToast(toasts[i]);
        }
    }

    @Test
    public void registerTabLoadsListsAndRegisters() throws Exception {
        Activity activity = registerTab();
        Spinner countries = activity.findViewById(R.id.spCountry);
        Spinner specialties = activity.findViewById(R.id.spSpecialty);
        // Both spinners hold a trailing hint entry that is selected at the start. The country
        // spinner has 13 entries with position 12 selected, and the specialty spinner has 9 with
        // position 8 selected, so an untouched spinner stands on its hint.
        assertEquals(13, countries.getCount());
        assertEquals("KSA", countries.getItemAtPosition(0).toString());
        assertEquals(12, countries.getSelectedItemPosition()); // the hint, last
        assertEquals(9, specialties.getCount());
        assertEquals("Oncologist", specialties.getItemAtPosition(1).toString());
        assertEquals(8, specialties.getSelectedItemPosition());

        // A successful registration opens the main screen with a register_success toast and stores
        // the new e-mail with a token.
        String email = fillForm(activity);
        click(activity.findViewById(R.id.btnRegister));
        nextScreen(MainAppActivity.class);
        expectToast(R.string.register_success);
        assertEquals(email, dbh.fetchActivationData().getEmail());
        assertTrue(dbh.fetchActivationData().getToken().length() > 0);
    }

    @Test
    public void registerTabChecksFieldsAndOffersReminderOn409() throws Exception {
        Activity activity = registerTab();
        // Passing true makes the helper expect the Register tab to refuse a country that is not
        // set.
        checkFieldsThenRegisterTaken(activity, activity.findViewById(R.id.btnRegister), true);
    }

    @Test
    public void signUpLoadsSpecialtiesAndRegisters() throws Exception {
        Activity activity = signUp();
        assertEquals(9, ((Spinner) activity.findViewById(R.id.spSpecialty)).getCount());
        String email = fillForm(activity);
        click(createAccountButton(activity));
        nextScreen(MainAppActivity.class);
        expectToast(R.string.register_success);
        assertEquals(email, dbh.fetchActivationData().getEmail());
        assertTrue(dbh.fetchActivationData().getToken().length() > 0);
    }

    @Test
    public void signUpChecksFieldsAndOffersReminderOn409() throws Exception {
        Activity activity = signUp();
        // Passing false makes the helper expect no country toast from this form, though it still
        // selects a country before the specialty check.
        checkFieldsThenRegisterTaken(activity, createAccountButton(activity), false);
    }

    @Test
    public void logOutDeletesAccountAndOpensLogin() throws Exception {
        TestSupport.signIn();
        LocalStore localStore = new LocalStore(app);
        Intent intent = new Intent(app, MainAppActivity.class).putExtra(AppConstants.EXTRA_LOGIN, true);
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class, intent).setup().get();
        // signIn stores an account. The test then waits until MainAppActivity has put the user
        // into LocalStore, so that the log out has a user to clear.
        TestSupport.waitFor(() -> localStore.getCurrentUser() != null);

        // The menu handler must clear both stores, start the login screen and finish the main one.
        shadowOf(main).clickMenuItem(R.id.menuLogOut);
        assertNull(dbh.fetchActivationData().getEmail());
        assertNull(localStore.getCurrentUser());
        nextScreen(LoginMainActivity.class);
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private Activity registerTab() throws Exception {
        // The register tab is opened by a click, and a non-empty specialty spinner shows that the
        // lists have arrived from the service.
        Activity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        click(activity.findViewById(R.id.btnTabRegister));
        TestSupport.waitFor(() -> activity.findViewById(R.id.spSpecialty) != null
                && ((Spinner) activity.findViewById(R.id.spSpecialty)).getCount() > 0);
        return activity;
    }

    private Activity signUp() throws Exception {
        Activity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Spinner specialties = activity.findViewById(R.id.spSpecialty);
        TestSupport.waitFor(() -> specialties.getCount() > 0);
        return activity;
    }

    /**
     * Finds the create-account button by position, as the last child of the password field's
     * parent. Reordering that layout changes which view this returns.
     */
    private static View createAccountButton(Activity activity) {
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.etPassword).getParent();
        return form.getChildAt(form.getChildCount() - 1);
    }

    /** Fills the whole form for a new user (Jordan, Oncologist) and returns its e-mail. */
    private String fillForm(Activity activity) throws Exception {
        // nanoTime makes the address new on each run, so the service does not refuse it as taken
        // with the 409 that the other helper expects.
        String email = "new" + System.nanoTime() + "@example.com";
        type(activity, R.id.etFirstName, "Rana");
        type(activity, R.id.etLastName, "Nasser");
        type(activity, R.id.etEmail, email);
        type(activity, R.id.etPassword, "pass1234");
        // Country position 2 and specialty position 1 are real entries, not the trailing hint.
        select(activity, R.id.spCountry, 2);
        select(activity, R.id.spSpecialty, 1);
        return email;
    }

    /**
     * Each missing or wrong field gives its own toast and sends nothing; then the seeded user's
     * e-mail is refused with 409, whose dialog sends the reminder.
     */
    private void checkFieldsThenRegisterTaken(Activity activity, View submit, boolean checksCountry)
            throws Exception {
        // The dialog is saved so that the later assertSame can show no new dialog appeared while
        // the checks refused the form.
        Dialog before = ShadowDialog.getLatestDialog();
        click(submit);
        expectToast(R.string.error_register_firstName);
        type(activity, R.id.etFirstName, "Rana");
        click(submit);
        expectToast(R.string.error_register_lastName);
        type(activity, R.id.etLastName, "Nasser");
        click(submit);
        expectToast(R.string.error_register_email);
        type(activity, R.id.etEmail, "rana.example.com");
        click(submit);
        expectToast(R.string.error_email);
        type(activity, R.id.etEmail, TestSupport.EMAIL);
        // A three-letter password gets error_register_password while the four-letter one set below
        // passes, so the length rule falls between the two.
        type(activity, R.id.etPassword, "abc");
        click(submit);
        expectToast(R.string.error_register_password);
        type(activity, R.id.etPassword, "abcd");
        if (checksCountry) {
            click(submit);
            expectToast(R.string.error_register_country);
        }
        select(activity, R.id.spCountry, 2);
        click(submit);
        expectToast(R.string.error_register_specialty);
        assertSame("nothing sent", before, ShadowDialog.getLatestDialog());

        select(activity, R.id.spSpecialty, 1);
        click(submit);
        // The 409 for the seeded e-mail brings up a Material dialog that offers the reminder. On
        // the Register tab its input must already hold that e-mail.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (checksCountry) {
            assertEquals(TestSupport.EMAIL, offer.getInputEditText().getText().toString());
        }
        answer(TestSupport.EMAIL);
        expectToast(R.string.success_check_mail);
        // Sending the reminder must not start any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Clicks, then runs the main looper: ButterKnife ignores a click until its next turn. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void select(Activity activity, int id, int position) throws Exception {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Gives the new selection time to take effect before the next step reads the form.
        TestSupport.settle(100);
    }

    /** Types into the latest Material dialog's input and presses its positive button. */
    private static void answer(String input) throws Exception {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(input);
        click(dialog.getActionButton(DialogAction.POSITIVE));
    }

    private void expectToast(int res) throws Exception {
        String text = app.getString(res);
        // Polls until the latest toast shows exactly this string, then resets toasts so the next
        // expectToast cannot match the same one again.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private Intent nextScreen(Class<?> type) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes each intent it returns, so the result has to be kept from this single read.
        TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
