/*
 * Base for replies from the voucher service. JAXB reads the RequestType, viiTranId, user name,
 * ResponseCode and ResponseMessage elements into fields, and subclasses supply the root element
 * and extra fields. parseDate turns a date string from the service into a java.sql.Date.
 */
package jpos.voucher.vii;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import jpos.PosUtils;
import jpos.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public class Response
{
    /**
     * Created on the first parseDate call and reused by that response instance.
     */
    @XmlTransient
    private SimpleDateFormat dateParser;

    @XmlElement(name = "RequestType")
    private String requestType;

    @XmlElement(name = "viiTranId")
    private String transactionId;

    @XmlElement(name = "viiUserName")
    private String userName;

    @XmlElement(name = "ResponseCode")
    private String responseCode;

    @XmlElement(name = "ResponseMessage")
    private String responseMessage;

    public String getRequestType()
    {
        return requestType;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public String getUsername()
    {
        return userName;
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    protected Date parseDate(String responseDate)
    {
        // Null or empty input yields null, and text that does not match the pattern is logged and
        // also yields null, so callers cannot tell the two apart.
        if (StringUtils.isNullOrEmpty(responseDate))
            return null;

        if (dateParser == null)
            dateParser = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        try
        {
            return new Date(dateParser.parse(responseDate).getTime());
        } catch (ParseException e)
        {
            PosUtils.logError(e);
            return null;
        }
    }
}
