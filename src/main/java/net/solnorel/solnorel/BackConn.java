/*
 * Sends string fields and files to one URL as a single multipart/form-data POST on a background
 * thread, then hands the response text to the creating context on the main thread. The constructor
 * takes shallow copies of both maps and casts the context to iAsyncTask. doInBackground writes
 * every field part, then every file part streamed from disk, then the closing delimiter, and reads
 * the whole body back. onPostExecute delivers that body, or an empty string when any I/O step
 * threw.
 */
package net.solnorel.solnorel;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the fields and the files (the map's values are file paths) as multipart/form-data and
 * hands the response body to the context's onTaskComplete, as TestCon does.
 */
public class BackConn extends AsyncTask<String, String, String> {
    /**
     * Fixed once, when the class loads, so every request from this process uses the same boundary
     * text. The Content-Type header and every part delimiter below must repeat it exactly.
     */
    private static final String BOUNDARY = "----solnorel" + System.currentTimeMillis();

    private String mDestination;
    private HashMap<String, String> mParams;
    private HashMap<String, String> mFiles;
    private iAsyncTask mContext;

    public BackConn(String destination, HashMap<String, String> params, HashMap<String, String> files, Context context) {
        mDestination = destination;
        mParams = new HashMap<>(params);
        mFiles = new HashMap<>(files);
        // The cast happens here, so a Context that does not implement iAsyncTask fails with
        // ClassCastException at construction, not later when the task completes.
        mContext = (iAsyncTask) context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection client = (HttpURLConnection) new URL(mDestination).openConnection();
            client.setReadTimeout(30 * 1000 /* milliseconds */);
            client.setConnectTimeout(15 * 1000 /* milliseconds */);
            client.setDoOutput(true);
            client.setDoInput(true);
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            for (Map.Entry<String, String> field : mParams.entrySet()) {
                // Each field becomes one part: delimiter line, Content-Disposition naming the key,
                // a blank line, the value, then CRLF. For example, key code with value 42 writes
                // name="code", an empty line, 42 and CRLF.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> file : mFiles.entrySet()) {
                File f = new File(file.getValue());
                // The map key is the form field name, and only the file's last path segment is
                // sent as filename.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(f);
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // Ends the file data so the next delimiter starts on its own line.
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The trailing -- on this last delimiter marks the end of the whole multipart body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.flush();
            out.close();

            // getInputStream completes the request. An error status makes it throw, which ends in
            // the catch and returns an empty string.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            StringBuilder responseOutput = new StringBuilder();
            String line;
            // readLine strips line breaks, so a multi-line response arrives joined with no
            // separators.
            while ((line = reader.readLine()) != null) {
                responseOutput.append(line);
            }
            reader.close();

            return responseOutput.toString();
        } catch (final IOException exc) {
            exc.printStackTrace();
        }

        // Reached only after an IOException, so callers get an empty string, never null.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread, so the callback may touch views.
        mContext.onTaskComplete(result);
    }
}
