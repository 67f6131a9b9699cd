/*
 * Sends a JSON body as an HTTP POST and returns the reply as a string, inflating it first when the
 * server marks it as gzip. doSendHttpMessage sets up the connection, writes the body, and then
 * passes the response stream to stringFromStream, which decodes it as UTF-8 in chunks.
 * byteFromStream runs the same read loop but collects raw bytes. Whenever a connection was opened,
 * the finally block closes the streams and disconnects, on success or on failure.
 */
package com.galmemex.foxandgeese.ui;

import com.galmemex.foxandgeese.util.BBLogger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpMessageManager {
    // sends the json string as http post and returns the response body
    public static String doSendHttpMessage(String link, String json) throws Exception {
        BBLogger.i("doSendHttpMessage " + link + ", " + json);

        InputStream is = null;

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();

            // The read timeout is 12 * 1000 = 12000 ms; the connect timeout is set on its own to
            // 10000 ms.
            int timeoutInSeconds = 12;
            urlConnection.setReadTimeout(1000 * timeoutInSeconds);
            urlConnection.setConnectTimeout(10000);

            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent", "gzip");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // With a null json no body is written, so the POST goes out empty; closing the writer
            // flushes the UTF-8 bytes before the response is requested.
            if(json != null) {
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(json);
                writer.close();
                os.close();
            }

            urlConnection.connect();

            String encoding = urlConnection.getContentEncoding();

            String res;
            // Only an exact "gzip" Content-Encoding is inflated; a null or any other value is read
            // as plain text.
            if ("gzip".equals(encoding)) {
                BBLogger.i("gzip");
                is = new GZIPInputStream(urlConnection.getInputStream());
                res = stringFromStream(is, 1024*4);
            } else {
                res = stringFromStream(urlConnection.getInputStream(), 1024*4);
            }

            return res;
        } catch (Exception e) {
            throw e;
        } finally {
            // A failure while closing is only logged, so disconnect still runs and the original
            // result or exception is kept.
            if (urlConnection != null) {
                try {
                    if(is != null) {
                        is.close();
                    }
                    if(urlConnection.getInputStream() != null) {
                        // Close stream always
                        urlConnection.getInputStream().close();
                    }
                } catch (Exception e) {
                    //error closing stream
                    BBLogger.i("Weird Exception at Closing Input Stream");
                }
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Appends only the rsz chars read in each pass and stops when read returns -1; bufferSize must
     * be above zero, because a zero-length read returns 0 and the loop never ends. On an error it
     * logs and returns what was read so far, which may be "".
     */
    public static String stringFromStream(InputStream stream, int bufferSize) {
        char[] buffer = new char[bufferSize];
        StringBuilder out = new StringBuilder();
        try {
            Reader in = new InputStreamReader(stream, "UTF-8");
            try {
                int rsz;
                while ((rsz = in.read(buffer, 0, buffer.length)) >= 0) {
                    out.append(buffer, 0, rsz);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            BBLogger.e(e);
        }

        return out.toString();
    }

    /**
     * Copies in fixed 1024-byte chunks; buffer is assigned only after the loop completes, so a
     * read failure returns null rather than partial bytes.
     */
    public static byte[] byteFromStream(InputStream is, int bufferSize) {
        byte[] buffer = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {

                byte[] byteBuffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, bytesRead);
                }

                baos.flush();
                buffer = baos.toByteArray();
            } catch (Exception e) {
                BBLogger.e(e);
            } finally {
                baos.close();
            }
        } catch (Exception e) {
            BBLogger.e(e);
        }

        return buffer;
    }
    public static byte[] doSendHttpGet(String link, int timeoutInSeconds) throws Exception {

        return null;
    }
}
