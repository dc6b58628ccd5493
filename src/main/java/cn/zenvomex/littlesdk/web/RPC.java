/*
 * Runs HTTP GET and POST requests on an AsyncTask and hands the outcome to a Callback. get and
 * post build an HttpGetRequest or HttpPostRequest, whose constructors prepare both the request and
 * its client, then start an RPCAsyncTask and return a handle that can only cancel it.
 * doInBackground checks the network, runs the request and packs status, body and headers into a
 * map keyed by the Response constants. onPostExecute turns that map into onSuccess with a parsed
 * JSONObject, or into onFailure. One static HttpContext with a cookie store is created by the
 * first request to run, and later requests that ask for cookies share it.
 */
package cn.zenvomex.littlesdk.web;

import android.os.AsyncTask;
import android.util.Log;

import cn.zenvomex.littlesdk.utils.CommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RPC {

    // HttpContext objects for keeping the HttpCookies alive
    static HttpContext mHttpContext = null;

    static final String LOG_TAG = "RPC";
    /**
     * The defaults of 60000 ms allow one minute to connect and one minute of socket inactivity.
     */
    static int sConnectTimeout = 60000;
    static int sSocketTimeout = 60000;

    public static class CryptType {
        public static final int NONE = 0;
        public static final int SESSION_SECRET = 1;
        public static final int COMMON_SECRET = 2;
    }

    public static class Result {
        public static final String CODE = "code";
        public static final String MESSAGE = "msg";
        public static final String DATA = "data";
    }

    /**
     * Keys of the map that doInBackground returns and onPostExecute reads; HEADERS is filled only
     * for a 200 reply.
     */
    public static class Response {
        public static final String CODE = "code";
        public static final String CONTENT = "content";
        public static final String HEADERS = "headers";
    }

    /**
     * Handle returned by get and post; it exposes only cancellation of the running task.
     */
    public interface RPCTask {
        public boolean cancel(boolean mayInterruptIfRunning);
    }

    /**
     * Both values are in milliseconds. They are read only when an HttpPostRequest is built, so a
     * change affects POST requests created afterwards.
     */
    public static void setTimeout( int connectTimeout, int socketTimeout ) {
        sConnectTimeout = connectTimeout;
        sSocketTimeout = socketTimeout;
    }

    /**
     * Builds the GET request on the calling thread, then starts it on AsyncTask's default
     * executor. Returns null, and calls no Callback method, when the executor rejects the task.
     */
    public static RPCTask get(String path, JSONObject params, boolean useCookie, Callback cb) {

        // The local class wraps the AsyncTask so callers see only RPCTask.cancel; AsyncTask.cancel
        // returns false once the task has finished or was already cancelled.
        class RPCTaskImpl implements RPCTask {
            final AsyncTask<Object, Object, Object> mAsyncTask;
            public RPCTaskImpl(AsyncTask<Object, Object, Object> asyncTask) {
                mAsyncTask = asyncTask;
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return mAsyncTask.cancel(mayInterruptIfRunning);
            }
        }

        RPCTaskImpl impl = null;
        try {
            HttpGetRequest getReq = new HttpGetRequest(path, params, useCookie);
            // execute() returns the task itself, so the wrapper holds the running instance.
            impl = new RPCTaskImpl(new RPCAsyncTask(getReq, cb).execute());
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
        }

        return impl;
    }

    /**
     * Same flow as get, but with a form-encoded POST. Returns null when the executor rejects the
     * task or a static initializer fails while the request is built; in both cases no Callback
     * method is called.
     */
    public static RPCTask post(String path, JSONObject params, boolean useCookie, Callback cb) {

        class RPCTaskImpl implements RPCTask {
            final AsyncTask<Object, Object, Object> mAsyncTask;
            public RPCTaskImpl(AsyncTask<Object, Object, Object> asyncTask) {
                mAsyncTask = asyncTask;
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return mAsyncTask.cancel(mayInterruptIfRunning);
            }
        }

        RPCTaskImpl impl = null;
        try {
            // Only the part of the path after its first 21 characters is logged; a shorter path
            // is logged whole.
            Log.e("kxd", "url = " + (path.length() >= 21 ? path.substring(21) : path));
            // Only the parameter names are logged, the values may hold secrets
            Log.e("kxd", "params = " + (params == null ? null : params.names()));
            HttpPostRequest postReq = new HttpPostRequest(path, params, useCookie);
            impl = new RPCTaskImpl(new RPCAsyncTask(postReq, cb).execute());
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        }
        return impl;
    }


    /**
     * Generic RPC http resource request will be wrapped by this class
     */
    public static abstract class HttpRequest {
        /**
         * When false, the request runs without the shared context, except for the first request of
         * the process (see doInBackground).
         */
        boolean mUseCookie;
        HttpClient mHttpClient;
        HttpUriRequest request;
        BasicHttpParams httpParams;
        public HttpUriRequest getHttpRequest() {
            return request;
        }

        public BasicHttpParams getHttpParams() {
            return httpParams;
        }

        public HttpClient getHttpClient() {
            return mHttpClient;
        }

        /**
         * RPCAsyncTask does not call this; it always passes the static mHttpContext.
         */
        public HttpContext getHttpContext() {
            return null;
        }

        public boolean useCookie() {
            return mUseCookie;
        }
    }

    public static class HttpGetRequest extends HttpRequest {

        private String mUrl;

        /**
         * Appends the parameters to the URL as key=value pairs joined by '&', after a '?' that is
         * added even when params has no keys. For example url "u" with {"a":1,"b":"x"} gives
         * "u?a=1&b=x". Values come from toString() and are appended as they are. The client uses
         * default parameters, so the static timeouts are not applied.
         */
        public HttpGetRequest(String url, JSONObject params, boolean useCookie) {

            mUrl = url;
            mUseCookie = useCookie;

            StringBuilder tmpUrl = new StringBuilder(url);

            int index = 0;
            String key;
            String value;
            try {
                tmpUrl.append("?");
                for (Iterator<?> iter = params.keys(); iter.hasNext(); ) {
                    key = (String) iter.next();
                    value = params.get(key).toString();
                    // index++ > 0 is false only for the first pair, so '&' goes before every later
                    // pair.
                    if (index++ > 0) {
                        tmpUrl.append("&");
                    }
                    tmpUrl.append(key).append("=").append(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request = new HttpGet(tmpUrl.toString());
            mHttpClient = new DefaultHttpClient();
        }

        /**
         * GET requests carry no BasicHttpParams; httpParams is never set for them.
         */
        @Override
        public BasicHttpParams getHttpParams() {
            return null;
        }
    }


    public static class HttpPostRequest extends HttpRequest {
        /**
         * Structure to hold data for an HTTP POST data package.
         */

        private JSONObject mParams;
        private String mUrl;


        /**
         * Generate HTTP POST data package.
         *
         * @param url         URL to communicate with
         * @param params      Query parameters
         * @param useCookie   Whether the shared cookie context is used
         */
        public HttpPostRequest( String url, JSONObject params, boolean useCookie ) {
            mUrl = url;
            mParams = params;
            mUseCookie = useCookie;

            // The timeouts are copied from the static values here, so setTimeout affects only
            // requests built after it.
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, sConnectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, sSocketTimeout);
            // Redirect replies are followed automatically by the client.
            HttpClientParams.setRedirecting(httpParams, true);
            // Turning off expect-continue makes the client send the body at once instead of
            // waiting for a 100 Continue reply.
            httpParams.setBooleanParameter("http.protocol.expect-continue", false);

            request = new HttpPost(mUrl);

            List<NameValuePair> paramsList = new LinkedList<NameValuePair>();

            // A null params gives an empty form body. Each value is sent as its toString(), and a
            // key whose lookup throws is printed and skipped so the others still go out;
            // {"a":1,"b":"x"} is encoded as a=1&b=x.
            if (mParams != null) {
                for (Iterator<?> iter = mParams.keys(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    try {
                        String value = mParams.get(key).toString();
                        paramsList.add(new BasicNameValuePair(key, value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                ((HttpPost)request).setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
                mHttpClient = new DefaultHttpClient(httpParams);
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 is unsupported, both request and client are left null.
                e.printStackTrace();
                request = null;
                mHttpClient = null;
            }
        }
    }

    /**
     * The RPCAsyncTask handles RPC asynchronous request
     */
    static class RPCAsyncTask extends AsyncTask<Object, Object, Object> {
        HttpRequest mHttpRequest;
        Callback mCb = null;

        RPCAsyncTask(HttpRequest req, Callback cb) {
            mHttpRequest = req;
            mCb = cb;
        }

        /**
         * Runs on the background thread. Each handled outcome is written into the results map
         * instead of being thrown: no network gives code FALSE with "network_invalid", a non-200
         * status gives "net_error", and each caught exception type has its own content string.
         */
        @Override
        protected Object doInBackground(Object... args) {

            Map<String, Object> results = new HashMap<String, Object>();

            if (!CommonUtils.instance().isNetWorkActive()) {
                results.put(Response.CODE, WebResult.FALSE.code);
                results.put(Response.CONTENT, "network_invalid");
            } else {
                boolean isInit = false;

                try {
                    // isInit marks that this request created the shared context.
                    if (mHttpContext == null) {
                        CookieStore cookieStore  = new BasicCookieStore();
                        // Create local HTTP context
                        mHttpContext = new BasicHttpContext();
                        // Bind custom cookie store to the local context
                        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                        isInit = true;
                    }

                    HttpResponse response = null;

                    // The request that creates the context always uses it, even when useCookie is
                    // false, so cookies from that first reply are stored for later cookie
                    // requests.
                    if ( mHttpRequest.useCookie() || isInit ) {
                        response = mHttpRequest.getHttpClient().execute(mHttpRequest.getHttpRequest(), mHttpContext);
                    } else {
                        response = mHttpRequest.getHttpClient().execute(mHttpRequest.getHttpRequest());
                    }

                    // If the client returned null, no keys are written; onPostExecute then fails
                    // to unbox the missing code and reports onFailure with code 0.
                    if (response != null) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        Header[] headers = response.getAllHeaders();

                        HttpEntity entity = response.getEntity();
                        // Only exactly 200 counts as success; any other status, including other
                        // 2xx codes, reports "net_error" and the body is not read.
                        if (statusCode == HttpStatus.SC_OK) {
                            String entityContent = EntityUtils.toString(entity, HTTP.UTF_8);
                            results.put(Response.CODE, WebResult.OK.code);
                            results.put(Response.CONTENT, entityContent);
                            results.put(Response.HEADERS, headers);
                        } else {
                            results.put(Response.CODE, WebResult.FALSE.code);
                            results.put(Response.CONTENT, "net_error");
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "UnsupportedEncodingException");
                    results.put(Response.CODE, WebResult.FALSE.code);
                    results.put(Response.CONTENT, "encoding_error");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "ClientProtocolException");
                    results.put(Response.CODE, WebResult.FALSE.code);
                    results.put(Response.CONTENT, "net_excpetion");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "IOException");
                    results.put(Response.CODE, WebResult.FALSE.code);
                    results.put(Response.CONTENT, "io_exception");
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "OutOfMemoryError");
                    results.put(Response.CODE, WebResult.FALSE.code);
                    results.put(Response.CONTENT, "inner_error");
                }
            }

            return results;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCb != null) {
                mCb.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                Map<String, Object> res = (Map)result;

                int errno = (Integer)res.get(Response.CODE);
                if (errno == WebResult.OK.code) {
                    String content = (String)res.get(Response.CONTENT);

                    if(content.length() == 0){
                        mCb.onFailure(-999,"未收到注册信息,请返回重新注册");
                    }else {

                        Header headers[] = (Header[])res.get(Response.HEADERS);

                        JSONObject obj = new JSONObject(content);
                        try {
                            if (mCb != null) {
                                mCb.onSuccess(obj, headers);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // errno is the WebResult code stored by doInBackground, and error its content
                    // string, for example "net_error" for a non-200 status.
                    String error = (String)res.get(Response.CONTENT);

                    try {
                        if (mCb != null) {
                            mCb.onFailure(errno, error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (mCb != null) {
                        mCb.onFailure(0, e.getMessage());
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCb != null) {
                mCb.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Every method has an empty default, so a subclass overrides only the events it needs.
     */
    public static abstract class Callback {
        public void onStart() {}
        public void onSuccess(JSONObject res, Header[] headers) {}
        public void onCancelled() {}
        public void onFailure(int code, String msg) {}
    }

    public static abstract class Interceptor {
        public boolean onResult(JSONObject res, Header[] headers) {
            return false;
        }
    }

}
