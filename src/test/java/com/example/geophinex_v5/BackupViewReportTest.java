/*
 * Robolectric tests for the backup list and the backupViewReport screen. setUp starts a local
 * ReportServerStub and points the report.url and download.url properties at it. Most tests store a
 * scan through DataBaseHelper, open the screen with its s_no, and check the shown fields, the menu
 * targets, an upload that makes the server write a zip report and sets file_status, and the
 * download queued on DownloadManager. The tests assume the first stored scan gets s_no 1, so each
 * one relies on starting from an empty table. awaitToast and assertStarts come from
 * MainActivityTest.
 */
package com.example.geophinex_v5;

import static com.example.geophinex_v5.MainActivityTest.assertStarts;
import static com.example.geophinex_v5.MainActivityTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupViewReportTest {
    ReportServerStub server;
    DataBaseHelper db;

    @Before
    public void setUp() throws Exception {
        server = new ReportServerStub();
        // Both properties get the server's base URL before any screen is built.
        // uploadFailuresAreReported changes report.url to reach a port with no listener, which
        // shows the upload takes its address from this property.
        System.setProperty("report.url", server.url());
        System.setProperty("download.url", server.url());
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the properties keeps a changed address, such as the closed port, out of the
        // next test.
        System.clearProperty("report.url");
        System.clearProperty("download.url");
    }

    /** Stores a scan and opens it as backup does: its s_no as the "s_no" extra. */
    backupViewReport open(String notes, String h_range) {
        // These values are what later assertions compare against: id 7, max depth 20 and location
        // 12.5,77.6, which the server splits into lat and lon.
        assertTrue(db.insertData("7", "2026-12-01 10:00", "1", "20", "5", "Ann Lee", "12.5,77.6", notes, h_range));
        Cursor rows = db.getAllData();
        // moveToLast picks the row just inserted. A second open in the same test therefore opens
        // s_no 2.
        rows.moveToLast();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), backupViewReport.class)
                .putExtra("s_no", rows.getString(0));
        // setup runs create, start and resume, so the views are filled before the screen is
        // returned.
        return Robolectric.buildActivity(backupViewReport.class, intent).setup().get();
    }

    int fileStatus(String s_no) {
        Cursor row = db.getData(s_no);
        row.moveToFirst();
        // Column 10 is file_status.
        return row.getInt(10);
    }

    String text(backupViewReport screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void backupListsScansAndOpensTheChosenOne() {
        db.insertData("7", "2026-12-01 10:00", "1", "20", "5", "Ann Lee", "12.5,77.6", "Site A", "");
        db.insertData("8", "2026-12-02 11:00", "2", "30", "6", "Bo Chan", "13.0,78.0", "Site B", "");
        backup list = Robolectric.buildActivity(backup.class).setup().get();
        // backup sets its ListView as the content view with no layout, so the ListView is the only
        // child of android.R.id.content.
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, view.getAdapter().getCount());
        // Position 1 is the second stored scan, whose s_no is "2".
        view.performItemClick(null, 1, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(backupViewReport.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("s_no"));
    }

    @Test
    public void showsTheRowAndTheRangeRowOnlyWithARange() {
        backupViewReport screen = open("Site A", "");
        assertEquals("7", text(screen, R.id.id1));
        assertEquals("2026-12-01 10:00", text(screen, R.id.timeStamp1));
        assertEquals("20", text(screen, R.id.max_depth1));
        assertEquals("12.5,77.6", text(screen, R.id.geolocation1));
        assertEquals("Ann Lee", text(screen, R.id.name1));
        assertEquals("Site A", text(screen, R.id.notes1));
        // An empty h_range hides the range row. The second open below, with 300, shows it.
        assertEquals(View.GONE, screen.findViewById(R.id.tr_horiz_range).getVisibility());

        screen = open("Site A", "300");
        assertEquals("300", text(screen, R.id.h_range));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tr_horiz_range).getVisibility());

        // Copying the intent keeps everything but s_no. Because 99 was never stored, the screen
        // shows a "Nothing found" dialog.
        Intent missing = new Intent(screen.getIntent()).putExtra("s_no", "99");
        Robolectric.buildActivity(backupViewReport.class, missing).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nothing found", message.getText().toString());
    }

    @Test
    public void tappingTheLocationSearchesMaps() {
        backupViewReport screen = open("Site A", "");
        screen.findViewById(R.id.geolocation1).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The location text becomes the query parameter of a maps search URI, with its comma
        // encoded as %2C.
        assertEquals("https://www.google.com/maps/search/?api=1&query=12.5%2C77.6", next.getDataString());
    }

    @Test
    public void menuOpensBackupReportAndControl() {
        backupViewReport screen = open("Site A", "");
        shadowOf(screen).clickMenuItem(R.id.backup);
        assertStarts(screen, backup.class);
        shadowOf(screen).clickMenuItem(R.id.report);
        assertStarts(screen, report.class);
        shadowOf(screen).clickMenuItem(R.id.control);
        // On this screen the control item toasts and also starts MainActivity. On MainActivity,
        // the control item only toasts.
        assertEquals("Control Activity", ShadowToast.getTextOfLatestToast());
        assertStarts(screen, MainActivity.class);
    }

    @Test
    public void addDataStoresTheShownFields() {
        backupViewReport screen = open("Site A", "");
        // AddData stores the shown fields as a new row. open already stored s_no 1, so the copy is
        // s_no 2, with file_status 0.
        screen.AddData();
        assertEquals("Data Inserted", ShadowToast.getTextOfLatestToast());
        Cursor row = db.getData("2");
        assertTrue(row.moveToFirst());
        assertEquals("Ann Lee", row.getString(6));
        assertEquals(0, row.getInt(10));
    }

    ShadowDownloadManager.ShadowRequest download(backupViewReport screen) {
        shadowOf(screen).clickMenuItem(R.id.download);
        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first request queued on the download manager in this test.
        return shadowOf(shadowOf(manager).getRequest(0));
    }

    @Test
    public void uploadMakesTheRotationReportAndDownloadFetchesIt() throws Exception {
        backupViewReport screen = open("Site A", "");
        shadowOf(screen).clickMenuItem(R.id.upload);
        // The toast follows a network round trip, so the test polls the main looper instead of
        // reading the toast at once.
        awaitToast("Report File Ready");
        assertEquals(1, fileStatus("1"));
        // With an empty h_range the report goes under wd_rx_tx_MFR, named by client name with
        // spaces as underscores. The report text shows the mapping: notes to s_name, client to
        // c_name, max depth to depth, place Client, and the location split into lat and lon.
        try (ZipFile zip = new ZipFile(server.root.resolve("wd_rx_tx_MFR/Ann_Lee.zip").toFile())) {
            String report = new String(zip.getInputStream(zip.getEntry("report.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("s_name: Site A\nc_name: Ann Lee\ndepth: 20\nplace: Client\nlat: 12.5\nlon: 77.6"));
        }

        ShadowDownloadManager.ShadowRequest request = download(screen);
        // The download address is download.url plus /GeoPhinex/ plus the folder and file that the
        // upload produced.
        String url = server.url() + "/GeoPhinex/wd_rx_tx_MFR/Ann_Lee.zip";
        assertEquals(Uri.parse(url), request.getUri());
        // For a scan without a range, the title and the saved file name use the
        // _Rotation_profile.zip suffix.
        assertEquals("Ann_Lee_Rotation_profile.zip", request.getTitle());
        assertTrue(request.getDestination().toString().endsWith("Download/Ann_Lee_Rotation_profile.zip"));
        assertTrue(backupViewReport.existsurl(url));
    }

    @Test
    public void uploadWithRangeMakesTheLongScanReport() throws Exception {
        backupViewReport screen = open("Site A", "300");
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Report File Ready");
        // With h_range 300 the report goes to long_scan_MFR instead, and existsurl is false for
        // the wd_rx_tx_MFR path, which was never written.
        assertTrue(backupViewReport.existsurl(server.url() + "/GeoPhinex/long_scan_MFR/Ann_Lee.zip"));
        assertFalse(backupViewReport.existsurl(server.url() + "/GeoPhinex/wd_rx_tx_MFR/Ann_Lee.zip"));
        assertEquals("Ann_Lee_Long_Range_profile.zip", download(screen).getTitle());
    }

    @Test
    public void uploadFailuresAreReported() throws Exception {
        // Empty notes give an empty s_name. The server answers "error", the screen reports a
        // missing parameter, and file_status stays 0.
        backupViewReport screen = open("", "");
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Error on Request; Some parameter missing");
        assertEquals(0, fileStatus("1"));

        // Closing a socket bound to port 0 leaves a port with no listener, so the request fails to
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("report.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        screen = open("Site A", "");
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Failed to call the URL");
    }

    @Test
    public void fileStatusGatesUploadAndDownload() {
        backupViewReport screen = open("Site A", "");
        // While file_status is 0, download is refused with "Request Failed".
        shadowOf(screen).clickMenuItem(R.id.download);
        assertEquals("Request Failed", ShadowToast.getTextOfLatestToast());

        db.update_file_status("7", "1");
        // After the status of id 7 is set to 1, the test builds a new screen from the same intent
        // rather than reusing the old one. That screen refuses upload with "File Existed".
        screen = Robolectric.buildActivity(backupViewReport.class, screen.getIntent()).setup().get();
        shadowOf(screen).clickMenuItem(R.id.upload);
        assertEquals("File Existed", ShadowToast.getTextOfLatestToast());
    }
}
