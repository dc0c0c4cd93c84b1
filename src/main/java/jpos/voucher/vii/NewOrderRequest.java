/*
 * Builds the XML body of a new-order request for digital stored-value cards and binds it through
 * JAXB annotations. An Order carries the payment header and an OrderPerson. It also holds a
 * Packages list, where each Package is one email recipient with its own OrderItems list of
 * OrderDetail lines. The single-item constructor builds one package with one line. The multi-item
 * constructor folds each item into the existing packages by recipient email, so one recipient's
 * items share a package, and since every insert goes to index 0 the lists end up in reverse order
 * of arrival.
 */
package jpos.voucher.vii;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Shares the root element name Request with the other request classes, so the Java class used for
 * binding, not the root tag, tells them apart. With FIELD access every non-static field is bound,
 * while the static constant is not.
 */
@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class NewOrderRequest extends Request {
    private final static String OFFLINE_TAG = "10";

    /**
     * Bound under its own field name because FIELD access also maps unannotated fields. Neither
     * constructor sets it, so it stays null and JAXB leaves it out of the output.
     */
    public String cardNumber;

    /**
     * Root of the order payload. Both public constructors create it, while the protected
     * constructor leaves it null for JAXB to fill when reading.
     */
    @XmlElement(name = "Order")
    public Order order;

    public String getCardNumber() {
        return this.cardNumber;
    }

    /**
     * Order header whose codes, amounts and dates are all kept as strings. The outer constructors
     * write the fields directly, and the only setters are the two date formatters.
     */
    @XmlRootElement(name = "Order")
    public static class Order {
        @XmlElement(name = "StoredValueCardOrderSourceId")
        private String storedValueCardOrderSourceId;

        @XmlElement(name = "StoredValueCardOrderStatusId")
        private String storedValueCardOrderStatusId;

        @XmlElement(name = "PaymentStatus")
        private String paymentStatus;

        @XmlElement(name = "SourceReferenceId")
        private String sourceReferenceId;

        @XmlElement(name = "TotalAmount")
        private String totalAmount;

        @XmlElement(name = "GstAmount")
        private String gstAmount;

        @XmlElement(name = "PaymentType")
        private String paymentType;

        @XmlElement(name = "SettlementDate")
        private String settlementDate;

        @XmlElement(name = "TransactionDate")
        private String transactionDate;

        @XmlElement(name = "OrderPerson")
        private OrderPerson orderPerson;

        /**
         * Named Packages like its type. The multi-item constructor replaces it with the result of
         * each createPackage call.
         */
        @XmlElement(name = "Packages")
        private Packages Packages;

        public String getstoredValueCardOrderSourceId() {
            return this.storedValueCardOrderSourceId;
        }

        public String getstoredValueCardOrderStatusId() {
            return this.storedValueCardOrderStatusId;
        }

        public String getPaymentStatus() {
            return this.paymentStatus;
        }

        public String getSourceReferenceId() {
            return this.sourceReferenceId;
        }

        public String getTotalAmount() {
            return this.totalAmount;
        }

        public String getGstAmount() {
            return this.gstAmount;
        }

        public String getPaymentType() {
            return this.paymentType;
        }

        public String getSettlementDate() {
            return this.settlementDate;
        }

        public String getTransactionDate() {
            return this.transactionDate;
        }

        /**
         * Formats day/month/year, then 24-hour time followed by an AM/PM marker, so 14:07:09 reads
         * "14:07:09 PM". A new formatter on each call keeps SimpleDateFormat's mutable state from
         * being shared, and the default locale and time zone apply.
         */
        public void setTransactionDateTime(java.util.Date transactionDate) {
            this.transactionDate = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss aa").format(transactionDate);
        }

        /**
         * Keeps only day, month and year. Both constructors pass the current time, so this is the
         * day the request object is built, in the default time zone.
         */
        public void setSettlementDate(java.util.Date settlementDate) {
            this.settlementDate = new java.text.SimpleDateFormat("dd/MM/yyyy").format(settlementDate);
        }
    }

    /**
     * Person placing the order. The single-item constructor fills it with the recipient, and the
     * multi-item one with the sales rep and an empty email. Salutation, phone and address stay
     * null and are omitted.
     */
    @XmlRootElement(name = "OrderPerson")
    public static class OrderPerson {
        @XmlElement(name = "Salutation")
        private String salutation;

        @XmlElement(name = "FirstName")
        private String firstName;

        @XmlElement(name = "LastName")
        private String lastName;

        @XmlElement(name = "Email")
        private String email;

        @XmlElement(name = "PhoneNumber")
        private String phoneNumber;

        @XmlElement(name = "AddressLine1")
        private String addressLine1;

        @XmlElement(name = "AddressLine2")
        private String addressLine2;

        @XmlElement(name = "Suburb")
        private String suburb;

        @XmlElement(name = "State")
        private String state;

        @XmlElement(name = "PostCode")
        private String postCode;

        @XmlElement(name = "Country")
        private String country;

        public String getSalutation() {
            return this.salutation;
        }

        public String getFirstName() {
            return this.firstName;
        }

        public String getLastName() {
            return this.lastName;
        }

        public String getEmail() {
            return this.email;
        }

        public String getPhoneNumber() {
            return this.phoneNumber;
        }

        public String getAddressLine1() {
            return this.addressLine1;
        }

        public String getAddressLine2() {
            return this.addressLine2;
        }

        public String getSuburb() {
            return this.suburb;
        }

        public String getState() {
            return this.state;
        }

        public String getPostCode() {
            return this.postCode;
        }

        public String getCountry() {
            return this.country;
        }
    }

    /**
     * One card line within a package, filled by createOrderDetails. Discount and FromMessage stay
     * null and are omitted, while CarrierCode and GiftCardProgramId are set to empty strings and
     * so are written as empty elements.
     */
    @XmlRootElement(name = "OrderDetail")
    public static class OrderDetail {
        @XmlElement(name = "Quantity")
        public String quantity;

        @XmlElement(name = "CardDesign")
        public String cardDesign;

        @XmlElement(name = "CarrierCode")
        public String carrierCode;

        @XmlElement(name = "CardFaceValue")
        public String cardFaceValue;

        @XmlElement(name = "Discount")
        public String discount;

        @XmlElement(name = "Bin")
        public String bin;

        @XmlElement(name = "GiftCardProgramId")
        public String giftCardProgramId;

        @XmlElement(name = "ToName")
        public String toName;

        @XmlElement(name = "CarrierMessage")
        public String carrierMessage;

        @XmlElement(name = "FromMessage")
        public String fromMessage;

        public String getQuantity() {
            return this.quantity;
        }

        public String getCardDesign() {
            return this.cardDesign;
        }

        public String getCarrierCode() {
            return this.carrierCode;
        }

        public String getCardFaceValue() {
            return this.cardFaceValue;
        }

        public String getDiscount() {
            return this.discount;
        }

        public String getBin() {
            return this.bin;
        }

        public String getGiftCardProgramId() {
            return this.giftCardProgramId;
        }

        public String getToName() {
            return this.toName;
        }

        public String getCarrierMessage() {
            return this.carrierMessage;
        }

        public String getFromMessage() {
            return this.fromMessage;
        }

    }

    /**
     * Holds the lines of one package; each entry is written as a repeated OrderDetail element.
     */
    @XmlRootElement(name = "OrderItems")
    public static class OrderItems {
        @XmlElement(name = "OrderDetail")
        public List<OrderDetail> orderDetail;

        public OrderItems() {
            // Starting with an empty list lets createOrderDetails add without a null check.
            this.orderDetail = new ArrayList<>();
        }

    }

    /**
     * One delivery recipient. The create methods set only delivery method, cost, names, email and
     * order items, so position, company, department, address and phone stay null and are left out.
     */
    @XmlRootElement(name = "Package")
    public static class Package {
        @XmlElement(name = "DeliveryMethod")
        public String deliveryMethod;

        @XmlElement(name = "Salutation")
        public String salutation;

        @XmlElement(name = "FirstName")
        public String firstName;

        @XmlElement(name = "LastName")
        public String lastName;

        @XmlElement(name = "Email")
        public String email;

        @XmlElement(name = "Position")
        public String position;

        @XmlElement(name = "Company")
        public String company;

        @XmlElement(name = "Department")
        public String department;

        @XmlElement(name = "AddressLine1")
        public String addressLine1;

        @XmlElement(name = "AddressLine2")
        public String addressLine2;

        @XmlElement(name = "Suburb")
        public String suburb;

        @XmlElement(name = "State")
        public String state;

        @XmlElement(name = "PostCode")
        public String postCode;

        @XmlElement(name = "PhoneNumber")
        public String phoneNumber;

        @XmlElement(name = "DeliveryCost")
        public String deliveryCost;

        @XmlElement(name = "OrderItems")
        public OrderItems orderItems;

        public String getDeliveryMethod() {
            return this.deliveryMethod;
        }

        public String getSalutation() {
            return this.salutation;
        }

        public String getFirstName() {
            return this.firstName;
        }

        public String getLastName() {
            return this.lastName;
        }

        public String getPosition() {
            return this.position;
        }

        public String getCompany() {
            return this.company;
        }

        public String getDepartment() {
            return this.department;
        }

        public String getAddressLine1() {
            return this.addressLine1;
        }

        public String getAddressLine2() {
            return this.addressLine2;
        }

        public String getSuburb() {
            return this.suburb;
        }

        public String getState() {
            return this.state;
        }

        public String getPostCode() {
            return this.postCode;
        }

        public String getPhoneNumber() {
            return this.phoneNumber;
        }

        public String getDeliveryCost() {
            return this.deliveryCost;
        }
    }

    @XmlRootElement(name = "Packages")
    public static class Packages {
        /**
         * With no name given, the element takes the field name, so each entry is written as a
         * repeated Package element inside Packages.
         */
        @XmlElement
        public List<Package> Package;

        public Packages() {
            this.Package = new ArrayList<>();
        }

        /**
         * Finds a recipient's existing package by comparing email addresses after lowercasing and
         * trimming both sides, so " Name@Host" matches "name@host". The first match in list order
         * wins, and null means no package yet. recipientEmail and each stored email must be
         * non-null, since toLowerCase is called on both.
         */
        public Package getPackage(String recipientName, String recipientSurname, String recipientEmail)
        {
            for (Package pack : this.Package) {
                if (pack.email.toLowerCase().trim().equals(recipientEmail.toLowerCase().trim())) {
                    return pack;
                }
            }
            return null;
        }
    }

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling; this one builds
     * no order.
     */
    protected NewOrderRequest() {}

    // single item order
    public NewOrderRequest(ViiConfig config, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, String reference, double quantity, boolean refundVoucher) {
        // Single-item order: the recipient is both the order person and the only package. The
        // given amount becomes both the formatted total and the card face value, while quantity
        // only sets the line's Quantity.
        super(config,"NewOrder");

        this.order = new Order();
        // Source id comes from the digital config. The status, payment type and payment status
        // codes are fixed and identical in both constructors.
        this.order.storedValueCardOrderSourceId = config.getDigitalConfig().getSourceId();
        this.order.storedValueCardOrderStatusId = "20";
        this.order.sourceReferenceId = reference;
        this.order.paymentType = "10";
        this.order.paymentStatus = "20";
        this.order.setSettlementDate(new java.util.Date());
        this.order.totalAmount = formatAmount(amount);
        this.order.orderPerson = new OrderPerson();
        this.order.orderPerson.firstName = recipientName;
        this.order.orderPerson.lastName = recipientSurname;
        this.order.orderPerson.email = recipientEmail;
        // The overload without existing packages always returns a fresh Packages with exactly one
        // Package holding one OrderDetail.
        this.order.Packages = createPackage(config, recipientName, recipientSurname, recipientEmail, message, amount, quantity, refundVoucher);
    }

    // multiple item order
    public NewOrderRequest(ViiConfig config, List<ViiOrderItem> orderItems, String salesRepFirstName, String salesRepSurname) {
        // orderItems must hold at least one item: the source reference is read from the first
        // item's external reference, and get(0) throws IndexOutOfBoundsException on an empty list.
        super(config,"NewOrder");

        this.order = new Order();
        this.order.storedValueCardOrderSourceId = config.getDigitalConfig().getSourceId();
        this.order.storedValueCardOrderStatusId = "20";
        this.order.sourceReferenceId = orderItems.get(0).getExternalReference();
        this.order.paymentType = "10";
        this.order.paymentStatus = "20";
        this.order.setSettlementDate(new java.util.Date());

        // Total is the sum of the items' gross values as a double, before formatting; gross values
        // 10.0, 20.0 and 5.0 give 35.0. Each item's gross also becomes its own line's face value.
        double totalAmount = 0;
        for (ViiOrderItem item : orderItems) {
            totalAmount += item.getGross();
        }

        this.order.totalAmount = formatAmount(totalAmount);
        this.order.orderPerson = new OrderPerson();
        this.order.orderPerson.firstName = salesRepFirstName;
        this.order.orderPerson.lastName = salesRepSurname;
        // An empty string rather than null, so an empty Email element is still written.
        this.order.orderPerson.email = "";

        // Each pass feeds the previous Packages back in, starting from null, so items with the
        // same recipient email collect in one package. For example, items for a, b and then a
        // again (10.0, 20.0, 5.0) give packages [b, a], with a holding lines [5.0, 10.0], because
        // both packages and lines are inserted at index 0.
        for (ViiOrderItem orderItem: orderItems) {
            this.order.Packages = createPackage(config, orderItem.getRecipientName(), orderItem.getRecipientSurname(), orderItem.getRecipientEmail(), orderItem.getMessage(), orderItem.getGross(), orderItem.getQty(), orderItem.isRefundVoucher(), this.order.Packages);
        }
    }

    /**
     * Builds a one-recipient Packages from scratch, with email delivery at zero cost. The
     * recipient's first name also becomes the line's ToName.
     */
    public Packages createPackage(ViiConfig config, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, double quantity, boolean refundVoucher) {
        Packages newPackages = new Packages();
        Package newPackage = new Package();

        newPackage.deliveryMethod = "Email";
        newPackage.deliveryCost = "0";
        newPackage.firstName = recipientName;
        newPackage.lastName = recipientSurname;
        newPackage.email = recipientEmail;
        newPackage.orderItems = createOrderDetails(config, amount, quantity, message, recipientName, refundVoucher);

        newPackages.Package.add(0,newPackage);

        return newPackages;
    }

    /**
     * Adds one item to currentPackages and returns the Packages the caller must store back. A null
     * or empty currentPackages is replaced by a new Packages, so the argument is only mutated when
     * it already holds a package. A recipient without a package gets a new one at index 0, and
     * either way the item's line joins that package's OrderItems.
     */
    public Packages createPackage(ViiConfig config, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, double quantity, boolean refundVoucher, Packages currentPackages) {
        Packages newPackages = null;

        // Get packages
        if (currentPackages != null) {
            if (currentPackages.Package.isEmpty()) {
                newPackages = new Packages();
            } else {
                newPackages = currentPackages;
            }
        } else {
            // Create packages
            newPackages = new Packages();
        }

        // Get Package
        Package newPackage = newPackages.getPackage(recipientName, recipientSurname, recipientEmail);

        // Create Package
        if (newPackage == null) {
            // Same fields as the single-package builder, so a recipient's package looks alike in
            // both order forms.
            newPackage = new Package();
            newPackage.deliveryMethod = "Email";
            newPackage.deliveryCost = "0";
            newPackage.firstName = recipientName;
            newPackage.lastName = recipientSurname;
            newPackage.email = recipientEmail;

            newPackages.Package.add(0, newPackage);
        }

        // Passing the package's current OrderItems, which is null for a new package, makes the
        // line join the earlier lines instead of replacing them.
        newPackage.orderItems = createOrderDetails(config, amount, quantity, message, recipientName, refundVoucher, newPackage.orderItems);

        return newPackages;
    }

    /**
     * Builds a fresh OrderItems with one line. The double quantity is cast to int, dropping any
     * fraction, so 2.0 and 2.9 both become "2". The card design is the refund design when
     * refundVoucher is true and the normal design otherwise, and the BIN comes from the mail-order
     * setting of the digital config.
     */
    public OrderItems createOrderDetails(ViiConfig config, double amount, double quantity, String message, String toName, boolean refundVoucher) {
        OrderItems orderItems = new OrderItems();
        OrderDetail newOrderDetail = new OrderDetail();

        newOrderDetail.quantity = String.valueOf((int)quantity);
        newOrderDetail.cardDesign = refundVoucher ? config.getDigitalConfig().getDigitalRefundCardDesign() : config.getDigitalConfig().getCardDesign();
        newOrderDetail.carrierCode = "";
        newOrderDetail.giftCardProgramId = "";
        newOrderDetail.toName = toName;
        newOrderDetail.carrierMessage = message;
        newOrderDetail.bin = config.getDigitalConfig().getMailOrderBin();
        newOrderDetail.cardFaceValue = formatAmount(amount);

        orderItems.orderDetail.add(0,newOrderDetail);

        return orderItems;
    }

    /**
     * Builds the same line as the other overload, but inserts it at index 0 of currentOrderItems
     * when one is given, so each new line goes before the earlier ones. A null argument starts a
     * new OrderItems.
     */
    public OrderItems createOrderDetails(ViiConfig config, double amount, double quantity, String message, String toName, boolean refundVoucher, OrderItems currentOrderItems) {
        OrderItems orderItems;
        if (currentOrderItems == null) {
            orderItems = new OrderItems();
        } else {
            orderItems = currentOrderItems;
        }

        OrderDetail newOrderDetail = new OrderDetail();

        newOrderDetail.quantity = String.valueOf((int)quantity);
        newOrderDetail.cardDesign = refundVoucher ? config.getDigitalConfig().getDigitalRefundCardDesign() : config.getDigitalConfig().getCardDesign();
        newOrderDetail.carrierCode = "";
        newOrderDetail.giftCardProgramId = "";
        newOrderDetail.toName = toName;
        newOrderDetail.carrierMessage = message;
        newOrderDetail.bin = config.getDigitalConfig().getMailOrderBin();
        newOrderDetail.cardFaceValue = formatAmount(amount);

        orderItems.orderDetail.add(0, newOrderDetail);

        return orderItems;
    }

    /**
     * Returns this request serialised by the base class's serialise with false. A JAXBException
     * propagates to the caller.
     */
    public String generateRetryTemplate() throws JAXBException {
        return this.serialise(false);
    }
}
