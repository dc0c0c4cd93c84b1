/*
 * Calls a REST loyalty service to check a balance, redeem points and reverse a redemption, using
 * connection settings read once when the object is built. Each request method rebuilds the shared
 * header map, and for balance and redeem the query map, then sends through RestRequest and parses
 * the JSON reply with Gson. Each one returns true or false. On failure it writes a message to
 * lastError, and a successful redeem stores the redemption id. Both fields keep their value until
 * a later call overwrites them, so callers read them right after the call they care about.
 */
package jpos.capillary;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jpos.RestRequest;
import jpos.SP;
import jpos.Settings;

public class CapillaryAPI {
    // /{apiVersion}/{action}
    private String baseURL;

    public String getBaseURL() {
        return baseURL;
    }

    private String username;

    public String getUsername() {
        return username;
    }

    private String password;
    /**
     * Version 1 is used for customer/get and points/redeem, and version 2 only for points/reverse.
     */
    private String apiAuthVersion1;
    private String apiAuthVersion2;
    /**
     * Set only by a successful requestRedeem, and returned by getRedemptionId.
     */
    private String capillaryRedemptionId;
    /**
     * Written only on failure paths, so after a success it still holds the last failure's text.
     */
    private String lastError;

    /**
     * Both maps are replaced on each request by setAuthHeader and setParams and then read by the
     * same request call.
     */
    private Map<String, String> authHeader;
    private Map<String, String> params;


    /**
     * Chooses which query parameters setParams adds and which body getRequest builds.
     */
    private enum RequestType
    {
        REQUEST_BALANCE,
        REQUEST_REDEEM
    }

    /**
     * Settings come from CapillaryLoyaltySetup only here, so later setup changes are not seen by
     * this object.
     */
    protected CapillaryAPI() {
        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();

        baseURL = RestRequest.formatBaseURL(setup.getLoyaltyApiUrl());
        username = setup.getUsername();
        password = setup.getPassword();
        apiAuthVersion1 = setup.getApiAuthVersion1();
        apiAuthVersion2 = setup.getApiAuthVersion2();
    }

    /**
     * Returns true only when the GET succeeds and its body parses. The parsed reply is used only
     * to build an error message and is not kept.
     */
    protected boolean requestBalance(String externalId) {

        // authorization - basic authentication values base64 encoded valued with prefix of Basic string
        //    username, password
        // params - external id (phone or attr) and MLP set to true
        // mobile, mlp

        this.setAuthHeader();
        this.setParams(RequestType.REQUEST_BALANCE, externalId);


        RestRequest restRequest = new RestRequest();

        RestRequest.Response result = null;
        try {
            // For example, with baseURL "B" and apiAuthVersion1 "v1.1" the URL is
            // "B/v1.1/customer/get", with mobile and mlp=true as query parameters.
            result = restRequest.get(this.baseURL + "/" + this.apiAuthVersion1 + "/customer/get", this.params, this.authHeader);
        }
        catch (IOException e){
            lastError = SP.getRS("capillary_failed_GetBalance");
            return false;
        }

        CapillaryResult resultJson = null;
        Gson gson = new Gson();
        try {
            resultJson = gson.fromJson(result.Content, CapillaryResult.class);
        }
        catch (JsonSyntaxException e){
            lastError = SP.getRS("capillary_failed_GetBalance");
            return false;
        }

        // The body is parsed before this check so that a failed reply's status message can be
        // added to lastError.
        if(!result.isSuccess())
        {
            lastError = SP.getRS("capillary_failed_authentication") + ": " + resultJson.response.status.message;
            return false;
        }

        return true;
    }

    /**
     * Posts a JSON redeem body that names the card as the customer's external_id and gives the
     * points to redeem. A success needs both the HTTP result and the inner response status to
     * report success.
     */
    protected boolean requestRedeem(String cardNumber, long staffId, double points) {

        // params - format = json

        this.setAuthHeader();
        this.setParams(RequestType.REQUEST_REDEEM, cardNumber);

        RestRequest restRequest = new RestRequest();

        CapillaryRequest request = getRequest(RequestType.REQUEST_REDEEM, cardNumber, points);

        RestRequest.Response result = null;
        try {
            restRequest.setPostJson(request);

            // When payload logging is on, the request is logged before it is sent and the parsed
            // reply after it arrives.
            if (Settings.isLogCapillaryPayloads())
                CapillaryUtils.LogCapillaryPayload(true, request);

            result = restRequest.post(this.baseURL + "/" + this.apiAuthVersion1 + "/points/redeem", this.params, this.authHeader);
        } catch(IOException e) {
            lastError = SP.getRS("capillary_failed_PostRedemption");
            return false;
        }

        CapillaryResult resultJson = null;
        Gson gson = new Gson();

        try {
            resultJson = gson.fromJson(result.Content, CapillaryResult.class);
        } catch (JsonSyntaxException e) {
            lastError = SP.getRS("capillary_failed_ParseRedemption");
            return false;
        }

        if(Settings.isLogCapillaryPayloads())
            CapillaryUtils.LogCapillaryPayload(false, resultJson);

        // Both checks are needed because the HTTP call can succeed while the service's inner
        // status reports a failed redemption.
        if(!result.isSuccess() || !resultJson.response.status.success)
        {
            lastError =  resultJson.response.status.message;
            return false;
        }

        // This id is what requestReverse later needs to undo this redemption.
        capillaryRedemptionId = resultJson.response.responses.points.redemption_id;

        // At this point the value is always true, because the false case already returned above.
        return resultJson.response.status.success;

        /*
        https://api.capillarytech.com/ws/v1.1/points/redeem
{
  "status": {
    "success": true,
    "code": 200,
    "message": "Request Processed",
    "request_id": "1576234876741"
  },
  "response": {
    "status": {
      "success": true,
      "code": 200,
      "message": "email sent  successfully to recipient 1, Points redeemed successfully "
    },
    "responses": {
      "points": {
        "email": {
          "status": {
            "success": true,
            "code": 200,
            "message": "email sent  successfully to recipient 1"
          },
          "email_id": "4_RECIPIENTEMAIL@example.com"
        },
        "redemption_id": "132001154320428437",
        "status": {
          "success": true,
          "code": 200,
          "message": "Points redeemed successfully"
        },
        "customer": {
          "customer_new": false,
          "customer_mapped": 1,
          "customer_id": "1450",
          "id": "1450",
          "external_id": "2",
          "message": "customer summary found",
          "status": {
            "success": true,
            "code": 200,
            "message": "Customer updated successfully"
          }
        }
      }
    }
  }
}
         */
    }

    /**
     * Requests to reverse an existing redemption from capillary
     *
     * @param cardNumber loyalty card number associated with this redemption
     * @param transactionId capillary redemption id
     * @return true if the reversal succeeded
     */
    protected boolean requestReverse(String cardNumber, String transactionId) {

        // Reverses a redemption by its id and the same card value used as external_id when
        // redeeming. No query map is built for this call.
        this.setAuthHeader();

        RestRequest restRequest = new RestRequest();

        CapillaryReverseRedeemRequest request = new CapillaryReverseRedeemRequest();
        request.redemptionId = transactionId;
        request.identifier.type = "externalId";
        request.identifier.value = cardNumber;

        RestRequest.Response result = null;
        try {
            restRequest.setPostJson(request);

            if (Settings.isLogCapillaryPayloads())
                CapillaryUtils.LogCapillaryPayload(true, request);

            // Unlike the other calls, this one uses apiAuthVersion2 and passes null query
            // parameters.
            result = restRequest.post(this.baseURL + "/" + this.apiAuthVersion2 + "/points/reverse", null, this.authHeader);
        } catch(IOException e) {
            lastError = SP.getRS("capillary_failed_ReverseRedemption");
            return false;
        }

        CapillaryReverseRedeemResult resultJson = null;
        Gson gson = new Gson();
        try {
            resultJson = gson.fromJson(result.Content, CapillaryReverseRedeemResult.class);
        } catch (JsonSyntaxException e) {
            lastError = SP.getRS("capillary_failed_ReverseRedemption");
            return false;
        }

        if (Settings.isLogCapillaryPayloads())
            CapillaryUtils.LogCapillaryPayload(false, resultJson);

        // An error list in the body decides failure even if the HTTP call succeeded. Each entry is
        // appended as newline + code + space + message, so two errors give "\nC1 M1\nC2 M2".
        if(resultJson.errors != null && resultJson.errors.size() > 0)
        {
            lastError = "";
            for(int i = 0; i < resultJson.errors.size(); i++)
                lastError += "\n" + resultJson.errors.get(i).code + " " + resultJson.errors.get(i).message;

            return false;
        }

        // With no errors reported, the HTTP outcome alone decides the result.
        return result.isSuccess();
    }

    /**
     * Sends Basic authentication built from the stored username and password, and asks for a JSON
     * reply.
     */
    private void setAuthHeader() {
        this.authHeader = new HashMap<String, String>();

        this.authHeader.put("authorization", "Basic " + CapillaryUtils.getEncodeBasicAuth(this.username, this.password, true));
        this.authHeader.put("Accept", "application/json");
    }

    /**
     * For a balance request it adds mobile=externalId and mlp=true. For a redeem request it adds
     * only format=json.
     */
    private void setParams(RequestType requestType, String externalId) {
        this.params = new HashMap<String, String>();

        switch(requestType)
        {
            case REQUEST_BALANCE:
                this.params.put("mobile", externalId);
                this.params.put("mlp", "true");
                break;

            case REQUEST_REDEEM:
                this.params.put("format", "json");
        }
    }

    /**
     * Only REQUEST_REDEEM builds a real body. Any other type returns an empty CapillaryRequest.
     */
    private CapillaryRequest getRequest(RequestType requestType, String externalId, double points)
    {
        CapillaryRequest capillaryRequest = new CapillaryRequest();

        switch(requestType)
        {
            case REQUEST_REDEEM:
                CapillaryRedeemRequest redeemRequest = new CapillaryRedeemRequest();
                // The nested types are inner classes, so each is created through an instance of
                // its outer class.
                redeemRequest.root = redeemRequest.new CapillaryRedeemRoot();
                CapillaryRedeemRequest.Redeem redeem = redeemRequest.new Redeem();
                CapillaryRequest.CapillaryRequestCustomer redeemCust = capillaryRequest.new CapillaryRequestCustomer();
                redeemCust.external_id = externalId;

                redeem.customer = redeemCust;
                redeem.points_redeemed = points;

                redeemRequest.root.redeem.add(redeem);
                capillaryRequest = redeemRequest;
                break;
        }

        return capillaryRequest;
    }

    /**
     * Holds the message from the most recent failed request, or null if none has failed yet.
     */
    protected String getLastError()
    {
        return lastError;
    }

    protected String getRedemptionId()
    {
        return capillaryRedemptionId;
    }
}
