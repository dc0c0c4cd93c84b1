/*
 * Holds the delivery details of one customer order (delivery choice, method, contact, address,
 * phone, email and instructions) and moves them between a person XML element, the DELIVERY_INFO
 * table keyed by vhidx, and the getters and setters used by the UI. Both populate methods
 * overwrite the fields and clear userEdited. Within this class only setUserEdited sets that flag,
 * so it marks changes made after the last load. String getters pass stored values through
 * StringUtils.nullToEmpty. The save writes the raw fields instead, so a null field reaches the
 * database as null.
 */
package jpos.custorder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.person.Country;
import jpos.person.PersonUtils;

import org.jdom.Element;

public class DeliveryInfo {

   /**
    * Loading from the database picks DELIVERY when a row exists and CUSTOMER_PICKUP otherwise;
    * SPLIT is never assigned inside this class, only through setDeliveryOption.
    */
   public enum DeliveryOptions {
      CUSTOMER_PICKUP,
      DELIVERY,
      SPLIT
   }


   private boolean userEdited = false;

   private DeliveryOptions deliveryOption = DeliveryOptions.CUSTOMER_PICKUP; // Default to Customer Pickup.
   /**
    * Stays null until set or loaded from the database; saveToDatabase reads its id, so it must be
    * non-null before saving.
    */
   private DeliveryMethod deliveryMethod = null;

   private String contactName = null;
   private String company = null;
   private String addressLine1 = null;
   private String addressLine2 = null;
   private String city = null;
   private String state = null;
   private String postcode = null;
   /**
    * Starts as an empty Country rather than null, and the reset branch of populateFromDatabase
    * restores that same state, so saveToDatabase can call getName on it unless setCountry was
    * given null.
    */
   private Country country = new Country();

   private String phone = null;         // Main phone number.
   private String email = null;

   /**
    * Kept only in memory: neither saveToDatabase nor populateFromDatabase reads or writes it, so a
    * reload leaves it unchanged.
    */
   private int unattendedDeliveryOption = 0;
   private String deliveryInstructions = null;


   public DeliveryOptions getDeliveryOption() {
      return deliveryOption;
   }

   public void setDeliveryOption(DeliveryOptions deliveryOption) {
      this.deliveryOption = deliveryOption;
   }

   public DeliveryMethod getDeliveryMethod() {
      return deliveryMethod;
   }

   public void setDeliveryMethod(DeliveryMethod deliveryMethod) {
      this.deliveryMethod = deliveryMethod;
   }

   public String getContactName() {
      return StringUtils.nullToEmpty(contactName);
   }

   public void setContactName(String contactName) {
      this.contactName = contactName;
   }

   public String getCompany() {
      return StringUtils.nullToEmpty(company);
   }

   public void setCompany(String company) {
      this.company = company;
   }

   public String getAddressLine1() {
      return StringUtils.nullToEmpty(addressLine1);
   }

   public void setAddressLine1(String addressLine1) {
      this.addressLine1 = addressLine1;
   }

   public String getAddressLine2() {
      return StringUtils.nullToEmpty(addressLine2);
   }

   public void setAddressLine2(String addressLine2) {
      this.addressLine2 = addressLine2;
   }

   public String getCity() {
      return StringUtils.nullToEmpty(city);
   }

   public void setCity(String city) {
      this.city = city;
   }

   public String getState() {
      return StringUtils.nullToEmpty(state);
   }

   public void setState(String state) {
      this.state = state;
   }

   public String getPostcode() {
      return StringUtils.nullToEmpty(postcode);
   }

   public void setPostcode(String postcode) {
      this.postcode = postcode;
   }

   public Country getCountry() {
      return country;
   }

   public void setCountry(Country country) {
      this.country = country;
   }

   public String getDeliveryInstructions() {
      return StringUtils.nullToEmpty(deliveryInstructions);
   }

   public void setDeliveryInstructions(String deliveryInstructions) {
      this.deliveryInstructions = deliveryInstructions;
   }

   public int getUnattendedDeliveryOption() {
      return unattendedDeliveryOption;
   }

   public void setUnattendedDeliveryOption(int unattendedDeliveryOption) {
      this.unattendedDeliveryOption = unattendedDeliveryOption;
   }

   public String getPhone() {
      return StringUtils.nullToEmpty(phone);
   }

   public void setPhone(String phone) {
      this.phone = phone;
   }

   public String getEmail() {
      return StringUtils.nullToEmpty(email);
   }

   public void setEmail(String email) {
      this.email = email;
   }


   /**
    * True only after setUserEdited(true); populateFromPerson and a successful populateFromDatabase
    * both reset it to false.
    */
   public boolean isUserEdited() {
      return userEdited;
   }

   public void setUserEdited(boolean userEdited) {
      this.userEdited = userEdited;
   }

   /**
    * Fills contact fields from a person element. Company, address and country change only when a
    * locn child exists; without one they keep their earlier values, while name, phone and email
    * are still replaced. Email comes from the same phone lookup using the EMAIL type.
    * deliveryOption, deliveryMethod and deliveryInstructions are left as they were.
    */
   public void populateFromPerson(Element person) {

      contactName = PersonUtils.getPerName(person);
      Element locn = person.getChild("locn");
      if (locn != null) {
         company = XMLUtils.getValue(locn, "tradename");
         addressLine1 = XMLUtils.getValue(locn, "adrs1");
         addressLine2 = XMLUtils.getValue(locn, "adrs2");
         city = XMLUtils.getValue(locn, "city");
         state = XMLUtils.getValue(locn, "state");
         postcode = XMLUtils.getValue(locn, "postcode");
         country = new Country(XMLUtils.getValue(locn, "country"));
      }
      phone = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN);
      email = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.EMAIL);

      userEdited = false;
   }


   /**
    * Replaces the order's stored row: any existing DELIVERY_INFO row for vhidx is deleted before
    * one new row is inserted, so this path keeps at most one row per order. deliveryOption is not
    * stored; on reload, the presence of a row stands for DELIVERY. Every exception is logged and
    * swallowed, so the caller gets no failure signal.
    */
   public void saveToDatabase(long vhidx) {

      // vhidx, a long, is concatenated into this check query, while the delete and insert bind it
      // as a parameter; all three run on the shared SP.sParams.conn.
      try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM DELIVERY_INFO WHERE VHIDX = " + vhidx)) {
         if (sql.next()) {
            // DELETE existing.
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("DELETE FROM DELIVERY_INFO WHERE VHIDX = ?")) {
               stmt.setLong(1, vhidx);
               stmt.executeUpdate();
            }
         }

         // INSERT delivery on vhidx.
         try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO DELIVERY_INFO(VHIDX, CONTACT_NAME, COMPANY, ADDRS1, ADDRS2, CITY, STATE, POSTCODE, COUNTRY, PHONE, EMAIL, DELIVERY_METHOD_IDX, DELIVERY_INSTRUCTIONS) " +
                                                                 "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            stmt.setLong(1, vhidx);
            stmt.setString(2, contactName);
            stmt.setString(3, company);
            stmt.setString(4, addressLine1);
            stmt.setString(5, addressLine2);
            stmt.setString(6, city);
            stmt.setString(7, state);
            stmt.setString(8, postcode);
            stmt.setString(9, country.getName());
            stmt.setString(10, phone);
            stmt.setString(11, email);
            // Throws if deliveryMethod is null; the catch below logs it and the insert does not
            // run.
            stmt.setLong(12, deliveryMethod.getId());
            stmt.setString(13, deliveryInstructions);
            stmt.executeUpdate();
         }
      } catch (Exception e) {
         PosUtils.logError(e);
      }
   }

   public void populateFromDatabase(long vhidx) {
      populateFromDatabase(vhidx, SP.sParams.conn);
   }

   /**
    * Loads the row for vhidx joined to REFCODE for its delivery method. Because this is an inner
    * join, a row whose DELIVERY_METHOD_IDX has no matching RCIDX returns nothing and is handled
    * like a missing row. When a row is found, the fields are loaded and the option becomes
    * DELIVERY. When none is found, every field that saveToDatabase writes goes back to its initial
    * value and the option becomes CUSTOMER_PICKUP.
    */
   public void populateFromDatabase(long vhidx, Connection conn) {

      try (SqlQuery sql = new SqlQuery(conn, "SELECT D.VHIDX, D.CONTACT_NAME, D.COMPANY, D.ADDRS1, D.ADDRS2, D.CITY, D.STATE, D.POSTCODE, D.COUNTRY, D.PHONE, D.EMAIL, D.DELIVERY_INSTRUCTIONS, " +
                                                      "R.RCIDX, R.CODE, R.NAME, R.EXTEND " +
                                                      "FROM DELIVERY_INFO D JOIN REFCODE R ON D.DELIVERY_METHOD_IDX = R.RCIDX WHERE D.VHIDX = " + vhidx)) {
         if (sql.next()) {

            contactName = sql.getString("CONTACT_NAME");
            company = sql.getString("COMPANY");
            addressLine1 = sql.getString("ADDRS1");
            addressLine2 = sql.getString("ADDRS2");
            city = sql.getString("CITY");
            state = sql.getString("STATE");
            postcode = sql.getString("POSTCODE");
            country = new Country(sql.getString("COUNTRY"));
            phone = sql.getString("PHONE");
            email = sql.getString("EMAIL");
            deliveryInstructions = sql.getString("DELIVERY_INSTRUCTIONS");
            deliveryMethod = new DeliveryMethod(sql.getLong("RCIDX"), sql.getString("CODE"), sql.getString("NAME"), sql.getString("EXTEND"));
            deliveryOption = DeliveryOptions.DELIVERY;

         } else {
            deliveryOption = DeliveryOptions.CUSTOMER_PICKUP;
            deliveryMethod = null;
            contactName = null;
            company = null;
            addressLine1 = null;
            addressLine2 = null;
            city = null;
            state = null;
            postcode = null;
            country = new Country();
            phone = null;
            email = null;
            deliveryInstructions = null;
         }

         // Runs after either branch, so a loaded or reset record counts as unedited; on
         // SQLException this step is skipped and fields already assigned keep their new values.
         userEdited = false;

      } catch (SQLException e) {
         PosUtils.logError(e);
      }
   }
}
