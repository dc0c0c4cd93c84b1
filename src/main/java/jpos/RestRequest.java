package jpos;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jpos.logging.RollingLog;
import jpos.logging.RollingLog.LogType;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A small HTTP client for the web APIs (loyalty, address verification, gift vouchers, payments).
 * Each caller passes the full address of its own service; the request body is set with one of the
 * setPost* methods before post() or request(). Requests sent with request() are written to the rest_api log
 * (get() and post() callers keep their own logs).
 */
public class RestRequest {

    /**
     * The content types also get "; charset=utf-8" appended when a body is set.
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_XML = "application/xml";

    private RequestConfig config;
    private HttpEntity postEntity;
    private String postText = "";
    private RegexOperation[] logMasks = new RegexOperation[0];

    /**
     * The result of a request: the HTTP status code and the body as text (empty when there is none).
     */
    public static class Response {
        public final int StatusCode;
        public final String Content;

        public Response(int statusCode, String content) {
            StatusCode = statusCode;
            Content = StringUtils.nullToEmpty(content);
        }

        public boolean isSuccess() {
            // Only 200 to 299 count as success. A 204 with no body is a success with empty
            // Content.
            return StatusCode >= 200 && StatusCode < 300;
        }
    }

    /**
     * Formats a base address from settings so that paths can be appended to it: trims it and drops trailing slashes.
     * @param url the configured address, null is treated as empty
     * @return the address without a trailing slash
     */
    public static String formatBaseURL(String url) {
        String base = StringUtils.nullToEmpty(url).trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Appends the parameters to the address as a URL encoded query string.
     * @param url address of the request
     * @param params query parameters, may be null
     * @return the address with the query string
     */
    public static String generateURL(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(separator)
                    .append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(StringUtils.nullToEmpty(param.getValue()), StandardCharsets.UTF_8));
            separator = '&';
        }
        return sb.toString();
    }

    public void setConfig(RequestConfig config) {
        this.config = config;
    }

    /**
     * Sets the body of the next post to the object serialised as JSON.
     */
    public void setPostJson(Object payload) throws UnsupportedEncodingException {
        setPostText(new Gson().toJson(payload), CONTENT_TYPE_JSON);
    }

    /**
     * Sets the body of the next post to an XML document.
     */
    public void setPostXml(String xml) throws UnsupportedEncodingException {
        setPostText(xml, CONTENT_TYPE_XML);
    }

    /**
     * Sets the body of the next post to the fields as application/x-www-form-urlencoded.
     */
    public void setPostFormEncoded(Map<String, String> fields) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
        }
        // The form is always encoded as UTF-8.
        postEntity = new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
        // the values may hold client secrets and tokens: only the field names are logged
        postText = "form fields " + fields.keySet();
    }

    private void setPostText(String text, String contentType) throws UnsupportedEncodingException {
        // This StringEntity constructor declares UnsupportedEncodingException, which is why the
        // setPost* methods throw it.
        StringEntity entity = new StringEntity(text, "UTF-8");
        entity.setContentType(contentType + "; charset=utf-8");
        postEntity = entity;
        postText = text;
    }

    /**
     * Sets the replacements applied to request and response bodies before they are logged (to hide passwords and PINs).
     */
    public void setLogMasks(RegexOperation[] logMasks) {
        // Null becomes an empty array, so mask() needs no null check.
        this.logMasks = logMasks != null ? logMasks : new RegexOperation[0];
    }

    public Response get(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        return execute(new HttpGet(generateURL(url, params)), headers);
    }

    public Response post(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        return execute(new HttpPost(generateURL(url, params)), headers);
    }

    /**
     * Sends the request like get() and post(), and writes it and its response to the rest_api log, with the log
     * masks applied, unless it is secret.
     * @param request the HTTP request, with its address
     * @param headers headers to send, may be null
     * @param secret true to keep the request out of the log
     * @return the status code and body of the response
     * @throws IOException when the server cannot be reached or the connection fails
     */
    public Response request(HttpRequestBase request, Map<String, String> headers, boolean secret) throws IOException {
        // A secret request is never logged, not even its address or a failure.
        if (secret) {
            return execute(request, headers);
        }

        StringBuilder log = new StringBuilder();
        log.append(request.getMethod()).append(' ').append(request.getURI());
        // Same test as in execute(), so a body is logged only when it is sent. Form posts log only
        // their field names.
        if (postEntity != null && request instanceof HttpEntityEnclosingRequestBase) {
            log.append("\nRequest: ").append(mask(postText));
        }

        // A response with any status code is logged once at INFO and returned. Only an IOException
        // is logged with the exception and rethrown.
        try {
            Response response = execute(request, headers);
            log.append("\nResponse ").append(response.StatusCode).append(": ").append(mask(response.Content));
            RollingLog.log(LogType.REST_API, Level.INFO, log.toString());
            return response;
        } catch (IOException e) {
            RollingLog.log(LogType.REST_API, log.toString(), e);
            throw e;
        }
    }

    /**
     * Sends the request with the configuration, the headers and the body set by setPost* (for requests that carry a body).
     */
    private Response execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        // Without a config the client's default timeouts apply.
        if (config != null) {
            request.setConfig(config);
        }
        if (headers != null) {
            // setHeader replaces any header of the same name.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        // A GET never carries the body. The body is never cleared, so every later post on this
        // instance sends it again until another setPost* call.
        if (postEntity != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(postEntity);
        }

        // A new client per request, closed with its response, so connections are not reused
        // between calls. The body is read fully before they close.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse httpResponse = client.execute(request)) {
            HttpEntity entity = httpResponse.getEntity();
            // EntityUtils uses the charset of the response Content-Type and falls back to UTF-8.
            String content = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
            return new Response(httpResponse.getStatusLine().getStatusCode(), content);
        }
    }

    private String mask(String text) {
        // Masks run in array order, each on the output of the one before.
        for (RegexOperation logMask : logMasks) {
            text = logMask.replace(text);
        }
        return text;
    }
}
