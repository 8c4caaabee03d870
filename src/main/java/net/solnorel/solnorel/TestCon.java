/*
 * Posts a JSON object built from a string map to a URL on a background thread. It hands the
 * response text to the caller's onTaskComplete on the main thread. The context passed in is cast
 * to iAsyncTask, so the caller must implement that interface.
 */
package net.solnorel.solnorel;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class TestCon extends AsyncTask<String, String, String> {
    private final String TAG = getClass().getSimpleName();

    private JSONObject mRequestMessage ;
    private String mDestination ;
    private iAsyncTask mContext;
    private HttpURLConnection mClient ;

    public TestCon(String destination, HashMap<String, String> postData, Context context) {
        mDestination = destination;
        mRequestMessage = new JSONObject(postData);
        // Throws ClassCastException if the context does not implement iAsyncTask.
        mContext = (iAsyncTask) context;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            URL url = new URL(mDestination) ;
            mClient = (HttpURLConnection) url.openConnection();
            mClient.setReadTimeout(30 * 1000 /* milliseconds */);
            mClient.setConnectTimeout(15 * 1000 /* milliseconds */);
            mClient.setDoOutput(true);
            mClient.setDoInput(true);
            mClient.setRequestProperty("Content-Type", "application/octet-stream; charset=UTF-8");
            mClient.setRequestMethod("POST");
            // The fixed length is the UTF-8 byte count of the JSON text, and the writer below must
            // send exactly that many bytes.
            mClient.setFixedLengthStreamingMode(mRequestMessage.toString().getBytes("UTF-8").length);
            mClient.connect();

            OutputStreamWriter out = new OutputStreamWriter(mClient.getOutputStream());
            out.write(mRequestMessage.toString());
            out.flush();
            out.close();

            // For an error status, getInputStream throws IOException, which lands in the catch
            // below.
            InputStream in = mClient.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder responseOutput = new StringBuilder();

            String line = null;
            // readLine drops line breaks, so a multi-line body is joined into one line.
            while ((line = reader.readLine()) != null) {
                responseOutput.append(line);
            }
            reader.close();

            return responseOutput.toString();

        } catch (final MalformedURLException exc) {
            exc.printStackTrace() ;
        } catch (final ProtocolException exc) {
            exc.printStackTrace() ;
        } catch (final IOException exc) {
            exc.printStackTrace() ;
        }

        // Every caught failure ends here, so the callback receives an empty string rather than
        // null.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The callback's return value is not used.
        mContext.onTaskComplete(result);

    }
}
