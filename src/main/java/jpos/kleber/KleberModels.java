/*
 * Holds the shapes of the JSON replies of the address, email and phone checking service and
 * converts the country-specific address results into three common shapes used elsewhere.
 * KleberResponse wraps a DtResponse whose Result list is typed by the caller. Its copy constructor
 * carries the id, count and message across, so country results can be converted one by one through
 * toAddressSearchResult, toAddressRetrieveResult or toAddressVerifyResult. Each country class only
 * says which of its fields become the city, state and country, and shared helpers copy the rest.
 * ErrorResponse describes a failed call, and Log collects the text of one call for logging.
 */
package jpos.kleber;

import java.util.ArrayList;
import java.util.List;

import jpos.StringUtils;

/**
 * Gson models of the Kleber (DataTools) web service. Field names are the names in the service's JSON
 * (the same names as the request parameters in KleberApi); lower case fields are filled in here.
 */
public class KleberModels {

    /**
     * The whole JSON reply: {"DtResponse": {...}}. FeatureEnabled is false when the check is turned off in
     * the settings and no request was made.
     */
    public static class KleberResponse<T> {
        /**
         * Created non-null, so a response never filled from a reply, such as one with
         * FeatureEnabled false, still has an empty result list, id and message.
         */
        public DtResponse<T> DtResponse = new DtResponse<>();
        /**
         * Defaults to true, so a reply that omits the field leaves it true.
         */
        public boolean FeatureEnabled = true;

        public KleberResponse() {
        }

        /**
         * A response with the same counts and messages as another one, and no results yet
         * (used to convert country specific results to the common ones).
         */
        public KleberResponse(KleberResponse<?> other) {
            // Result is not copied, so the new response starts with an empty list while
            // ResultCount keeps the other response's count.
            FeatureEnabled = other.FeatureEnabled;
            DtResponse.RequestId = other.DtResponse.RequestId;
            DtResponse.ResultCount = other.DtResponse.ResultCount;
            DtResponse.ErrorMessage = other.DtResponse.ErrorMessage;
        }
    }

    /**
     * These defaults apply when the reply omits a field: empty id and message, a zero count and an
     * empty list.
     */
    public static class DtResponse<T> {
        public String RequestId = "";
        public int ResultCount;
        public String ErrorMessage = "";
        public List<T> Result = new ArrayList<>();

        // ---- email and phone verification

        public static class EmailResult {
            public enum EmailStatusCode {
                Valid, Invalid, AcceptAll, Unknown
            }

            public String EmailAddress;
            public EmailStatusCode StatusCode;
            public String StatusDescription;
        }

        public static class PhoneResult {
            public enum PhoneStatusCode {
                Connected, Disconnected, Indeterminate, InternalSystemError
            }

            public String PhoneNumber;
            public PhoneStatusCode StatusCode;
            public String StatusDescription;
        }

        // ---- addresses as the rest of the program uses them

        public static class Address {
            /**
             * In the conversions, the City slot also takes suburbs and post towns, and the State
             * slot takes towns, counties or provinces, depending on the country.
             */
            public String AddressLine1;
            public String AddressLine2;
            public String City;
            public String State;
            public String Postcode;
            public String Country;
        }

        public static class AddressSearchResult {
            public String RecordId;
            public String AddressLine;
            public String Locality;
            public String State;
            public String Postcode;
        }

        /**
         * Carries the RecordId copied from the country-specific result it was converted from.
         */
        public static class AddressRetrieveResult extends Address {
            public String RecordId;
        }

        public static class AddressVerifyResult extends Address {
            public enum AddressMatchType {
                Correct, PhantomPrimaryPoint, Ambiguous, NoMatch
            }

            /**
             * Copied unchanged from the country-specific verify result.
             */
            public AddressMatchType MatchType;
            // true when the verified address differs from the one sent
            public boolean addressChanged;
        }

        // ---- predictive search: Australian and New Zealand results name the locality fields their own way

        public abstract static class AuNzSearchResult {
            public String RecordId;
            public String AddressLine;

            public abstract AddressSearchResult toAddressSearchResult();

            /**
             * Copies the record id and address line unchanged and takes the three locality values
             * from the subclass; unlike fill, null values are kept as they are.
             */
            protected AddressSearchResult toAddressSearchResult(String locality, String state, String postcode) {
                AddressSearchResult result = new AddressSearchResult();
                result.RecordId = RecordId;
                result.AddressLine = AddressLine;
                result.Locality = locality;
                result.State = state;
                result.Postcode = postcode;
                return result;
            }
        }

        public static class AuPafSearchResult extends AuNzSearchResult {
            public String Locality;
            public String State;
            public String Postcode;

            @Override
            public AddressSearchResult toAddressSearchResult() {
                // Australian fields map one to one onto the common result.
                return toAddressSearchResult(Locality, State, Postcode);
            }
        }

        public static class NzAdSearchResult extends AuNzSearchResult {
            public String Suburb;
            public String TownCityMailtown;
            public String Postcode;

            @Override
            public AddressSearchResult toAddressSearchResult() {
                // New Zealand results put the suburb in Locality and the town or city in State:
                // Suburb Ponsonby and TownCityMailtown Auckland give Locality Ponsonby and State
                // Auckland.
                return toAddressSearchResult(Suburb, TownCityMailtown, Postcode);
            }
        }

        // ---- retrieving a search result by its record id

        public abstract static class AddressResult {
            public String RecordId;
            public String AddressLine1;
            public String AddressLine2;
            public String Postcode;

            public abstract AddressRetrieveResult toAddressRetrieveResult();

            /**
             * Copies the record id, then sets every address field through fill, taking the city,
             * state and country from the subclass.
             */
            protected AddressRetrieveResult toAddressRetrieveResult(String city, String state, String country) {
                AddressRetrieveResult result = new AddressRetrieveResult();
                result.RecordId = RecordId;
                fill(result, AddressLine1, AddressLine2, city, state, Postcode, country);
                return result;
            }
        }

        public static class AuPafRetrieveResult extends AddressResult {
            public String DPID;
            public String Locality;
            public String State;

            @Override
            public AddressRetrieveResult toAddressRetrieveResult() {
                // The country is fixed for each class from a KleberUtils constant instead of being
                // read from the reply.
                return toAddressRetrieveResult(Locality, State, KleberUtils.AUSTRALIA);
            }
        }

        public static class NzAdRetrieveResult extends AddressResult {
            public String Suburb;
            public String TownCityMailtown;

            @Override
            public AddressRetrieveResult toAddressRetrieveResult() {
                // The suburb becomes the city and the town or city becomes the state.
                return toAddressRetrieveResult(Suburb, TownCityMailtown, KleberUtils.NEWZEALAND);
            }
        }

        public static class CaPafRetrieveResult extends AddressResult {
            public String Locality;
            public String Province;

            @Override
            public AddressRetrieveResult toAddressRetrieveResult() {
                // The province fills the State slot.
                return toAddressRetrieveResult(Locality, Province, KleberUtils.CANADA);
            }
        }

        public static class UkPafRetrieveResult extends AddressResult {
            public String PostTown;
            public String County;

            @Override
            public AddressRetrieveResult toAddressRetrieveResult() {
                // The post town fills the City slot and the county fills the State slot.
                return toAddressRetrieveResult(PostTown, County, KleberUtils.UNITEDKINGDOM);
            }
        }

        public static class IntPcaRetrieveResult extends AddressResult {
            public String Locality;
            public String StateProvince;
            public String CountryCode;

            @Override
            public AddressRetrieveResult toAddressRetrieveResult() {
                // The international result takes its country from the reply's CountryCode, so a
                // missing code gives an empty country after fill.
                return toAddressRetrieveResult(Locality, StateProvince, CountryCode);
            }
        }

        // ---- verifying (repairing) an entered address

        public abstract static class VerifyResult {
            public AddressVerifyResult.AddressMatchType MatchType;
            /**
             * Copied by toAddressVerifyResult into the common result's addressChanged.
             */
            public boolean AddressChanged;
            public String AddressLine1;
            public String AddressLine2;
            public String Postcode;

            public abstract AddressVerifyResult toAddressVerifyResult();

            /**
             * Copies the match type and the changed flag, then sets every address field through
             * fill so none is null.
             */
            protected AddressVerifyResult toAddressVerifyResult(String city, String state, String country) {
                AddressVerifyResult result = new AddressVerifyResult();
                result.MatchType = MatchType;
                result.addressChanged = AddressChanged;
                fill(result, AddressLine1, AddressLine2, city, state, Postcode, country);
                return result;
            }
        }

        public static class AuPafRepairResult extends VerifyResult {
            public String DPID;
            public String Locality;
            public String State;

            @Override
            public AddressVerifyResult toAddressVerifyResult() {
                // The Australian repair result keeps its locality and state as the city and state.
                return toAddressVerifyResult(Locality, State, KleberUtils.AUSTRALIA);
            }
        }

        public static class NzPafVerifyResult extends VerifyResult {
            public String DPID;
            public String Suburb;
            public String TownCityMailtown;

            @Override
            public AddressVerifyResult toAddressVerifyResult() {
                // As in the search result, the suburb becomes the city and the town or city
                // becomes the state.
                return toAddressVerifyResult(Suburb, TownCityMailtown, KleberUtils.NEWZEALAND);
            }
        }

        public static class IntGdcVerifyResult extends VerifyResult {
            public String Locality;
            public String StateProvince;
            public String CountryCode;

            @Override
            public AddressVerifyResult toAddressVerifyResult() {
                // The country comes from the reply's CountryCode, which becomes empty text when it
                // is absent.
                return toAddressVerifyResult(Locality, StateProvince, CountryCode);
            }
        }

        // callers trim and compare the address fields, so none is left null
        private static void fill(Address address, String line1, String line2, String city, String state, String postcode, String country) {
            address.AddressLine1 = StringUtils.nullToEmpty(line1);
            address.AddressLine2 = StringUtils.nullToEmpty(line2);
            address.City = StringUtils.nullToEmpty(city);
            address.State = StringUtils.nullToEmpty(state);
            address.Postcode = StringUtils.nullToEmpty(postcode);
            address.Country = StringUtils.nullToEmpty(country);
        }
    }

    /**
     * The JSON body of a failed request (or one made from the HTTP status when the body is empty).
     */
    public static class ErrorResponse {
        public String errorCode;
        public String errorId;
        public String message;
        public int httpStatusCode;

        public ErrorResponse(String errorCode, String errorId, String message, int httpStatusCode) {
            this.errorCode = errorCode;
            this.errorId = errorId;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
        }
    }

    /**
     * The text of one request to the service, written to the kleber log by KleberApi through RollingLog.
     */
    public static class Log {
        private String method;
        /**
         * Request and response start as empty text so toString prints nothing, rather than null,
         * when they were never set.
         */
        private String request = "";
        private String response = "";
        private int statusCode;
        private Exception exception;

        public Log(String method) {
            this.method = method;
        }

        public void setRequest(String request) {
            this.request = request;
        }

        /**
         * The status code and the body are always recorded together.
         */
        public void setResponse(String response, int statusCode) {
            this.response = response;
            this.statusCode = statusCode;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Method: ").append(method);
            sb.append("\nRequest: ").append(request);
            // An exception replaces the response line: a failed call prints the Method, Request
            // and Exception lines, a completed one prints Method, Request and e.g. Response 200:
            // followed by the body.
            if (exception != null) {
                sb.append("\nException: ").append(exception);
            } else {
                sb.append("\nResponse ").append(statusCode).append(": ").append(response);
            }
            return sb.toString();
        }
    }
}
