/*
 * Robolectric tests of the medinfo enquiry form in MedinfoActivity. Each test signs in a new user,
 * then fills the six form fields through fill, which writes a valid value into every field except
 * one chosen index. A send is started either by clicking btnSend or by calling the fragment's
 * onSendClicked. Results are read from the latest toast and from whether the activity is
 * finishing. FIELDS, VALUES and MESSAGES are parallel arrays: index i of each belongs to the same
 * field.
 */
package com.torbevan.torbevan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.MedinfoActivity;
import com.torbevan.torbevan.fragment.MedinfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The medinfo enquiry (MedinfoActivity with MedinfoFragment). */
@RunWith(RobolectricTestRunner.class)
public class MedinfoTest {

    /** The form's fields in the order they are checked, a valid value for each, and each one's message. */
    private static final int[] FIELDS = {R.id.etName, R.id.etCountry, R.id.etEmail, R.id.etWorkplace,
            R.id.etSpecialty, R.id.etMessage};
    /**
     * VALUES[i] is a valid entry for FIELDS[i]; the sending test needs all six to pass the form's
     * checks at once.
     */
    private static final String[] VALUES = {"Amal Haddad", "Lebanon", "amal@example.com", "Beirut Hospital",
            "Oncologist", "Is it safe with renal impairment?"};
    /**
     * MESSAGES[i] is the toast expected when FIELDS[i] is the only empty field.
     */
    private static final int[] MESSAGES = {R.string.error_register_firstName, R.string.country_not_valid,
            R.string.error_email, R.string.error_workplace, R.string.error_register_specialty, R.string.error_message};

    @Before
    public void signIn() throws Exception {
        MainScreen.signInAsNewUser();
    }

    @Test
    public void anEnquiryFromTheMenuIsSent() throws Exception {
        MainAppActivity main = MainScreen.open().get();
        // The menu item only starts an intent; the test reads that intent and builds
        // MedinfoActivity from it itself.
        shadowOf(main).clickMenuItem(R.id.menuMedinfo);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MedinfoActivity.class.getName(), intent.getComponent().getClassName());
        Activity medinfo = Robolectric.buildActivity(MedinfoActivity.class, intent).setup().get();
        // Index -1 matches no field, so every field gets its valid value.
        fill(medinfo, -1, null);
        MainScreen.click(medinfo.getWindow().getDecorView(), R.id.btnSend);
        // The success toast follows the answer to the send, so the test waits for it instead of
        // reading it at once.
        TestSupport.waitFor(() -> medinfo.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(medinfo.isFinishing());
    }

    @Test
    public void everyFieldIsCheckedWithItsOwnMessageAndNothingGoesOutOffline() throws Exception {
        Activity medinfo = Robolectric.buildActivity(MedinfoActivity.class).setup().get();
        View form = medinfo.getWindow().getDecorView();
        for (int field = 0; field < FIELDS.length; field++) {
            // Empties one field per pass; fill rewrites every field, so the field emptied on the
            // previous pass is valid again.
            fill(medinfo, field, "");
            MainScreen.click(form, R.id.btnSend);
            assertEquals(medinfo.getString(MESSAGES[field]), ShadowToast.getTextOfLatestToast());
        }
        // Index 2 is etEmail: a non-empty but malformed address gives the same error_email message
        // as an empty one.
        fill(medinfo, 2, "amal@example");
        MainScreen.click(form, R.id.btnSend);
        assertEquals(medinfo.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());

        // With no active network a valid form is refused with no_internet, and after the wait the
        // activity is still not finishing, unlike the sent enquiry in the first test.
        MainScreen.goOffline();
        fill(medinfo, -1, null);
        MainScreen.click(form, R.id.btnSend);
        assertEquals(medinfo.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        TestSupport.settle(500);
        assertFalse(medinfo.isFinishing());
    }

    @Test
    public void aTurnedScreenKeepsOneForm() {
        ActivityController<MedinfoActivity> medinfo = Robolectric.buildActivity(MedinfoActivity.class).setup();
        // recreate rebuilds the activity from its saved state; exactly one fragment afterwards
        // means the restored form was not added a second time.
        medinfo.recreate();
        assertEquals(1, medinfo.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anEnquiryLeftBeforeItsAnswerComesIsLeftAlone() throws Exception {
        ActivityController<MedinfoActivity> controller = Robolectric.buildActivity(MedinfoActivity.class).setup();
        fill(controller.get(), -1, null);
        // The tap's own call, with no turn of the main looper in which the answer could come.
        ((MedinfoFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.flContent)).onSendClicked();
        // Destroyed while the request is outstanding; nothing is asserted, so the test only shows
        // that the late answer throws nothing.
        controller.pause().stop().destroy();
        TestSupport.settle(1500);
    }

    /** Fills the form with valid values, but the field at the given index with the given text. */
    private static void fill(Activity medinfo, int index, String text) {
        // A null text is passed only with index -1, which no i equals, so setText never receives
        // it.
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) medinfo.findViewById(FIELDS[i])).setText(i == index ? text : VALUES[i]);
        }
    }
}
