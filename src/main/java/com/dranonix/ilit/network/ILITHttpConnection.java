/*
 * Performs one HTTP request per instance on whatever thread runs it and reports the outcome to a
 * Handler as Messages. A request method (get, post, postImage, bitmap, audio) stores the method
 * code, URL and payload, then create hands the instance to ILITConnectionManager through push. run
 * then sends DID_START, installs the process-wide HTTPS socket factory, and runs the branch for
 * the method code. On success it sends serviceNumber with the response string or Bitmap; on
 * failure it sends an error code with the exception (a failed bitmap decode sends DID_ERROR with a
 * null Bitmap). Once the switch ends without an uncaught exception, it calls
 * ILITConnectionManager.didComplete with the handler's looper thread. isRunning is set at the
 * start of run and cleared once a body is read or a failure is handled.
 */
package com.dranonix.ilit.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.dranonix.ilit.utility.ILITUtility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpHostConnectException;

public class ILITHttpConnection implements Runnable {

    /**
     * The "what" codes of Messages sent to the handler. UPLOAD_IMAGE and UPLOAD_FILE also serve as
     * method codes for create, so they share the switch in run with GET, POST and BITMAP.
     */
    public final static int DID_START = 0;
    public final static int DID_ERROR = 1;
    public final static int DID_SUCCEED = 2;
    public final static int SOCKET_TIME_OUT = 3;
    public final static int HTTP_HOST_CONNECTION_EXCEPTION = 4;
    public final static int DID_NETWORK_EXCEPTION = 5;
    public final static int INTERNET_OFFLINE = 400;
    public final static int UPLOAD_IMAGE = 8;
    public final static int UPLOAD_FILE = 9;

    private Handler handler;
    int method;
    ContentTypeHTTP contenttype = null;

    /**
     * Method codes 0, 1 and 4 stay clear of UPLOAD_IMAGE (8) and UPLOAD_FILE (9), since all five
     * are matched by the same switch.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int BITMAP = 4;
    private static final String TAG = "ILITHttpConnection";
    HttpClient httpClient;
    private String data;
    private String url;

    private SSLContext ctx;

    /**
     * The "what" code of a success Message; it is DID_SUCCEED (2) here, so callers tell success
     * from DID_ERROR (1) by this value.
     */
    private int serviceNumber = DID_SUCCEED;
    Object genericObject = null;
    private boolean isRunning;
    String filename;
    byte[] byteArray;

    /**
     * Failures while building the SSL context are only printed; the handler is stored either way.
     */
    public ILITHttpConnection(Handler handler) {
        try {
            ctx = SSLContext.getInstance("SSL");
            // null trust managers: use the platform's default certificate validation
            ctx.init(null, null, null);
        } catch (KeyManagementException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.handler = handler;
        serviceNumber = DID_SUCCEED;

    }

    /**
     * Overwrites method, url and data before queueing, so a second create on the same instance
     * replaces the first request's values. For example, get(u) becomes create(GET, u, null).
     */
    public void create(int method, String url, String data) {
        this.method = method;
        this.url = url;
        this.data = data;
        ILITConnectionManager.getInstance().push(this);
        ILITUtility.log(TAG, "create ILITConnectionManager.getInstance()  " + this.url + "  " + data);
    }

    /**
     * For raw byte uploads; data is not touched, so it keeps any earlier value.
     */
    public void create(int method, String url, String filename, byte[] byteArray) {
        this.method = method;
        this.url = url;
        this.byteArray = byteArray;
        this.filename = filename;
        ILITConnectionManager.getInstance().push(this);
    }

    //Get
    public void get(String url) {
        create(GET, url, null);
    }

    /**
     * The type is kept in contenttype; the request is queued as POST.
     */
    public void post(String url, String data, ContentTypeHTTP type) {
        contenttype = type;
        create(POST, url, data);
    }

    public void post(String url, String data) {
        contenttype = ContentTypeHTTP.TEXT;
        create(POST, url, data);
    }

    /**
     * UPLOAD_IMAGE falls into the same branch of run as POST, so this sends data as a JSON POST.
     */
    public void postImage(String url, String data) {
        create(UPLOAD_IMAGE, url, data);
    }

    /**
     * The response body is decoded into a Bitmap and sent as the Message object.
     */
    public void bitmap(String url) {
        create(BITMAP, url, null);
    }

    /**
     * The bytes are sent raw, named by the last path segment of filepath.
     */
    public void audio(String url, String filepath, byte[] imageDataArray) {
        create(UPLOAD_FILE, url, filepath, imageDataArray);
    }

    /**
     * The POST, upload and GET branches catch their own exceptions after connect(), so the outer
     * catches see failures from opening or connecting, and any failure of the bitmap branch. With
     * a null handler, nothing is sent and didComplete is never called.
     */
    public void run() {
        // Set before the handler check, so it stays true when handler is null.
        isRunning = true;
        if (handler == null) {
        } else {
            // DID_START is always sent before any network work.
            handler.sendMessage(Message.obtain(handler, DID_START));
            solveCerts();
            HttpURLConnection urlConnection = null;
            try {
                switch (method) {
                    case UPLOAD_IMAGE:
                    case POST:
                        // data must be non-null here; getBytes on null throws inside the inner try
                        // and is reported as DID_ERROR.
                        URL u = new URL(url);
                        urlConnection = (HttpURLConnection) u.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                        // Both timeouts are 60000 ms, i.e. 60 seconds for connecting and for each
                        // read.
                        urlConnection.setReadTimeout(60000);
                        urlConnection.setConnectTimeout(60000);
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();
                        try {
                            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                            printout.write(data.getBytes("UTF-8"));
                            printout.flush();
                            printout.close();
                            ILITUtility.log("Content-Encoding-->", urlConnection.getContentEncoding());
                            // The body is decoded as gzip when the server says it is gzip.
                            String server_response = readStream(bodyStream(urlConnection));
                            Message message = Message.obtain(handler, serviceNumber, server_response);
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (handler != null)
                                handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
                            isRunning = false;
                            urlConnection.disconnect();
                        }
                        break;
                    case UPLOAD_FILE:
                        URL url1 = new URL(url);
                        urlConnection = (HttpURLConnection) url1.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "binary/octet-stream");
                        // Takes the text after the last "/": "/sdcard/rec/a.mp3" splits into "",
                        // "sdcard", "rec", "a.mp3", giving "a.mp3"; a name without "/" is sent
                        // whole. filename must be non-null, as this line runs outside every catch
                        // for runtime exceptions.
                        urlConnection.setRequestProperty("Content-Location", filename.split("/")[filename.split("/").length - 1]);
                        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                        urlConnection.setReadTimeout(60000);
                        urlConnection.setConnectTimeout(60000);
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();
                        try {
                            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                            printout.write(byteArray);
                            printout.flush();
                            printout.close();
                            ILITUtility.log("Content-Encoding-->", urlConnection.getContentEncoding());
                            String server_response = readStream(bodyStream(urlConnection));
                            Message message = Message.obtain(handler, serviceNumber, server_response);
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (handler != null)
                                handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
                            isRunning = false;
                            urlConnection.disconnect();
                        }
                        break;
                    // get passes null data, so the write below is skipped and only the response is
                    // read.
                    case GET:
                        URL url = new URL(this.url);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                        urlConnection.setReadTimeout(60000);
                        urlConnection.setConnectTimeout(60000);
                        urlConnection.connect();
                        try {
                            if (data != null) {
                                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                                printout.write(data.getBytes("UTF-8"));
                                printout.flush();
                                printout.close();
                            }
                            // The body is read as-is, without the gzip check that bodyStream makes
                            // in the POST and upload branches.
                            DataInputStream dataInputStream = new DataInputStream(urlConnection.getInputStream());
                            String server_response = readStream(dataInputStream);
                            Message message = Message.obtain(handler, serviceNumber, server_response);
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (handler != null)
                                handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
                            isRunning = false;
                            urlConnection.disconnect();
                        }
                        break;
                    // This branch has no inner try, so its failures reach the outer catches below.
                    case BITMAP:
                        urlConnection = (HttpURLConnection) new URL(this.url).openConnection();
                        urlConnection.setReadTimeout(60000);
                        urlConnection.setConnectTimeout(60000);
                        urlConnection.connect();
                        // The image is decoded from the body; a body that is no image gives null.
                        Bitmap bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
                        isRunning = false;
                        // Success carries the Bitmap under serviceNumber; an undecodable body
                        // sends DID_ERROR with a null object.
                        handler.sendMessage(Message.obtain(handler, bitmap != null ? serviceNumber : DID_ERROR, bitmap));
                        break;
                }
            } catch (HttpHostConnectException hh) {
                hh.printStackTrace();
                if (handler != null)
                    handler.sendMessage(Message.obtain(handler, HTTP_HOST_CONNECTION_EXCEPTION, hh));
                isRunning = false;
                urlConnection.disconnect();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                if (handler != null)
                    handler.sendMessage(Message.obtain(handler, SOCKET_TIME_OUT, e));
                isRunning = false;
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (handler != null)
                    handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
                isRunning = false;
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                if (handler != null)
                    handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
                isRunning = false;
                urlConnection.disconnect();
            }
            // Runs after every caught outcome; getThread gives the thread on which the handler
            // delivers its messages.
            ILITConnectionManager.getInstance().didComplete(this, handler.getLooper().getThread());
            // A second disconnect after a catch has already called it does no harm.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * The body, gzip-decoded when the server sent it gzip-encoded.
     */
    public static InputStream bodyStream(HttpURLConnection urlConnection) throws IOException {
        InputStream in = urlConnection.getInputStream();
        // The match ignores case, so "GZIP" also decodes; a missing Content-Encoding gives null,
        // which never matches, so the raw stream is returned.
        return "gzip".equalsIgnoreCase(urlConnection.getContentEncoding()) ? new GZIPInputStream(in) : in;
    }

    /**
     * Lines are joined without separators, so any newlines in the body are lost. A read error
     * is thrown, so a partly read body is never taken for the whole.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a full read, so a read error leaves isRunning as it was.
        this.isRunning = false;
        return response.toString();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * False before run starts; true from then until a body is read or a failure is handled.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Changes the default factory for every HttpsURLConnection opened afterwards in the process,
     * not only this request.
     */
    private void solveCerts() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }
}
