package com.mivorio.dev672877.app1011889;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a uri to a file over HttpURLConnection. The file is written under a temporary name
 * and renamed when complete, so a failed or stopped download leaves no partial file behind.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download.
         */
        boolean reportProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            long total = connection.getContentLengthLong();
            if (listener != null) {
                listener.setTotalBytes(total);
            }
            int bufferSize = listener != null ? listener.getBufferSize() : 8192;
            boolean stopped = false;
            File dir = partFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[bufferSize];
                long progress = 0;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    stopped = listener != null && listener.reportProgress(progress);
                }
            }
            if (!stopped) {
                if (file.exists() && !file.delete()) {
                    throw new IOException("Unable to replace " + file);
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
