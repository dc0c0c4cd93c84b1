/*
 * Nested holders for a response: a status, a list of customers with their tier and points balance,
 * and a points redemption item. The redemption item reuses Status for its own item status, and
 * together with the customer list it carries both the mobile number and the external id. Every
 * field is public and mutable, with no logic.
 */
package jpos.capillary;

import java.util.ArrayList;

public class CapillaryResult {

    public CapillaryResponse response;

    public class CapillaryResponse {

        public Status status;
        public Customers customers;
        public CapillaryResponses responses;

        public class Status {
            public boolean success;
            public String message;
            public String code;
        }

        public class Customers {

            public ArrayList<Customer> customer;

            public class Customer {
                public String external_id;
                public String mobile;
                public String firstname;
                public String lastname;
                public String email;
                public String type;
                public String current_slab;
                public double loyalty_points;
            }
        }

        public class CapillaryResponses {
            public Points points;

            public class Points {
                public Status item_status;
                public String mobile;
                public String external_id;
                public int points_redeemed;
                /**
                 * Boxed so it can be null when no value is set, unlike the primitive fields, which
                 * default to 0.
                 */
                public Double redeemed_value;
                public String redemption_id;
            }
        }
    }
}
