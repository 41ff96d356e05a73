package com.dorrivan.aghani7;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Reads a SHOUTCAST server's status for a live stream: the page 7.html on the stream's scheme,
 * host and port holds one line "current listeners,stream status,peak listeners,max listeners,
 * unique listeners,bitrate,song title". A page that can't be read or parsed gives
 * StreamMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server answers other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                return parseStatus(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NoSuchElementException e) {
            return StreamMetadata.empty();
        }
    }

    /** The page's text without its tags is the status line; the song title may hold commas. */
    static StreamMetadata parseStatus(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return StreamMetadata.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        return new StreamMetadata(values[6].trim(), numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5]);
    }
}
