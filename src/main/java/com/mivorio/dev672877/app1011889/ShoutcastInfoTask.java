package com.mivorio.dev672877.app1011889;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's SHOUTCAST (v1) server from its status page /7.html, whose
 * body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE" inside html tags; the song title may itself hold commas. Executed with the stream's
 * uri.
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastStatus> {

    public interface Listener {
        /** The status that was read; ShoutcastStatus.empty() when the server could not be reached. */
        void onStatusRead(ShoutcastStatus status);

        /** uri is the stream whose status page (7.html) is not a status. */
        void onStatusFailed(String uri);
    }

    private final Listener listener;
    private String badUri;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        String page;
        try {
            page = read(new URL(new URL(uris[0]), "/7.html"));
        } catch (IOException e) {
            return ShoutcastStatus.empty();
        }
        ShoutcastStatus status = parse(page);
        if (status == null) {
            badUri = uris[0];
        }
        return status;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status != null) {
            listener.onStatusRead(status);
        } else {
            listener.onStatusFailed(badUri);
        }
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTCAST v1 server sends the page only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status the page's seven fields give, or null when the page does not hold them. */
    private static ShoutcastStatus parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
