/*
 * Base for request bodies, providing the customer identifier type that subclass entries hold.
 */
package jpos.capillary;

public class CapillaryRequest {

    public class CapillaryRequestCustomer {
        public String external_id;
    }
}
