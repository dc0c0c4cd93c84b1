/*
 * Wraps the loyalty service's REST API for the point of sale: settings are read once at
 * construction, an OAuth token is obtained and cached, and then a reward balance is queried, an
 * amount redeemed, or a redemption refunded. Each request first calls authenticatePos, which
 * reuses a token held in the static TokenManager for up to 50 minutes or else runs the v1
 * authorization-code flow or the v2 client-credentials flow picked by the configured auth version.
 * Results come back as booleans, with the balance, redemption id and an error message left in
 * fields for the caller to read afterwards.
 */
package jpos.omneo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jpos.RestRequest;
import jpos.SP;

/**
 * Callers should check a request's boolean before reading getBalance, getRedemptionId or
 * getLastError, since a failed request leaves earlier balance and redemption id values in place.
 */
class OmneoAPI {
	
	/**
	 * Raw v1 access token, sent as an access_token parameter rather than as a header.
	 */
	private String authToken;
	private String baseURL;
	private String clientId;
	private String clientSecret;
	private String apiAuthVersion;
	private String omneoRedemptionId;
	/**
	 * Only a successful requestBalance updates this value.
	 */
	private double balance;
	/**
	 * Overwritten on each failure and never cleared on success, so it is only meaningful after a
	 * false return.
	 */
	private String lastError;
	private String personIdType;
	/**
	 * v2 authorization header from TokenManager; under v1 it stays null, so v1 requests pass a
	 * null header map.
	 */
	private Map<String, String> authHeader;
	
	protected OmneoAPI(){
		OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
			// Every endpoint URL below is built by appending a path starting with "/" to this
			// value.
			this.baseURL = RestRequest.formatBaseURL(setup.getLoyaltyApiUrl());
		this.clientId = setup.getClientId();
		this.clientSecret = setup.getClientSecret();
		this.apiAuthVersion = setup.getApiAuthVersion();
		// Decides whether person_id is the card number itself or a peridx looked up in the
		// database.
		this.personIdType = setup.getPersonIdType();
	}
	
	// v1 authentication: fetch an authorization code, then exchange it for an access token
	private boolean authenticateV1Pos(){
		// The authorize call sends these as query parameters; its redirect_uri and scope are
		// repeated in the token exchange below.
		Map<String,String> params = new HashMap<String,String>();
		params.put("client_id", clientId);
		params.put("redirect_uri", this.baseURL + "/reflect");
		params.put("response_type", "code");
		params.put("scope", "master_all");
		RestRequest restRequest = new RestRequest();
		RestRequest.Response result = null;
		try {
			result = restRequest.get(baseURL + "/api/v1/oauth/authorize",params,null);						
		} catch (IOException e) {
			lastError = SP.getRS("omneo_failed_authentication");
			return false;
		}
		
		if(!result.isSuccess()){
			lastError = SP.getRS("omneo_failed_authentication");
			return false;
		}
	
		Gson gson = new Gson();
		// Only the code field of the authorize response is used, as the grant for the exchange.
		Auth authCode = gson.fromJson(result.Content, Auth.class);
		
		Map<String,String> postData = new HashMap<String,String>();
		postData.put("grant_type", "authorization_code");
		postData.put("client_id", clientId);
		postData.put("client_secret", clientSecret);
		postData.put("redirect_uri", baseURL + "/reflect");
		postData.put("scope", "master_all");
		postData.put("code", authCode.code);
		
		try{
			// The exchange reuses the same RestRequest and sends its fields form-encoded.
			restRequest.setPostFormEncoded(postData);
			result = restRequest.post(baseURL + "/api/v1/oauth/access-token", null, null);
			
		} catch (IOException e) {
			lastError = SP.getRS("omneo_failed_authentication");
			return false;
		}
		
		if(!result.isSuccess()){
			lastError = SP.getRS("omneo_failed_authentication");
			return false;
		}
		
		Auth postAuth = gson.fromJson(result.Content, Auth.class);
		authToken = postAuth.access_token;
		// Storing the token also stamps lastFetch, starting the 50-minute reuse window checked by
		// authenticatePos.
		TokenManager.setToken(authToken);
		
		return true;
	}
	
	// v2 authentication: client credentials grant, token is sent as an authorization header
	private boolean authenticateV2Pos(){
		RestRequest restRequest = new RestRequest();
		
		Map<String,String> postData = new HashMap<String,String>();
		postData.put("grant_type", "client_credentials");
		postData.put("client_id", clientId);
		postData.put("client_secret", clientSecret);
		postData.put("scope", "write-interactions read-rewards read-reward_redemptions write-reward_redemptions write-reward_redeem");
		RestRequest.Response result = null;
		try{
			restRequest.setPostFormEncoded(postData);
			result = restRequest.post(baseURL + "/oauth/token", null, null);
			
		}catch (IOException e) {
			lastError = SP.getRS("omneo_failed_authentication");
			return false;
		}
		
		if(!result.isSuccess()){
			lastError = SP.getRS("omneo_failed_authentication");
			return false;
		}
		
		Gson gson = new Gson();
		Auth postAuth = gson.fromJson(result.Content, Auth.class);
		// The header value is token_type and access_token joined by a space, for example "Bearer
		// abc".
		TokenManager.setToken(postAuth.token_type + " " + postAuth.access_token ,OmneoLoyaltySetup.ApiAuthV2);
		// Read back from TokenManager so this instance sends the shared header on later requests.
		authHeader = TokenManager.getAuthHeader();
		return true;
	}
	
	/**
	 * Any auth version other than ApiAuthV1 takes the v2 path; a null from the cache means no
	 * token yet or an expired one, so a fresh login follows.
	 */
	private boolean authenticatePos(){
		
		if(this.apiAuthVersion.equals(OmneoLoyaltySetup.ApiAuthV1)){
			authToken = TokenManager.getToken();
			if(authToken != null) return true;
			return authenticateV1Pos();
		}else{
			authHeader = TokenManager.getAuthHeader();
			if(authHeader != null) return true;
			return authenticateV2Pos();
		}
		
	}
	
	protected boolean requestBalance(String personId){
		if(!authenticatePos()) return false;		
		Map<String,String> params = new HashMap<String,String>();
		// With the id type, the card number is mapped to a peridx and that number is sent in its
		// place.
		if(personIdType.equalsIgnoreCase("id")){
			//get the peridx from the database and submit that as the ID
			long peridx = OmneoUtils.getPeridxFromDatabase(personId);
			params.put("person_id", Long.toString(peridx));
		}else{
			params.put("person_id",personId);
		}
		
		
		// v1 authenticates through a query parameter; v2 relies on the authHeader passed to get.
		if(this.apiAuthVersion.equals(OmneoLoyaltySetup.ApiAuthV1)){
			params.put("access_token", authToken);
		}
		
		RestRequest restRequest = new RestRequest();
		RestRequest.Response result = null;
		try {
			result = restRequest.get(baseURL + "/api/v1/rewardbalance",params,authHeader);						
		} catch (IOException e) {
			lastError = SP.getRS("omneo_failed_GetBalance");
			return false;
		}
		
		Result balanceResponse = null;
		Gson gson = new Gson();
		try{
			// The body is parsed whatever the status: a non-JSON body fails here, while a JSON
			// body carrying an error object fails the check below.
			balanceResponse = gson.fromJson(result.Content, Result.class);
		}catch (JsonSyntaxException e){
			lastError = SP.getRS("omneo_failed_GetBalance");
			return false;
		}
		
		if(!(result.isSuccess()) || balanceResponse.error != null){
			lastError = SP.getRS("omneo_failed_GetBalance");
			return false;
		}
		
		
		balance = balanceResponse.data.reward_balance;		
		return true;
	}
	
	protected boolean requestRedeem(String cardNumber,long staffId, Double amount){
		if(!authenticatePos()) return false;
		
		RestRequest restRequest = new RestRequest();
		Map<String,String> postData = new HashMap<String,String>();
		
		if(personIdType.equalsIgnoreCase(OmneoLoyaltySetup.PersonIdTypeId)){
			long peridx = OmneoUtils.getPeridxFromDatabase(cardNumber);
			postData.put("person_id", Long.toString(peridx));
		}else{
			postData.put("person_id", cardNumber);
		}
		
		
		// Double's text form is sent, so 12.5 becomes "12.5", with the store's currency code
		// alongside.
		postData.put("amount", amount.toString());
		postData.put("currency", SP.sParams.storeCurrency.getCode());
		
		// v2 sends a JSON body plus the authorization header; v1 adds the token to the form fields
		// instead.
		if(this.apiAuthVersion.equals(OmneoLoyaltySetup.ApiAuthV2)){
			try{
				restRequest.setPostJson(postData);
			}catch (UnsupportedEncodingException e) {
				this.lastError = SP.getRS("omneo_failed_redeem");
				return false;
			}
		}else{
			postData.put("access_token", authToken);
			restRequest.setPostFormEncoded(postData);
		}
		
		RestRequest.Response result = null;
		try {
			result = restRequest.post(baseURL + "/api/v1/redeem", null, authHeader);						
		} catch (IOException e) {
			lastError = SP.getRS("omneo_failed_redeem");
			return false;
		}
		
		Result resultJson = null;
		Gson gson = new Gson();
		try{
			resultJson = gson.fromJson(result.Content, Result.class);
		}catch (JsonSyntaxException e){
			lastError = SP.getRS("omneo_failed_redeem");
			return false;
		}
		
		if(!(result.isSuccess()) || resultJson.error != null){
			lastError = SP.getRS("omneo_failed_redeem");
			return false;
		}
		
		// The redemption id is kept for getRedemptionId even when data.success is false; the
		// server's success flag becomes the return value.
		omneoRedemptionId = resultJson.data.redemption_id;
		return resultJson.data.success;		
	}
	
	/**
	 * Refunds an earlier redemption, where transactionId is the redemption id returned by
	 * requestRedeem.
	 */
	protected boolean requestReverse(String cardNumber, String transactionId) {
		if(!authenticatePos()) return false;
		
		RestRequest restRequest = new RestRequest();
		Map<String,String> postData = new HashMap<String,String>();
		
		if(personIdType.equalsIgnoreCase(OmneoLoyaltySetup.PersonIdTypeId)){
			long peridx = OmneoUtils.getPeridxFromDatabase(cardNumber);
			postData.put("person_id", Long.toString(peridx));
		}else{
			postData.put("person_id", cardNumber);
		}
		postData.put("redemption_id", transactionId);
		
		
		if(this.apiAuthVersion.equals(OmneoLoyaltySetup.ApiAuthV1)){
			postData.put("access_token", authToken);
			restRequest.setPostFormEncoded(postData);
		}else{
			try{
				restRequest.setPostJson(postData);
			}catch (UnsupportedEncodingException e) {
				this.lastError = SP.getRS("omneo_failed_redeem");
				return false;
			}
		}
		
		RestRequest.Response result = null;
		try {
			// The refund path differs by version: redemptionrefund for v1, redemption-refund for
			// v2.
			if(this.apiAuthVersion.equals(OmneoLoyaltySetup.ApiAuthV1)){
				result = restRequest.post(baseURL + "/api/v1/redemptionrefund", null, authHeader);
			}else{
				result = restRequest.post(baseURL + "/api/v1/redemption-refund", null, authHeader);
			}						
		} catch (IOException e) {
			lastError = SP.getRS("omneo_failed_redeem");
			return false;
		}
		
		Result resultJson = null;
		Gson gson =  new Gson();
		// On a success status, an error object's own message becomes lastError; otherwise
		// data.success decides the result.
		if(result.isSuccess()){		
			try{
				resultJson = gson.fromJson(result.Content, Result.class);
			}catch (JsonSyntaxException e){
				lastError = SP.getRS("omneo_failed_redeem");
				return false;
			}
			if(resultJson.error != null){
				lastError = resultJson.error.message;
				return false;
			}
			return  resultJson.data.success;
		}else{
			
			// For a 400, the body is read as generic JSON to pull out the server's reason; other
			// statuses, or a 400 body with neither error nor errors, fall through to the generic
			// message.
			if(result.StatusCode == 400){
				JsonParser parser = new JsonParser();
				JsonElement jsonRoot = null;
				try{
					jsonRoot =  parser.parse(result.Content);
				}catch (JsonSyntaxException e){
					lastError = SP.getRS("omneo_failed_redeem");
					return false;
				}
				if(jsonRoot.isJsonObject()){
					JsonObject json = jsonRoot.getAsJsonObject();
					// error may be an object carrying message or a plain string.
					if(json.get("error") != null){
						JsonElement error = json.get("error");
						if(error.isJsonObject()){
							JsonElement message = error.getAsJsonObject().get("message");
							lastError = message != null ? message.getAsString() : SP.getRS("omneo_failed_redeem");
						}else{
							lastError = error.getAsString();
						}
						return false;
					}
					// Each entry of errors is read as a string and prefixed with a newline, so
					// ["a","b"] gives "\na\nb".
					if(json.get("errors") != null){
						String allErrors = "";
						JsonArray errors = json.getAsJsonArray("errors");
						for(int i = 0; i < errors.size();i++){							
							allErrors += "\n" + errors.get(i).getAsString();
						}
						lastError = allErrors;
						return false;
					}
				}
			}
			lastError = SP.getRS("omneo_failed_redeem");
			return false;
		}
		
	}
	
	protected double getBalance(){
		return balance;
	}
	
	protected String getLastError(){
		return lastError;
	}
	
	protected String getRedemptionId(){
		return this.omneoRedemptionId;
	}
	
	/**
	 * Gson fills these by field name from the token responses: code from the authorize step, the
	 * rest from the token step.
	 */
	private class Auth { 
		private String code;
		private String access_token;
		private String token_type;
		private String expires_in;
		private String refresh_token;
	}
	
	/**
	 * Shared envelope for balance, redeem and refund responses, with data on success and error on
	 * failure; field names match the JSON keys.
	 */
	private class Result{
		private Data data;
		private Error error;
		private class Currencies{
			private String id;
			private String iso;
			private String name;
			private String symbol;
			private Double fx_in;
			private Double fx_out;
			private Double reward_balance;
		}
		private class Data{
			private String person_id;
			private Double reward_balance;
			private boolean success;
			private String redemption_id;
			private Double person_new_balance;
			private Double redeem_amt_requested;
			private Double amount_redeemed;
			private Double amount_refunded;
			private String details;
			private Double amount;
			private String currency;
			private String pos_trans_reference;
			private ArrayList<Currencies> currencies;
			
		}
		private class Error{
			private int Code;
			private int http_code;
			private String message;
		}
	}
	
	// A small class used to store the authentication token and reuse it
	private static class TokenManager {
		/**
		 * 3,000,000 ms is 50 minutes, the reuse window for both token kinds.
		 */
		private static final long TIMEOUT_MILISECS = 3000000;
		/**
		 * Static state is shared by every OmneoAPI instance, and a single lastFetch times both the
		 * v1 token and the v2 header.
		 */
		private static String token = null;
		static Date lastFetch = null;
		static Map<String,String> authHeader = new HashMap<String,String>();
		private static String getToken() {
			Date now = new Date();
			if (token != null && lastFetch != null && ((lastFetch.getTime() + TIMEOUT_MILISECS) >= now.getTime())) {
				return token;
			}
			return null;
		}
		private static Map<String, String> getAuthHeader(){
			Date now = new Date();
			// An empty map counts as no token; the same map object is returned, so a later clear
			// and put in setToken is seen by every instance holding it.
			if (authHeader.size() != 0 && lastFetch != null && ((lastFetch.getTime() + TIMEOUT_MILISECS) >= now.getTime())) {
				return authHeader;
			}
			return null;
		}
		
		/**
		 * The one-argument form stores a v1 token.
		 */
		private static void setToken(String newToken) {
			setToken(newToken,OmneoLoyaltySetup.ApiAuthV1);
		}
		
		private static void setToken(String newToken,String version){
			// v2 replaces the header's contents while v1 replaces the token string; either way
			// lastFetch is reset to now.
			if(version.equals(OmneoLoyaltySetup.ApiAuthV2)){
				authHeader.clear();
				authHeader.put("authorization",newToken);
			}else{
				token = newToken;
			}
			lastFetch = new Date();
		}		
	}
}
