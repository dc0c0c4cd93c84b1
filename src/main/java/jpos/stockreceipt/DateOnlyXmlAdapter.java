package jpos.stockreceipt;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads and writes the date only fields of the carton and transaction XML
 * (ship date, estimated arrival date) as yyyy-MM-dd. A date sent with a time
 * (yyyy-MM-ddTHH:mm:ss...) is read by its date part.
 */
public class DateOnlyXmlAdapter extends XmlAdapter<String, Date> {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public Date unmarshal(String value) throws Exception {
        if (value == null) {
            return null;
        }
        value = value.trim();
        // A blank value reads as no date rather than a parse error.
        if (value.length() == 0) {
            return null;
        }
        // Keeps only the first 10 characters, the yyyy-MM-dd part, so any time and zone that
        // follow are dropped. The date is read as midnight in the JVM's default time zone.
        if (value.length() > DATE_FORMAT.length()) {
            value = value.substring(0, DATE_FORMAT.length());
        }
        // SimpleDateFormat is not thread safe: one a call
        return new SimpleDateFormat(DATE_FORMAT).parse(value);
    }

    @Override
    public String marshal(Date value) throws Exception {
        if (value == null) {
            return null;
        }
        // Writes the date part in the JVM's default time zone. Any time of day is dropped.
        return new SimpleDateFormat(DATE_FORMAT).format(value);
    }
}
