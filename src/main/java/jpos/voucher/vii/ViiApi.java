/*
 * Client for the voucher service's XML-over-HTTP API, built around one ViiConfig. Each public
 * operation first passes a ViiApiException to ExceptionInjector under its own process key, then
 * calls apiPost with a request object, the response class and a URL. apiPost serialises the
 * request with credentials, posts it with fixed timeouts and masked logging, checks the status and
 * body, and unmarshals the reply. Failures surface as ViiApiException carrying an undo flag.
 */
package jpos.voucher.vii;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jpos.ExceptionInjector;
import jpos.RegexOperation;
import jpos.RestRequest;
import jpos.StringUtils;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;

public class ViiApi
{
    /**
     * Allows 10,000 ms to connect and 30,000 ms to read, uses the standard cookie policy, and is
     * shared by every call.
     */
    public final static RequestConfig TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD
            = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).setCookieSpec(CookieSpecs.STANDARD).build();

    /**
     * Handed to RestRequest.setLogMasks with each request body; each entry replaces one XML
     * element's content with ***HIDDEN***.
     */
    public static final RegexOperation[] LOG_MASKS = new RegexOperation[] {
            RegexOperation.generateHideXmlElementOperation("viiUserName", "***HIDDEN***"),
            RegexOperation.generateHideXmlElementOperation("viiPassword", "***HIDDEN***"),
            RegexOperation.generateHideXmlElementOperation("PIN", "***HIDDEN***"),
    };

    private ViiConfig config;

    /**
     * Starts empty and is passed as the header map on every post; nothing in this class adds
     * entries.
     */
    private Map<String, String> httpHeaders;

    public ViiApi(ViiConfig config)
    {
        this.config = config;
        httpHeaders = new HashMap<>();
    }

    public CheckBalanceResponse CheckCardBalance(String cardNumber, String pin) throws ViiApiException
    {
        ExceptionInjector.Inject(ExceptionInjector.Process.VII_BALANCE_ENQUIRY, new ViiApiException(true, "Injected Exception"));

        return apiPost(
                CheckBalanceResponse.class,
                new CheckBalanceRequest(config, cardNumber, pin),
                config.getUrl(),
                httpHeaders,
                TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD,
                false);
    }

    public RedemptionResponse RedeemGiftVoucher(RedemptionRequest request) throws ViiApiException
    {
        ExceptionInjector.Inject(ExceptionInjector.Process.VII_REDEEM_VOUCHER, new ViiApiException(true, "Injected Exception"));

        return apiPost(
                RedemptionResponse.class,
                request,
                config.getUrl(),
                httpHeaders,
                TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD,
                false);
    }

    public LoadResponse LoadGiftVoucher(LoadRequest request) throws ViiApiException
    {
        ExceptionInjector.Inject(ExceptionInjector.Process.VII_LOAD_VOUCHER, new ViiApiException(true, "Injected Exception"));

        return apiPost(
                LoadResponse.class,
                request,
                config.getUrl(),
                httpHeaders,
                TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD,
                false);
    }

    public UndoResponse Undo(String cardNumber, String transactionId) throws ViiApiException
    {
        ExceptionInjector.Inject(ExceptionInjector.Process.VII_UNDO, new ViiApiException(true, "Injected Exception"));

        return apiPost(
                UndoResponse.class,
                new UndoRequest(config, cardNumber, transactionId),
                config.getUrl(),
                httpHeaders,
                TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD,
                false);
    }

    public VerifyStoreResponse VerifyStore() throws ViiApiException
    {
        ExceptionInjector.Inject(ExceptionInjector.Process.VII_VERIFY_STORE, new ViiApiException(true, "Injected Exception"));

        return apiPost(
                VerifyStoreResponse.class,
                new VerifyStoreRequest(config),
                config.getUrl(),
                httpHeaders,
                TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD,
                false);
    }

    public NewOrderResponse NewGiftVoucher(NewOrderRequest request) throws ViiApiException
    {
        ExceptionInjector.Inject(ExceptionInjector.Process.VII_NEWORDER_VOUCHER, new ViiApiException(true, "Injected Exception"));

        // Unlike the other operations, posts to the digital config's URL rather than
        // config.getUrl().
        return apiPost(
            NewOrderResponse.class,
            request,
            config.getDigitalConfig().getUrl(),
            httpHeaders,
            TIMEOUT_OPEN10_READ30_AND_COOKIE_STANDARD,
            false);
    }

    private static <T> T apiPost(Class<T> responseClass, Request request, String url, Map<String, String> headers,
                                        RequestConfig reqConfig, boolean secret) throws ViiApiException
    {
        try
        {
            RestRequest rest = new RestRequest();
            if (reqConfig != null)
                rest.setConfig(reqConfig);
            if (request != null)
            {
                // The request is serialised with its config attached, so credentials are included,
                // and log masks are set only when there is a body to log.
                rest.setPostXml(request.serialise());
                rest.setLogMasks(LOG_MASKS);
            }

            RestRequest.Response resp = rest.request(new HttpPost(url), headers, secret);

            // A non-success HTTP status is reported with its status code and flagged for undo.
            if (!resp.isSuccess())
                throw new ViiApiException(true, "vii_fail_http", resp.StatusCode);

            // A null or empty body is also an undo-flagged failure, and is checked before any
            // unmarshalling.
            if (StringUtils.isNullOrEmpty(resp.Content))
                throw new ViiApiException(true, "vii_fail_empty");

            // Only deserialise when a response class is given
            return responseClass != null ? XmlSerialiser.deserialise(responseClass, resp.Content) : null;

        } catch (UnknownHostException e)
        {
            // Only an unknown host is flagged as not needing undo; timeouts and the I/O and JAXB
            // errors caught below are flagged as needing it.
            throw new ViiApiException(false, "vii_fail_unknown_host", e.getMessage());
        } catch (SocketTimeoutException e)
        {
            // This catch comes before IOException because SocketTimeoutException is a subtype of
            // it, and it carries no message argument.
            throw new ViiApiException(true, "vii_fail_timeout");
        }
        catch (IOException | JAXBException e)
        {
            throw new ViiApiException(true, "vii_fail_exception", e.getMessage());
        }
    }
}
