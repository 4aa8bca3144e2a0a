/*
 * Robolectric tests of push messages. Each test signs in a new user, then delivers GCM-style
 * intents to MyGcmListenerService; each intent's message extra is JSON holding a title and a
 * push_notification_id. The notification's content intent is read back and used to start
 * MainAppActivity, which should show NotificationArticleFragment when online or start NoConnAct
 * when offline. One test also runs RegistrationIntentService by hand, from the intent the activity
 * started, and checks the stored device token. Another leaves an article before its answer comes.
 */
package com.torbevan.torbevan;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.NoConnAct;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.fragment.NotificationArticleFragment;
import com.torbevan.torbevan.service.MyGcmListenerService;
import com.torbevan.torbevan.service.RegistrationIntentService;
import com.torbevan.torbevan.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.torbevan.torbevan.MainScreen.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device token sent once, then a pushed message's notification and its article. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Expected both in the notification's text and as the article's title, so the pushed message
     * and the article served for id 1 must share it.
     */
    private static final String TITLE = "Oncology Update 2031 registration is open";

    @Test
    public void aSecondPushOpensItsOwnArticle() throws Exception {
        MainScreen.signInAsNewUser();
        Application app = RuntimeEnvironment.getApplication();
        // Notifications are switched on before any message arrives.
        new LocalStore(app).changeNotificationStatus("on");
        // Two messages with ids 1 and 2, each delivered with its id as the start id.
        for (int id = 1; id <= 2; id++) {
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("from", app.getString(R.string.gcm_defaultSenderId))
                    .putExtra("message", "{\"title\":\"News " + id + "\",\"options\":{\"push_notification_id\":" + id + "}}");
            Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, id);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification the manager holds carries the second message's text and id 2, so
        // its tap opens article 2 rather than the first message's.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News 2", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra(AppConstants.EXTRA_NOTIFICATION_ID, 0));
    }

    @Test
    public void theDeviceIsRegisteredAndANotificationOpensItsArticleOrNoConnectionOffline() throws Exception {
        MainScreen.signInAsNewUser();
        Application app = RuntimeEnvironment.getApplication();
        LocalStore store = new LocalStore(app);
        Robolectric.buildActivity(MainAppActivity.class).setup();
        // Robolectric records the service the activity started but does not run it, so the test
        // runs it by hand below.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // After the token is sent, the stored device token equals InstanceID's token for the app's
        // sender id, and the notification status reads on without this test setting it.
        TestSupport.waitFor(store::isTokenSentToServer);
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null),
                store.getDeviceToken());
        assertEquals("on", store.getNotificationStatus());

        // A message as GCM delivers it: its "message" is JSON with the title and the article's id.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId))
                .putExtra("message", "{\"title\":\"" + TITLE + "\",\"options\":{\"push_notification_id\":1}}");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A size of 1 means the one message produced exactly one notification.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(TITLE, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // Tapped: the app opens on the article, and does not register the device again.
        MainAppActivity opened = Robolectric.buildActivity(MainAppActivity.class, tap).setup().get();
        // getNextStartedService returns null when nothing is queued; the first launch's
        // registration intent was already taken above.
        assertNull(shadowOf(app).getNextStartedService());
        TestSupport.waitFor(() -> top(opened) instanceof NotificationArticleFragment
                && ((TextView) top(opened).getView().findViewById(R.id.txtArticleTitle)).length() > 0);
        assertEquals(TITLE, ((TextView) top(opened).getView().findViewById(R.id.txtArticleTitle)).getText().toString());
        // The article body is read from the last loadDataWithBaseURL call on the WebView; it must
        // hold the body text and an absolute image src.
        String html = shadowOf((WebView) top(opened).getView().findViewById(R.id.wvArticleContent))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Confirm your attendance in the Events tab.")
                && html.contains("src=\"https://portal.example/api/v1/images/notification-1-body.png\""));

        // Tapped offline: the no-connection screen instead.
        MainScreen.goOffline();
        // The same tap intent is reused: offline, the activity starts NoConnAct and finishes
        // itself.
        MainAppActivity offline = Robolectric.buildActivity(MainAppActivity.class, tap).setup().get();
        assertEquals(NoConnAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void anArticleLeftBeforeItsAnswerComesIsLeftAlone() throws Exception {
        MainScreen.signInAsNewUser();
        // Built the way a notification tap is, with the article flag and id 1, without going
        // through the push service.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainAppActivity.class)
                .putExtra(AppConstants.EXTRA_NOTIFICATION_INTENT_ARTICLE, true)
                .putExtra(AppConstants.EXTRA_NOTIFICATION_ID, 1);
        // Only create and start run, and no resume, yet the article screen is already on top with
        // its request sent.
        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class, tap).create().start();
        assertTrue(top(controller.get()) instanceof NotificationArticleFragment); // its request is sent
        // Stopped and destroyed while the request is outstanding; nothing further is asserted, so
        // the test passes as long as nothing throws when the answer arrives.
        controller.stop().destroy();
        TestSupport.settle(1500);
    }
}
