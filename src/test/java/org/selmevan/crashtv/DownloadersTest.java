/*
 * Tests how the channel, category, message and EPG downloaders and the update check handle good
 * and bad responses, using fixed bodies served from a local socket server. The first serve call
 * switches the stored source to the local-network address and starts the server. Each connection
 * is answered on its own thread: a registered path gets its body, and any other path is relayed to
 * the internet address. One Got object records whichever callback a downloader calls, and the
 * tests call host.settle before checking it.
 */
package org.selmevan.crashtv;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.selmevan.crashtv.interfaces.ICategoriesDownloadCallback;
import org.selmevan.crashtv.interfaces.IChannelsDownloadCallback;
import org.selmevan.crashtv.interfaces.IEpgDownloadCallback;
import org.selmevan.crashtv.interfaces.IMessagesDownloadCallback;
import org.selmevan.crashtv.objects.Category;
import org.selmevan.crashtv.objects.Channel;
import org.selmevan.crashtv.objects.EpgEvent;
import org.selmevan.crashtv.objects.Message;
import org.selmevan.crashtv.utils.CategoriesDownloader;
import org.selmevan.crashtv.utils.ChannelsDownloader;
import org.selmevan.crashtv.utils.EpgDownloader;
import org.selmevan.crashtv.utils.MessagesDownloader;

/**
 * Parsing and failure rules of the downloaders and the updater, fed bodies the stand-in server never sends.
 */
public class DownloadersTest extends AppTest {
    /**
     * Body per request path, stored without the leading slash or query. It is concurrent because
     * connection threads read it while the test thread writes.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Null until the first serve call; serve and stopLocalServer use this to tell whether the
     * server is running.
     */
    private ServerSocket local;
    private Thread accept;

    /** What a downloader handed back. */
    private static class Got implements IChannelsDownloadCallback, ICategoriesDownloadCallback,
            IMessagesDownloadCallback, IEpgDownloadCallback {
        /**
         * Set by whichever success callback ran, so it stays null when only a failure callback
         * ran.
         */
        List<?> list;
        SparseArray<ArrayList<EpgEvent>> epg;
        boolean failed;

        @Override public void onChannelsDownloadComplete(ArrayList<Channel> result) { list = result; }
        @Override public void onChannelsDownloadFail() { failed = true; }
        @Override public void onCategoriesDownloadComplete(ArrayList<Category> result) { list = result; }
        @Override public void onCategoriesDownloadFail() { failed = true; }
        @Override public void onMessagesDownloaded(ArrayList<Message> result) { list = result; }
        @Override public void onEpgDownloadComplete(SparseArray<ArrayList<EpgEvent>> result) { epg = result; }
        @Override public void onEpgDownloadFail() { failed = true; }
        /**
         * Downloaders that read preferences or build the server address get the test application
         * through this.
         */
        @Override public Context getContext() { return org.robolectric.RuntimeEnvironment.getApplication(); }
    }

    /**
     * Points the app at its local-network address, where a path given here gets its fixed body
     * and any other request (e.g. an error report) is relayed to the stand-in server.
     */
    private void serve(String path, String body) {
        bodies.put(path, body.getBytes(UTF_8));
        // Later calls only replace bodies; the socket, thread and preference change happen once
        // per test.
        if (local != null) {
            return;
        }
        // Source 2 makes Helpers.getServerUrl return the local-network address, so the downloaders
        // reach this socket.
        prefs().edit().putInt("source", 2).commit();
        try {
            // Listens only on loopback, on the port written in the local-network URL, with a
            // backlog of 50.
            local = new ServerSocket(URI.create(host.app.getString(R.string.server_url_local)).getPort(), 50,
                    InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        accept = new Thread(() -> {
            // Once the socket is closed, accept throws, and this check ends the loop.
            while (!local.isClosed()) {
                try {
                    Socket socket = local.accept();
                    new Thread(() -> answer(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon, this thread cannot keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
    }

    private void answer(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            // The second word of the request line is the target, such as /channels?u=x&p=y. An
            // empty line from a closed client throws here and is caught below.
            String target = line(in).split(" ")[1];
            // Headers are read and discarded up to the blank line; any request body is never read.
            while (!line(in).isEmpty()) {
                // headers
            }
            // Strips leading slashes and the query, so /channels?u=x&p=y looks up the key
            // channels.
            byte[] body = bodies.get(target.replaceFirst("^/+", "").replaceFirst("\\?.*", ""));
            int code = 200;
            if (body == null) {
                // Unregistered paths, such as error reports, are forwarded to the internet
                // address, and its status and body are copied back.
                HttpURLConnection relay = (HttpURLConnection) new URL(host.app.getString(R.string.server_url_internet)
                        + target.substring(1)).openConnection();
                code = relay.getResponseCode();
                // Statuses of 400 and above are read from the error stream, because getInputStream
                // throws for them; a null stream gives an empty body.
                try (InputStream stream = code < 400 ? relay.getInputStream() : relay.getErrorStream()) {
                    body = stream == null ? new byte[0] : stream.readAllBytes();
                }
            }
            OutputStream out = socket.getOutputStream();
            // Content-Length and Connection: close tell the client where the body ends. The header
            // text is ASCII, so ISO-8859-1 gives one byte per character.
            out.write(("HTTP/1.1 " + code + " X\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to \n or the end of the stream and drops \r. An exhausted stream
        // yields an empty string, which also ends the header loop.
        for (int b = in.read(); b != '\n' && b >= 0; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    @After
    public void stopLocalServer() throws Exception {
        if (local != null) {
            local.close();
            accept.join(5000); // the port is free once the blocked accept has returned
        }
    }

    private Got channels(String user, String password) {
        Got got = new Got();
        // Each call uses a fresh downloader and callback, so results from earlier steps in a test
        // cannot leak in.
        new ChannelsDownloader(host.app).getChannels(got, user, password);
        host.settle();
        return got;
    }

    /**
     * Builds one valid channel entry; callers cut the array short or replace the shift start to
     * make bad input.
     */
    private static String channel(int id, int lcn, String epgId, String type) {
        return "{\"id\":" + id + ",\"category\":1,\"title\":\"C" + id + "\",\"lcn\":" + lcn + ",\"epg_id\":\"" + epgId
                + "\",\"type\":\"" + type + "\",\"shift_duration\":0,\"shift_start\":\"2024-01-01 10:00:00\"}";
    }

    @Test
    public void channelsAreParsedAndOrderedFavouritesFirstThenByLcn() {
        Got got = new Got();
        new ChannelsDownloader(host.app).getChannels(got, "", "secret");
        // Checked without host.settle, so the empty user name must fail synchronously, before any
        // request.
        assertTrue("empty credentials fail at once", got.failed);

        // The array is never closed, so the whole body is invalid JSON.
        serve("channels", "{\"channels\":[" + channel(1, 30, "101", "SD"));
        assertTrue("bad JSON fails", channels("alice", "secret").failed);

        serve("channels", "{\"channels\":[" + channel(1, 30, "101", "SD") + "," + channel(2, 10, "none", "HD")
                .replace("2024-01-01 10:00:00", "soon") + "," + channel(3, 40, "103", "SD") + "]}");
        // Channel 2's shift start is replaced by text that is not a date. Only that entry is
        // dropped, and channels 1 and 3 remain.
        assertEquals("a bad entry drops only itself", 2, channels("alice", "secret").list.size());

        // Favourite flags are stored per channel under favchannel_ followed by the id.
        prefs().edit()
                .putBoolean("favchannel_1", true).putBoolean("favchannel_3", true).commit();
        serve("channels", "{\"channels\":[" + channel(1, 30, "101", "SD") + "," + channel(2, 10, "none", "HD") + ","
                + channel(3, 40, "103", "RADIO") + "," + channel(4, 20, "104", "SD") + "]}");
        got = channels("alice", "secret");
        List<Integer> ids = new ArrayList<>();
        for (Object item : got.list) {
            ids.add(((Channel) item).getId());
        }
        // Favourites 1 (lcn 30) and 3 (lcn 40) come first, then 2 (lcn 10) and 4 (lcn 20), each
        // group sorted by lcn.
        assertEquals(List.of(1, 3, 2, 4), ids);
        Channel first = (Channel) got.list.get(0);
        Channel radio = (Channel) got.list.get(1);
        Channel noEpg = (Channel) got.list.get(2);
        assertEquals(101, first.getEpgId());
        // The epg_id none is not a number and becomes 0.
        assertEquals(0, noEpg.getEpgId());
        // SD maps to 1, RADIO to 0 and HD to 2.
        assertEquals(List.of(1, 0, 2), List.of(first.getType(), radio.getType(), noEpg.getType()));
        assertTrue(first.isFavorite());
        assertFalse(noEpg.isFavorite());
    }

    @Test
    public void serverTimesAreReadInTheDevicesZone() throws IOException {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so the finally block restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // The server's 10:00 read as Berlin winter time (UTC plus one hour) is 09:00 UTC,
            // which holds only if the downloader parses times in the default zone.
            Date tenInBerlin = new Date(Instant.parse("2024-01-01T09:00:00Z").toEpochMilli());
            serve("channels", "{\"channels\":[" + channel(1, 30, "101", "SD") + "]}");
            assertEquals(tenInBerlin, ((Channel) channels("alice", "secret").list.get(0)).getShiftStart());

            ByteArrayOutputStream gzip = new ByteArrayOutputStream();
            // The EPG body must be gzip-compressed. The bytes go straight into bodies because
            // serve would encode text, and the serve call above has already started the server.
            try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
                out.write(("{\"result\":[{\"id\":101,\"start\":\"2024-01-01 10:00:00\",\"end\":\"2024-01-01 11:00:00\","
                        + "\"title\":\"t\",\"desc\":\"d\"}]}").getBytes(UTF_8));
            }
            bodies.put("epg", gzip.toByteArray());
            Got got = new Got();
            new EpgDownloader(got, host.app);
            host.settle();
            // The event is keyed by its id, 101, which matches the channel's epg_id.
            assertEquals(tenInBerlin, got.epg.get(101).get(0).getStart());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void categoriesAreOrderedByIdAndNoneIsAFailure() {
        // Ids are sent unsorted, 3, 1, 2, so the order checked below must come from the
        // downloader.
        serve("categories", "{\"categories\":[{\"id\":3,\"name\":\"C\"},{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}]}");
        Got got = new Got();
        new CategoriesDownloader(got).getCategories();
        host.settle();
        List<Integer> ids = new ArrayList<>();
        for (Object item : got.list) {
            ids.add(((Category) item).getId());
        }
        assertEquals(List.of(1, 2, 3), ids);

        serve("categories", "{\"categories\":[]}");
        got = new Got();
        new CategoriesDownloader(got).getCategories();
        host.settle();
        // An empty array counts as a failure, and no list is handed over.
        assertTrue(got.failed);
        assertNull(got.list);
    }

    @Test
    public void messagesThatCannotBeReadGiveAnEmptyList() {
        loggedIn();
        // The JSON is cut off, so parsing fails before any message is added, and the callback
        // still gets an empty list rather than null.
        serve("messages", "{\"messages\":[{\"title\":");
        Got got = new Got();
        new MessagesDownloader(got);
        host.settle();
        assertEquals(List.of(), got.list);
    }

    @Test
    public void epgNullTitleAndDescriptionBecomeEmptyAndNoDescription() {
        Got got = new Got();
        // With no serve call, the default source points at the internet address. The assertions
        // expect its EPG for id 102 to include a null title and a null description.
        new EpgDownloader(got, host.app);
        host.settle();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        for (EpgEvent event : got.epg.get(102)) {
            titles.add(event.getTitle());
            descriptions.add(event.getDesc());
        }
        assertTrue(titles.toString(), titles.contains("") && titles.contains("World Report") && !titles.contains("null"));
        assertTrue(descriptions.toString(), descriptions.contains(host.app.getString(R.string.no_description))
                && descriptions.contains("Reports from around the world.") && !descriptions.contains("null"));

        // A body that is not gzip makes the EPG download fail.
        serve("epg", "not gzip");
        got = new Got();
        new EpgDownloader(got, host.app);
        host.settle();
        assertTrue(got.failed);
    }

    @Test
    public void updaterOffersOnlyAHigherVersionAndReportsANonNumber() {
        loggedIn();
        String question = host.app.getString(R.string.have_update_message);
        // Together with the 73 case below, this shows that only a strictly higher version brings
        // up the update question.
        serve("update", "72\n");
        launch();
        assertTrue(withText(question).isEmpty());
        // The main screen's News text shows that startup went on despite the answer.
        assertFalse(host.screen(), withText("News").isEmpty());

        serve("update", "seventy-three\n");
        launch();
        assertTrue(withText(question).isEmpty());
        assertFalse(host.screen(), withText("News").isEmpty());
        // A non-numeric version is reported as an error that starts with "Update: " and names
        // NumberFormatException, and the app still starts.
        assertTrue(Host.server().errorReports().toString(), Host.server().errorReports().stream()
                .anyMatch(report -> report.startsWith("Update: ") && report.contains("NumberFormatException")));

        serve("update", "73\n");
        launch();
        assertFalse(host.screen(), withText(question).isEmpty());
    }
}
