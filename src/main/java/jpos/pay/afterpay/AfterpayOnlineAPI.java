/*
 * Wraps the Afterpay online REST endpoints used here: submitting a refund against an order and
 * reading an order back. Each public call builds a path from a template and the URL-encoded order
 * id, adds a fresh header map and a timeout profile, and hands off to apiRequest. apiRequest runs
 * the HTTP call through RestRequest and turns the JSON body into the asked-for entity. Any
 * non-success response or I/O failure is raised as AfterpayOnlineAPIErrorException.
 */
package jpos.pay.afterpay;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.RestRequest;
import jpos.Settings;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class AfterpayOnlineAPI
{
	public static final String CREATE_REFUND_PATH = "/v1/payments/%s/refund";
	public static final String GET_ORDER_PATH = "/v1/payments/%s";

	public static final String AUTH_HEADER_PREFIX = "Basic ";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CHARSET_UTF8 = "utf-8";
	/**
	 * Connect and socket timeouts are in milliseconds, so this profile waits 10 s to connect and
	 * 20 s for data; the next profile reads its socket timeout from Settings.
	 */
	public static final RequestConfig TIMEOUT_OPEN10_READ20 = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(20000).build();
	public static final RequestConfig TIMEOUT_OPEN10_READ70 = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(Settings.getAfterpayOrderTimeout()).build();

	public static String refundError = "Failed to submit refund.";
	public static String orderError = "Failed to get order.";

	private String apiUrl;
	private String userAgent;
	private String authorisation;

	public AfterpayOnlineAPI(String apiUrl, String userAgent, String merchantId, String key)
	{
		this.apiUrl = RestRequest.formatBaseURL(apiUrl);
		this.userAgent = userAgent;

		try
		{
			// Builds an HTTP Basic credential from "merchantId:key" encoded as UTF-8 bytes and
			// then Base64, so "m1" and "k1" become "Basic " plus the Base64 of "m1:k1".
			this.authorisation = AUTH_HEADER_PREFIX + Base64.getEncoder().encodeToString((merchantId + ":" + key).getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException ex)
		{
			PosUtils.logError(ex);
		}
	}

	public AfterpayOnlineAPIEntity.RefundResponse createRefund(AfterpayOnlineAPIEntity.RefundRequest request, String orderId) throws AfterpayOnlineAPIErrorException
	{
		// Refunds use the Settings-driven read timeout, while order lookups use the fixed 20 s
		// profile.
		return apiPost(AfterpayOnlineAPIEntity.RefundResponse.class, request, this.apiUrl + String.format(CREATE_REFUND_PATH, UrlEncode(orderId)), getHeaders(), TIMEOUT_OPEN10_READ70, refundError, false);
	}

	public AfterpayOnlineAPIEntity.OrderResponse getOrder(String orderId) throws AfterpayOnlineAPIErrorException
	{
		return apiGet(AfterpayOnlineAPIEntity.OrderResponse.class, this.apiUrl + String.format(GET_ORDER_PATH, UrlEncode(orderId)), getHeaders(), TIMEOUT_OPEN10_READ20, orderError, false);
	}

	private Map<String, String> getHeaders()
	{
		// Builds a new map on each call, so callers can change the result without affecting later
		// requests.
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", CONTENT_TYPE_JSON);
		headers.put("Accept", CONTENT_TYPE_JSON);
		headers.put("Accept-Charset", CHARSET_UTF8);
		headers.put("User-Agent", this.userAgent);
		headers.put("Authorization", this.authorisation);
		return headers;
	}

	private static String UrlEncode(String value)
	{
		try
		{
			// Encodes the order id before it goes into a path template, so "a b" becomes "a+b"; if
			// UTF-8 is unavailable, the raw value is logged and returned unchanged.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			PosUtils.logError(e);
		}
		return value;
	}

	private static <T> T apiGet(Class<T> responseClass, String url, Map<String, String> headers, RequestConfig reqConfig, String errorMsg, boolean secret) throws AfterpayOnlineAPIErrorException
	{
		return apiRequest(responseClass, new HttpGet(url), null, headers, reqConfig, errorMsg, secret);
	}

	private static <T> T apiPost(Class<T> responseClass, Object request, String url, Map<String, String> headers, RequestConfig reqConfig, String errorMsg, boolean secret) throws AfterpayOnlineAPIErrorException
	{
		return apiRequest(responseClass, new HttpPost(url), request, headers, reqConfig, errorMsg, secret);
	}

	private static <T> T apiRequest(Class<T> responseClass, HttpRequestBase requestBase, Object requestPayload, Map<String, String> headers, RequestConfig reqConfig, String errorMsg, boolean secret) throws AfterpayOnlineAPIErrorException
	{
		try
		{
			RestRequest rest = new RestRequest();

			// A null config leaves RestRequest on its own defaults; a null payload, as apiGet
			// passes, sends no JSON body.
			if(reqConfig != null)
				rest.setConfig(reqConfig);

			if(requestPayload != null)
				rest.setPostJson(requestPayload);

			RestRequest.Response resp = rest.request(requestBase, headers, secret);

			Gson gson = new Gson();

			if(!resp.isSuccess())
			{
				AfterpayOnlineAPIEntity.ErrorResponse error;
				try {
					// An empty error body, or one Gson cannot parse, is replaced by an
					// ErrorResponse holding only the HTTP status. The caller can still read that
					// code through getHttpStatusCode and isResultUnknown.
					error = !resp.Content.isEmpty()
							? gson.fromJson(resp.Content, AfterpayOnlineAPIEntity.ErrorResponse.class)
							: new AfterpayOnlineAPIEntity.ErrorResponse("", "", "", resp.StatusCode);
				} catch (JsonParseException e) {
					error = new AfterpayOnlineAPIEntity.ErrorResponse("", "", "", resp.StatusCode);
				}
				throw new AfterpayOnlineAPIErrorException(errorMsg, error);
			}

			// A null responseClass skips parsing and returns null even on success.
			return responseClass != null ? gson.fromJson(resp.Content, responseClass) : null;
		}
		catch(IOException ex)
		{
			// I/O failures carry no ErrorResponse, so the exception reports status -1, which
			// isResultUnknown treats as an unknown outcome.
			throw new AfterpayOnlineAPIErrorException(errorMsg, ex);
		}
	}
}
