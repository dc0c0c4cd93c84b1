/*
 * Plain holder that Gson fills from a PayPal JSON error body, including nested detail and link
 * entries; fields absent from the body stay null.
 */
package jpos.pay.paypal;

import java.util.List;

public class PaypalHttpException {
    public String Name;
    public String Message;
    public String DebugId;
    public List<Detail> Details;
    public List<Link> Links;

    public class Detail
    {
        public String Issue;
        public String Description;
    }

    public class Link
    {
        public String Href;
        public String Rel;
    }
}
