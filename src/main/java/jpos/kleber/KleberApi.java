/*
 * Wraps a remote address, email and phone verification web service reached through one
 * query-string endpoint. Each public method starts from the shared parameters of
 * getBaseParameters, adds its own fields and calls apiGet. apiGet performs the HTTP GET, writes a
 * log entry with the access key masked, and turns the JSON body into a KleberResponse of the
 * requested result class. AU and NZ search, every retrieve and every verify first deserialize into
 * a per-source result class, which the Convert helpers map into a common shape. Failures surface
 * as KleberApiException, carrying either the IO cause or a parsed error body.
 */
package jpos.kleber;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jpos.RestRequest;
import jpos.RestRequest.Response;
import jpos.kleber.KleberModels.DtResponse;
import jpos.kleber.KleberModels.ErrorResponse;
import jpos.kleber.KleberModels.KleberResponse;
import jpos.kleber.KleberModels.Log;
import jpos.logging.RollingLog;
import jpos.logging.RollingLog.LogType;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.config.RequestConfig.Builder;

public class KleberApi {

    // supported parameters
    public static final String METHOD_PARAM = "Method";
    /**
     * Carries the access key; apiGet replaces its value with asterisks in the copy of the
     * parameters it logs.
     */
    public static final String REQUEST_KEY_PARAM = "RequestKey";
    public static final String REQUEST_ID_PARAM = "RequestId";
    public static final String DEPARTMENT_CODE_PARAM = "DepartmentCode";
    public static final String OUTPUT_FORMAT_PARAM = "OutputFormat";

    // request parameters
    public static final String EMAIL_ADDRESS_PARAM = "EmailAddress";
    public static final String PHONE_NUMBER_PARAM = "PhoneNumber";
    public static final String PHONE_NUMBER_TIMEOUT_PARAM = "TimeOut";
    public static final String ADDRESS_LINE_PARAM = "AddressLine";
    public static final String ADDRESS_LINE_1_PARAM = "AddressLine1";
    public static final String ADDRESS_LINE_2_PARAM = "AddressLine2";
    /**
     * The locality field name depends on country in verifyAddress: NZ sends Suburb, while AU and
     * the default branch send Locality.
     */
    public static final String LOCALITY_PARAM_NZ = "Suburb";
    public static final String LOCALITY_PARAM_AU_AND_INT = "Locality";
    public static final String POSTCODE_PARAM = "Postcode";
    /**
     * verifyAddress picks the state field name by country: StateProvince in the default branch,
     * State for AU, TownCityMailtown for NZ.
     */
    public static final String STATE_PARAM_INT = "StateProvince";
    public static final String STATE_PARAM_AU = "State";
    public static final String STATE_PARAM_NZ = "TownCityMailtown";
    public static final String RESULT_LIMIT_PARAM = "ResultLimit";
    /**
     * Sent only by the default verifyAddress branch, holding the caller's country code.
     */
    public static final String COUNTRY_CODE_PARAM = "DisplayOnlyCountryCode";
    /**
     * Sent only by the default searchAddress branch, holding the caller's country code.
     */
    public static final String SEARCH_COUNTRY_CODE = "SearchCountryCode";

    // retrieve parameters
    public static final String RECORD_ID_PARAM = "RecordId";
    public static final String LANGUAGE_PARAM = "LanguagePreference";

    // common parameters
    public static final String DEPARTMENT_CODE = "POS";
    public static final String JSON_FORMAT = "json";
    /**
     * Both go on the query string as text: 5 as the phone TimeOut value, 7 as the ResultLimit of
     * every search branch.
     */
    public static final String PHONE_NUMBER_TIMEOUT = "5";
    public static final String RESULT_LIMIT = "7";

    // endpoints
    public static final String ENDPOINT = "/KleberWebService/DtKleberService.svc/ProcessQueryStringRequest";

    // supported methods
    public static final String EMAIL_VERIFICATION_METHOD = "DataTools.Verify.Email.BriteVerify.VerifyEmail";
    public static final String PHONE_VERIFICATION_METHOD = "DataTools.Verify.PhoneNumber.Equifax.VerifyPhoneNumberIsConnected";
    /**
     * searchAddress picks one of these by exact country code, with the IntPca search as the
     * fallback for any other code.
     */
    public static final String AU_PAF_SEARCH = "DataTools.Capture.Address.Predictive.AuPaf.SearchAddress";
    public static final String NZ_AD_SEARCH = "DataTools.Capture.Address.Predictive.Nzad.SearchAddress";
    public static final String UK_PAF_SEARCH = "DataTools.Capture.Address.Predictive.UkPaf.SearchAddress";
    public static final String CA_PAF_SEARCH = "DataTools.Capture.Address.Predictive.CaPaf.SearchAddress";
    public static final String INT_PCA_SEARCH = "DataTools.Capture.Address.Predictive.IntPca.SearchAddress";

    /**
     * retrieveAddress picks one of these from the record id's prefix, e.g. an id starting with
     * "Nzad" selects NZ_AD_RETRIEVE.
     */
    public static final String AU_PAF_RETRIEVE = "DataTools.Capture.Address.Predictive.AuPaf.RetrieveAddress";
    public static final String NZ_AD_RETRIEVE = "DataTools.Capture.Address.Predictive.Nzad.RetrieveAddress";
    public static final String CA_PAF_RETRIEVE = "DataTools.Capture.Address.Predictive.CaPaf.RetrieveAddress";
    public static final String UK_PAF_RETRIEVE = "DataTools.Capture.Address.Predictive.UkPaf.RetrieveAddress";
    public static final String INT_PCA_RETRIEVE = "DataTools.Capture.Address.Predictive.IntPca.RetrieveAddress";

    /**
     * AU uses a repair operation; NZ and every other country use a verify operation.
     */
    public static final String AU_PAF_REPAIR = "DataTools.Repair.Address.AuPaf.RepairAddress";
    public static final String NZ_PAF_VERIFY = "DataTools.Verify.Address.NzPaf.VerifyAddress";
    public static final String INT_GDC_VERIFY = "DataTools.Verify.Address.IntGdc.VerifyAddress";

    /**
     * Milliseconds, as it is passed to RequestConfig's socket timeout: 10000 allows 10 seconds of
     * read inactivity.
     */
    public static final int TIMEOUT = 10000;

    // content and response types
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CHARSET_UTF8 = "utf-8";


    // initialise api
    private String apiUrl;

    public KleberApi(String apiUrl) {
        // Every request URL is built from this value, which apiGet combines with the parameter
        // map.
        this.apiUrl = RestRequest.formatBaseURL(apiUrl) + ENDPOINT;

    }

    public KleberResponse<DtResponse.EmailResult> validateEmail(String email, String requestKey) throws KleberApiException {
        // Every public method passes an empty request id.
        Map<String, String> params = getBaseParameters(requestKey, "", EMAIL_VERIFICATION_METHOD);
        params.put(EMAIL_ADDRESS_PARAM, email);

        return apiGet(DtResponse.EmailResult.class, params);
    }

    /**
     * Sends a fixed TimeOut of 5 alongside the number.
     */
    public KleberResponse<DtResponse.PhoneResult> validatePhone(String phone, String requestKey) throws KleberApiException {
        Map<String, String> params = getBaseParameters(requestKey, "", PHONE_VERIFICATION_METHOD);

        params.put(PHONE_NUMBER_TIMEOUT_PARAM, PHONE_NUMBER_TIMEOUT);
        params.put(PHONE_NUMBER_PARAM, phone);

        return apiGet(DtResponse.PhoneResult.class, params);
    }

    /**
     * Country codes match case-sensitively, so "au" goes to the default branch with
     * SearchCountryCode "au"; a null code throws NullPointerException from the string switch.
     */
    public KleberResponse<DtResponse.AddressSearchResult> searchAddress(String addressLine, String countryCode, String requestKey) throws KleberApiException {
        switch (countryCode) {
            case "AU": {
                Map<String, String> params = getBaseParameters(requestKey, "", AU_PAF_SEARCH);
                params.put(ADDRESS_LINE_PARAM, addressLine);
                params.put(RESULT_LIMIT_PARAM, RESULT_LIMIT);

                // AU and NZ results arrive in per-source classes and are converted; CA and GB
                // deserialize straight into AddressSearchResult.
                return ConvertToAddressSearchResult(apiGet(DtResponse.AuPafSearchResult.class, params));
            }

            case "NZ": {
                Map<String, String> params = getBaseParameters(requestKey, "", NZ_AD_SEARCH);
                params.put(ADDRESS_LINE_PARAM, addressLine);
                params.put(RESULT_LIMIT_PARAM, RESULT_LIMIT);

                return ConvertToAddressSearchResult(apiGet(DtResponse.NzAdSearchResult.class, params));
            }

            case "CA": {
                Map<String, String> params = getBaseParameters(requestKey, "", CA_PAF_SEARCH);
                params.put(ADDRESS_LINE_PARAM, addressLine);
                params.put(RESULT_LIMIT_PARAM, RESULT_LIMIT);

                return apiGet(DtResponse.AddressSearchResult.class, params);
            }

            case "GB": {
                Map<String, String> params = getBaseParameters(requestKey, "", UK_PAF_SEARCH);
                params.put(ADDRESS_LINE_PARAM, addressLine);
                params.put(RESULT_LIMIT_PARAM, RESULT_LIMIT);

                return apiGet(DtResponse.AddressSearchResult.class, params);
            }

            default: {
                Map<String, String> params = getBaseParameters(requestKey, "", INT_PCA_SEARCH);
                params.put(ADDRESS_LINE_PARAM, addressLine);
                params.put(RESULT_LIMIT_PARAM, RESULT_LIMIT);
                params.put(SEARCH_COUNTRY_CODE, countryCode);

                return apiGet(DtResponse.AddressSearchResult.class, params);
            }
        }
    }

    /**
     * Prefix checks are case-sensitive and tried in order; a null recordId throws
     * NullPointerException.
     */
    public KleberResponse<DtResponse.AddressRetrieveResult> retrieveAddress(String recordId, String requestKey) throws KleberApiException {
        if (recordId.startsWith("AuPaf")) {
            Map<String, String> params = getBaseParameters(requestKey, "", AU_PAF_RETRIEVE);
            params.put(RECORD_ID_PARAM, recordId);

            return ConvertToAddressRetrieveResult(apiGet(DtResponse.AuPafRetrieveResult.class, params));
        } else if (recordId.startsWith("Nzad")) {
            Map<String, String> params = getBaseParameters(requestKey, "", NZ_AD_RETRIEVE);
            params.put(RECORD_ID_PARAM, recordId);

            return ConvertToAddressRetrieveResult(apiGet(DtResponse.NzAdRetrieveResult.class, params));
        } else if (recordId.startsWith("CaPaf")) {
            Map<String, String> params = getBaseParameters(requestKey, "", CA_PAF_RETRIEVE);
            params.put(RECORD_ID_PARAM, recordId);

            return ConvertToAddressRetrieveResult(apiGet(DtResponse.CaPafRetrieveResult.class, params));
        } else if (recordId.startsWith("UkPaf")) {
            Map<String, String> params = getBaseParameters(requestKey, "", UK_PAF_RETRIEVE);
            params.put(RECORD_ID_PARAM, recordId);

            return ConvertToAddressRetrieveResult(apiGet(DtResponse.UkPafRetrieveResult.class, params));
        } else if (recordId.startsWith("IntPca")) {
            Map<String, String> params = getBaseParameters(requestKey, "", INT_PCA_RETRIEVE);
            params.put(RECORD_ID_PARAM, recordId);

            return ConvertToAddressRetrieveResult(apiGet(DtResponse.IntPcaRetrieveResult.class, params));
        }

        // An id with no known prefix yields null rather than an exception, so callers must check
        // for null.
        return null;
    }

    /**
     * Copies the address fields into country-specific parameter names; as in searchAddress, a null
     * countryCode throws from the switch.
     */
    public KleberResponse<DtResponse.AddressVerifyResult> verifyAddress(DtResponse.Address req, String countryCode, String requestKey) throws KleberApiException {
        switch (countryCode) {
            case "AU": {
                Map<String, String> params = getBaseParameters(requestKey, "", AU_PAF_REPAIR);
                params.put(ADDRESS_LINE_1_PARAM, req.AddressLine1);
                params.put(ADDRESS_LINE_2_PARAM, req.AddressLine2);
                params.put(LOCALITY_PARAM_AU_AND_INT, req.City);
                params.put(POSTCODE_PARAM, req.Postcode);
                params.put(STATE_PARAM_AU, req.State);

                return ConvertToAddressVerifyResult(apiGet(DtResponse.AuPafRepairResult.class, params));
            }

            case "NZ": {
                Map<String, String> params = getBaseParameters(requestKey, "", NZ_PAF_VERIFY);
                params.put(ADDRESS_LINE_1_PARAM, req.AddressLine1);
                params.put(ADDRESS_LINE_2_PARAM, req.AddressLine2);
                params.put(LOCALITY_PARAM_NZ, req.City);
                params.put(POSTCODE_PARAM, req.Postcode);
                params.put(STATE_PARAM_NZ, req.State);

                return ConvertToAddressVerifyResult(apiGet(DtResponse.NzPafVerifyResult.class, params));
            }

            default: {
                Map<String, String> params = getBaseParameters(requestKey, "", INT_GDC_VERIFY);
                params.put(ADDRESS_LINE_1_PARAM, req.AddressLine1);
                params.put(ADDRESS_LINE_2_PARAM, req.AddressLine2);
                params.put(LOCALITY_PARAM_AU_AND_INT, req.City);
                params.put(POSTCODE_PARAM, req.Postcode);
                params.put(STATE_PARAM_INT, req.State);
                params.put(COUNTRY_CODE_PARAM, countryCode);

                return ConvertToAddressVerifyResult(apiGet(DtResponse.IntGdcVerifyResult.class, params));
            }
        }
    }

    /**
     * The new response is built from searchResult, then each item's toAddressSearchResult output
     * is appended; searchResult.DtResponse.Result must be non-null or forEach throws, and an empty
     * list gives an empty result.
     */
    private <T extends DtResponse.AuNzSearchResult> KleberResponse<DtResponse.AddressSearchResult> ConvertToAddressSearchResult(KleberResponse<T> searchResult) {
        KleberResponse<DtResponse.AddressSearchResult> response = new KleberResponse<>(searchResult);
        searchResult.DtResponse.Result.forEach(x -> response.DtResponse.Result.add(x.toAddressSearchResult()));

        return response;
    }

    /**
     * Same pattern as the search conversion, using each item's toAddressRetrieveResult.
     */
    private <T extends DtResponse.AddressResult> KleberResponse<DtResponse.AddressRetrieveResult> ConvertToAddressRetrieveResult(KleberResponse<T> retrieveResult) {
        KleberResponse<DtResponse.AddressRetrieveResult> response = new KleberResponse<>(retrieveResult);
        retrieveResult.DtResponse.Result.forEach(x -> response.DtResponse.Result.add(x.toAddressRetrieveResult()));

        return response;
    }

    /**
     * Same pattern again, using each item's toAddressVerifyResult.
     */
    private <T extends DtResponse.VerifyResult> KleberResponse<DtResponse.AddressVerifyResult> ConvertToAddressVerifyResult(KleberResponse<T> retrieveResult) {
        KleberResponse<DtResponse.AddressVerifyResult> response = new KleberResponse<>(retrieveResult);
        retrieveResult.DtResponse.Result.forEach(x -> response.DtResponse.Result.add(x.toAddressVerifyResult()));

        return response;
    }

    /**
     * Get Request Pararmeters
     * <p>
     * Generates a params map used for the HTTP GET request.
     *
     * @param requestKey The merchant access key
     * @return A set of key/value pairs to be appended to the GET request
     */
    private static Map<String, String> getBaseParameters(String requestKey, String requestId, String method) {
        // A fresh map per call lets each operation add its own fields; DepartmentCode "POS" and
        // OutputFormat "json" go on every request, and apiGet parses the body as JSON.
        Map<String, String> params = new HashMap<>();
        params.put(REQUEST_KEY_PARAM, requestKey);
        params.put(REQUEST_ID_PARAM, requestId);
        params.put(METHOD_PARAM, method);
        params.put(DEPARTMENT_CODE_PARAM, DEPARTMENT_CODE);
        params.put(OUTPUT_FORMAT_PARAM, JSON_FORMAT);

        return params;
    }

    private static Map<String, String> getBaseHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Asks for a JSON body in UTF-8, matching the OutputFormat parameter.
        headers.put("Accept", KleberApi.CONTENT_TYPE_JSON);
        headers.put("Accept-Charset", KleberApi.CHARSET_UTF8);

        return headers;
    }

    private <T> KleberResponse<T> apiGet(Class<T> parameterType, Map<String, String> params) throws KleberApiException {
        // A new RestRequest per call, so no client state is shared between requests.
        RestRequest rest = new RestRequest();
        Builder config = RequestConfig.custom().setSocketTimeout(TIMEOUT);
        rest.setConfig(config.build());

        Log log = new Log(params.get(METHOD_PARAM));
        // keep the access key out of the log
        Map<String, String> logParams = new HashMap<>(params);
        logParams.put(REQUEST_KEY_PARAM, "****");
        // The URL is rebuilt from the masked copy, leaving params itself untouched for the real
        // request.
        log.setRequest(RestRequest.generateURL(this.apiUrl, logParams));

        Response resp;
        try {
            // The real request uses the unmasked params.
            resp = rest.get(apiUrl, params, KleberApi.getBaseHeaders());
            log.setResponse(resp.Content, resp.StatusCode);
        } catch (IOException e) {
            // An IOException is recorded in the log entry before being wrapped, keeping the
            // original as the cause.
            log.setException(e);
            throw new KleberApiException(e.getMessage(), e);
        } finally {
            // Runs whether get returns or throws, so each attempt writes exactly one log line.
            RollingLog.log(LogType.KLEBER, Level.INFO, log.toString());
        }

        Gson gson = new Gson();
        if (resp.isSuccess()) {
            // The generic type is built at runtime because Class<T> alone cannot express
            // KleberResponse<T>; passing EmailResult.class yields KleberResponse<EmailResult>.
            return gson.fromJson(resp.Content, TypeToken.getParameterized(KleberResponse.class, parameterType).getType());
        } else {
            // error message
            ErrorResponse error;
            try {
                // An empty body becomes an ErrorResponse with blank fields and the HTTP status
                // code; otherwise the body is parsed as an error object.
                error = !resp.Content.isEmpty()
                        ? gson.fromJson(resp.Content, ErrorResponse.class)
                        : new ErrorResponse("", "", "", resp.StatusCode);
            } catch (JsonParseException e) {
                // A body that is not valid JSON falls back to the same blank error with the status
                // code.
                error = new ErrorResponse("", "", "", resp.StatusCode);
            }

            // throw error
            throw new KleberApiException(error.message, error);
        }
    }
}
