/*
 * Tests DownloadPdfService from two starting points, a product's file row and an event's downloads
 * list, along with its retries and its behaviour across activity restarts. After each click the
 * test calls runStartedService. assertOpened then waits for an ACTION_VIEW intent with the PDF
 * MIME type whose path is the file under .TorbevanDownloads on external storage. Whether a PDF
 * viewer exists is set through the shadow package manager: checkActivities(true) makes unresolved
 * intents fail, and installPdfViewer registers a viewer for file-scheme PDFs. pdfTitle reads the
 * title text back out of the written PDF.
 */
package com.torbevan.torbevan;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.fragment.EventDetailsFragment;
import com.torbevan.torbevan.fragment.ProductDetailsFragment;
import com.torbevan.torbevan.fragment.ProductsCategoryFragment;
import com.torbevan.torbevan.fragment.ProductsHomeFragment;
import com.torbevan.torbevan.service.DownloadPdfService;
import com.torbevan.torbevan.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static com.torbevan.torbevan.MainScreen.pickItem;
import static com.torbevan.torbevan.MainScreen.runStartedService;
import static com.torbevan.torbevan.MainScreen.top;
import static com.torbevan.torbevan.MainScreen.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A product's file or an event's download, fetched by DownloadPdfService and opened. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The Robolectric application, whose shadow supplies the package manager, local broadcasts and
     * the started-activity queue used throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aProductFileOpensInAPdfViewerOrSaysThereIsNone() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        openFirstProduct(activity);
        View file = top(activity).getView().findViewById(R.id.txtFileName);

        // With checking on, startActivity throws when no activity resolves the intent; that is how
        // the missing-viewer toast is reached.
        shadowOf(app).checkActivities(true); // no app on the device opens PDF files
        file.performClick();
        runStartedService(DownloadPdfService.class);
        TestSupport.waitFor(() -> activity.getString(R.string.error_missing_pdf_viewer)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The file is written even though nothing could open it.
        assertEquals("Torbevan 100 mg leaflet", pdfTitle("product-1-leaflet.pdf"));

        installPdfViewer();
        // After the viewer is installed, the same click must open the same downloaded file.
        file.performClick();
        runStartedService(DownloadPdfService.class);
        assertOpened("product-1-leaflet.pdf");
    }

    @Test
    public void anEventDownloadOpensInAPdfViewer() throws Exception {
        MainScreen.signInAsNewUser();
        installPdfViewer();
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        RecyclerView events = top(activity).getView().findViewById(R.id.rvEventList);
        TestSupport.waitFor(() -> events.getChildCount() > 0);
        tapRow(events, 0);
        TestSupport.waitFor(() -> top(activity) instanceof EventDetailsFragment
                && top(activity).getView().findViewById(R.id.btnDownloads).isShown());
        top(activity).getView().findViewById(R.id.btnDownloads).performClick();
        // The second entry of the downloads list is picked, and its row must show the file's
        // title.
        assertEquals("Venue map", ((TextView) pickItem(1).findViewById(R.id.txtFileName)).getText().toString());
        runStartedService(DownloadPdfService.class);
        assertOpened("venue-map.pdf");
        assertEquals("Venue map", pdfTitle("venue-map.pdf"));
    }

    /** A download the service keeps refusing is tried again once (after a new token or clock), then ends. */
    @Test
    public void aRefusedDownloadIsTriedAgainOnceAndThenEndsWithNoFile() throws Exception {
        MainScreen.signInAsNewUser();
        String[] path = new String[1];
        // path[0] is reset before each run, so waitFor only sees the broadcast from that run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                path[0] = intent.getStringExtra(DownloadPdfService.EXTRA_PARAM_PDF_PATH);
            }
        }, new IntentFilter(DownloadPdfService.BROADCAST_ACTION_DOWNLOAD_PDF));
        // Gson parses the single-quoted JSON leniently. The target is the app's File model,
        // written out in full because java.io.File is imported.
        Intent download = new Intent(app, DownloadPdfService.class).putExtra(AppConstants.EXTRA_FILE, new Gson().fromJson(
                "{'file_name':'a.pdf','url':'https://service.example/api/v1/event-files/1/actions/download/a.pdf'}",
                com.torbevan.torbevan.model.File.class));
        for (int status : new int[] {400, 403, 404}) {
            // The returned counter is compared with the number of requests expected for each
            // status.
            AtomicInteger sent = TestSupport.answerVolleyWith(status);
            path[0] = null;
            Robolectric.buildIntentService(DownloadPdfService.class, download).create().handleIntent();
            TestSupport.waitFor(() -> path[0] != null);
            assertEquals("", path[0]);
            // Worked cases: 400 and 403 each expect 2 requests, the first plus one retry; 404
            // expects 1, with no retry.
            assertEquals(status == 404 ? 1 : 2, sent.get());
        }
    }

    @Test
    public void aDownloadOpensOnceAfterTheAppComesBack() throws Exception {
        MainScreen.signInAsNewUser();
        installPdfViewer();
        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        MainAppActivity activity = controller.get();
        RecyclerView events = top(activity).getView().findViewById(R.id.rvEventList);
        TestSupport.waitFor(() -> events.getChildCount() > 0);
        tapRow(events, 0);
        TestSupport.waitFor(() -> top(activity) instanceof EventDetailsFragment
                && top(activity).getView().findViewById(R.id.btnDownloads).isShown());
        // The activity goes through pause, stop, restart and resume before the click. The null
        // check after settle then proves the file opened exactly once.
        controller.pause().stop().restart().resume();
        top(activity).getView().findViewById(R.id.btnDownloads).performClick();
        pickItem(1);
        runStartedService(DownloadPdfService.class);
        assertOpened("venue-map.pdf");
        TestSupport.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());

        openFirstProduct(activity);
        // The same restart is repeated for a product file, the second place a download can start.
        controller.pause().stop().restart().resume();
        top(activity).getView().findViewById(R.id.txtFileName).performClick();
        runStartedService(DownloadPdfService.class);
        assertOpened("product-1-leaflet.pdf");
        TestSupport.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** From the menu, through the first category, to the first product's details with its files. */
    private static void openFirstProduct(MainAppActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuProducts);
        // Each wait needs both the expected fragment type and two laid-out rows before tapping row
        // 0.
        TestSupport.waitFor(() -> top(activity) instanceof ProductsHomeFragment && rows(activity) == 2);
        tapRow(top(activity).getView().findViewById(R.id.rvList), 0);
        TestSupport.waitFor(() -> top(activity) instanceof ProductsCategoryFragment && rows(activity) == 2);
        tapRow(top(activity).getView().findViewById(R.id.rvList), 0);
        TestSupport.waitFor(() -> top(activity) instanceof ProductDetailsFragment
                && top(activity).getView().findViewById(R.id.txtFileName) != null);
    }

    private void installPdfViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/pdf");
        // The filter accepts ACTION_VIEW with the DEFAULT category, the file scheme and the
        // application/pdf type, so it resolves only an opening intent that carries all of these.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void assertOpened(String name) throws Exception {
        Intent[] opened = new Intent[1];
        TestSupport.waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("application/pdf", opened[0].getType());
        // Only the path is compared, so the file must be the one written under the downloads
        // folder.
        assertEquals(downloaded(name).getPath(), opened[0].getData().getPath());
    }

    private static File downloaded(String name) {
        // The folder name starts with a dot and sits directly under external storage.
        return new File(new File(Environment.getExternalStorageDirectory(), ".TorbevanDownloads"), name);
    }

    /** The text the service's PDF shows: the file's title. */
    private static String pdfTitle(String name) throws Exception {
        // ISO-8859-1 maps every byte to one char, so the binary parts of the PDF cannot make
        // decoding fail.
        String pdf = new String(Files.readAllBytes(downloaded(name).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        // Both greedy patterns make this keep the text between the last opening parenthesis that
        // comes before a ") Tj" and the final ") Tj". If there is no such pair, the whole file is
        // returned and the title comparison fails.
        return pdf.replaceAll("(?s).*\\((.*)\\) Tj.*", "$1");
    }

    private static int rows(MainAppActivity activity) {
        View view = top(activity).getView();
        // Returns -1 while the top fragment has no view yet.
        return view == null ? -1 : ((RecyclerView) view.findViewById(R.id.rvList)).getChildCount();
    }
}
