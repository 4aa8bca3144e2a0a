/*
 * Tests the Events tab and the screens reached from an event: its map, agenda image, speakers and
 * sub-events. It also checks one storage detail and one adapter detail. signIn runs before every
 * test. The main test moves forward by tapping rows and goes back with two popBackStackImmediate
 * calls, so the order in which screens were opened matters. Other tests use the database directly,
 * mount an EventsListFragment in the content frame, or bind one EventsListAdapter row holder
 * twice.
 */
package com.torbevan.torbevan;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.torbevan.torbevan.activity.AgendaImageActivity;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.EventsListAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.fragment.CustomSupportMapFragment;
import com.torbevan.torbevan.fragment.EventDetailsFragment;
import com.torbevan.torbevan.fragment.EventsListFragment;
import com.torbevan.torbevan.fragment.SpeakerDetailsFragment;
import com.torbevan.torbevan.fragment.SpeakersListFragment;
import com.torbevan.torbevan.fragment.SubEventDetailsFragment;
import com.torbevan.torbevan.fragment.SubEventsListFragment;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.model.SubEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Events tab, an event's details and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Before
    public void signIn() throws Exception {
        MainScreen.signInAsNewUser();
    }

    @Test
    public void eventsAreListedAndStoredAndAnEventOpensWithItsDetails() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        RecyclerView list = MainScreen.rows(MainScreen.tab(activity, EventsListFragment.class), 3);
        assertEquals("Oncology Update 2031", MainScreen.rowText(list, 0, R.id.txtEventTitle));
        assertEquals("Beirut, Phoenicia Hotel", MainScreen.rowText(list, 0, R.id.txtEventLocation));
        ArrayList<Event> stored = DatabaseHelper.getInstance(activity).fetchEvents();
        assertEquals(3, stored.size());
        // The second stored event is checked, so the stored order is tested along with the count.
        assertEquals("Pain Management Forum", stored.get(1).getName());

        MainScreen.tapRow(list, 0);
        EventDetailsFragment details = MainScreen.opened(activity, EventDetailsFragment.class);
        View screen = details.getView();
        assertEquals("Oncology Update 2031", MainScreen.text(screen, R.id.txtEventTitle));
        assertEquals("20/05/2031 - 21/05/2031", MainScreen.text(screen, R.id.txtEventDate));
        assertEquals("Beirut, Phoenicia Hotel", MainScreen.text(screen, R.id.txtEventLocation));
        GoogleMap[] map = new GoogleMap[1];
        ((CustomSupportMapFragment) details.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        // The wait also needs a marker, since it may be added after the map is ready.
        TestSupport.waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        // The marker must sit at the event's coordinates, within 1e-6 degrees on each axis.
        assertEquals(33.9006, marker.latitude, 1e-6);
        assertEquals(35.4983, marker.longitude, 1e-6);

        MainScreen.click(screen, R.id.btnSeeAgenda);
        // Pops the agenda intent, which must target AgendaImageActivity with the image URL under
        // agenda_img_url.
        Intent agenda = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgendaImageActivity.class.getName(), agenda.getComponent().getClassName());
        assertEquals("https://portal.example/api/v1/images/event-1-agenda.png", agenda.getStringExtra("agenda_img_url"));

        MainScreen.click(screen, R.id.btnSpeakers);
        // Row 1 is the second speaker.
        MainScreen.tapRow(MainScreen.rows(MainScreen.opened(activity, SpeakersListFragment.class).getView(), 2), 1);
        View speaker = MainScreen.opened(activity, SpeakerDetailsFragment.class).getView();
        assertEquals("Dr. Lina Saad", MainScreen.text(speaker, R.id.tvSpeakerName));
        assertEquals("Amman, Jordan", MainScreen.text(speaker, R.id.txtSpeakerLocation));

        activity.getSupportFragmentManager().popBackStackImmediate();
        // The two pops remove speaker details and then the speakers list, leaving the event
        // details on top.
        activity.getSupportFragmentManager().popBackStackImmediate();
        MainScreen.click(MainScreen.opened(activity, EventDetailsFragment.class).getView(), R.id.btnSubEvents);
        // Row 2 is the third of three sub-events.
        MainScreen.tapRow(MainScreen.rows(MainScreen.opened(activity, SubEventsListFragment.class).getView(), 3), 2);
        View subEvent = MainScreen.opened(activity, SubEventDetailsFragment.class).getView();
        assertEquals("Workshop C: Palliative care", MainScreen.text(subEvent, R.id.txtEventTitle));
        assertEquals("Room 3", MainScreen.text(subEvent, R.id.txtEventLocation));
    }

    @Test
    public void aStoredSubEventComesBackWithItsOriginalImageAndItsDay() {
        SubEvent workshop = new SubEvent();
        workshop.setEventId(7);
        workshop.setStartsAt("2031-05-20 14:00:00");
        workshop.setImageOriginal("https://portal.example/api/v1/images/workshop-original.png");
        DatabaseHelper dbh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Only the event id, start time and original image are set. Reading it back must keep the
        // image URL and format the day, here 2031-05-20 14:00:00 becoming 20/05/2031.
        dbh.insertSubEvent(workshop);
        SubEvent stored = dbh.fetchSubEvents(7).get(0);
        assertEquals("https://portal.example/api/v1/images/workshop-original.png", stored.getImageOriginal());
        assertEquals("20/05/2031", stored.getFormattedDate());
    }

    @Test
    public void aWrongClockIsResyncedWithoutTheListHoldingUpTheMainThread() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        DatabaseHelper dbh = DatabaseHelper.getInstance(activity);
        dbh.deleteTimestamp();
        dbh.insertTimestamp(-3600); // the service answers 400 to a Date an hour off
        Set<String> waiters = TestSupport.mainThreadWaiters();
        EventsListFragment events = EventsListFragment.newInstance();
        // The list is mounted directly in the content frame with commitNow, not reached through a
        // tab. The waiter set taken just before covers only its own load.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContentMain, events).commitNow();
        MainScreen.rows(events.getView(), 3);
        // The check fails if any recorded wait comes from EventsListFragment or one of its nested
        // classes.
        assertFalse(waiters.toString(), waiters.stream().anyMatch(c -> c.startsWith(EventsListFragment.class.getName())));
    }

    @Test
    public void aRecycledEventRowShowsItsOwnEventsLocation() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Event noPlace = new Event();
        noPlace.setName("Webinar");
        noPlace.setStartsAt("2031-01-01 10:00:00");
        noPlace.setEndsAt("2031-01-01 12:00:00");
        Event placed = new Event();
        placed.setName("Forum");
        placed.setStartsAt("2031-01-02 10:00:00");
        placed.setEndsAt("2031-01-02 12:00:00");
        placed.setLocation("Room 9");
        EventsListAdapter adapter = new EventsListAdapter(activity, new ArrayList<>(Arrays.asList(noPlace, placed)));
        // The parent is a bare FrameLayout and the view type is 0.
        EventsListAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        // Binding an event with no location hides the location view but keeps its space.
        assertEquals(View.INVISIBLE, row.txtEventLocation.getVisibility());
        // The same holder is bound again to a different event, as RecyclerView does when it reuses
        // a row. The location must become VISIBLE again and show Room 9, not stay hidden from the
        // first bind.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.txtEventLocation.getVisibility());
        assertEquals("Room 9", row.txtEventLocation.getText().toString());
    }
}
