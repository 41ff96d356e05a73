/*
 * Tests the Track info dialog. An asset track adds the song title from its metadata; live streams
 * fill a stream section from a SHOUTCAST status page served on loopback, with each fetch counted.
 * The dialog's text survives recreation of the screen, and a page that cannot be parsed falls back
 * to the track's own text without being fetched again. statusLineParsing checks the field order
 * and the rejects of ShoutcastInfoTask.parseStatus directly.
 */
package com.dorrivan.aghani7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String statusPage;
    /**
     * Number of 7.html fetches; it is incremented on the server thread.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTCAST server on loopback: its 7.html serves statusPage. */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer matches contexts by prefix, so any path starting with /7.html gets the page.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Long-press the row, choose Track info (group 6), run the task; gives the info dialog's view. */
    private View trackInfo(Audio510243 screen, int row) {
        // Android prepares a managed dialog at every showing, Robolectric only when it creates it.
        screen.removeDialog(2);
        // The item's id is the row index and group 6 selects Track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Idling the main looper runs the info task's posted results before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View info, int id) {
        TextView view = (TextView) info.findViewById(id);
        // A hidden field gives null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoDialogForAssetAndLiveStreams() throws Exception {
        String host = startServer();
        // Every file descriptor maps to the data source "asset", so the metadata added below is
        // found for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine at 440");
        Host.newProcess();
        ActivityController<Audio510243> controller = Host.launch();
        Audio510243 screen = controller.get();
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.key = "TrackInfoTest";
        // Both live tracks share the loopback host whose /7.html is served.
        builder.setTracks(new String[] {"tone1.wav", host + "/live", host + "/;stream.mp3"},
                new String[] {"Morning Tone", "Radio", "Other Radio"},
                new String[] {"One second", "Talk all day", "Music all night"},
                new String[] {"asset", "live", "live"});
        Audio510243_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.run();
        // Expected texts join their lines with the platform line separator.
        String nl = System.getProperty("line.separator");

        // An asset: the song title from the file's metadata.
        View info = trackInfo(screen, 0);
        assertEquals("Morning Tone" + nl + nl + "Sine at 440", text(info, R.id.title_text));
        assertEquals("One second", text(info, R.id.description_text));

        // A live stream: its server's status page fills the stream section.
        statusPage = "<html><body>7,1,12,100,5,128,Song, with a comma</body></html>";
        info = trackInfo(screen, 1);
        assertEquals("Radio" + nl + nl + "Song, with a comma", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // One fetch for this stream.
        assertEquals(1, requests.get());

        // The dialog comes back after the screen is recreated.
        controller.recreate();
        Host.run();
        screen = controller.get();
        // Android shows the managed dialogs again on recreation; Robolectric's showDialog keeps none.
        screen.showDialog(2);
        View restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(text(info, R.id.title_text), text(restored, R.id.title_text));
        assertEquals(text(info, R.id.shoutcast_text), text(restored, R.id.shoutcast_text));
        // The recreated screen is sent PLAYLIST_LOADED again so that it lists the test playlist
        // before row 2 is asked for.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.run();

        // A page that can't be parsed: the track's own title and description, and no second request.
        statusPage = "<html><body>Not found</body></html>";
        // The second pass proves that the failed page is not fetched again: the count stays at 2.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(screen, 2);
            assertEquals("Other Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("Music all night", text(info, R.id.description_text));
            assertEquals(2, requests.get());
        }
    }

    @Test
    public void statusLineParsing() {
        StreamMetadata m = ShoutcastInfoTask.parseStatus("3,0,9,50,2,64,Band - Tune &amp; Co");
        // The HTML entity in the title is decoded.
        assertEquals("Band - Tune & Co", m.getSongTitle());
        assertEquals(3, m.currentListeners);
        assertEquals(0, m.streamStatus);
        assertEquals(9, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        // A line without the title field, or with a non-numeric field, gives the shared empty
        // instance.
        assertSame(StreamMetadata.empty(), ShoutcastInfoTask.parseStatus("3,1,9,50,2,64"));
        assertSame(StreamMetadata.empty(), ShoutcastInfoTask.parseStatus("3,1,nine,50,2,64,Tune"));
    }
}
