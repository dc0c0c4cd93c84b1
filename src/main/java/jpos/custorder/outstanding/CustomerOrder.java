/*
 * Builds one outstanding customer order from an XML element, fixing its type, status, address, UTC
 * dates and optional service level agreement at construction. Timer text and urgency are worked
 * out lazily by refreshTimerIfRequired at most once a minute, so getTimerString and getUrgency
 * share one cached refresh. refreshQueryString flattens the searchable fields into one upper-case
 * string that search matches words against. The SLA checks compare today's date and hour against
 * the despatch cutoff date taken from the agreement.
 */
package jpos.custorder.outstanding;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import jpos.PosDateFormatter;
import jpos.SP;
import jpos.StringUtils;
import jpos.Urgency;
import jpos.XMLUtils;
import jpos.custorder.ServiceLevelAgreement;

import org.jdom.Element;

public class CustomerOrder
{
	public static final String NOT_APPLICABLE = SP.getRS("not_applicable");
	public static final String DUE_IN = SP.getRS("CustOrder_Due_In");
	public static final String OVERDUE_FOR = SP.getRS("CustOrder_Overdue_For");
	public static final String OPEN_FOR = SP.getRS("CustOrder_Open_For");
	public static final String DAY_FORMAT = SP.getRS("Day_Format");
	public static final String DAYS_FORMAT = SP.getRS("Days_Format");
	public static final String HOUR_FORMAT = SP.getRS("Hour_Format");
	public static final String HOURS_FORMAT = SP.getRS("Hours_Format");
	public static final String MINUTE_FORMAT = SP.getRS("Minute_Format");
	public static final String MINUTES_FORMAT = SP.getRS("Minutes_Format");
	/**
	 * At most two units appear in a duration text; past the thresholds below, smaller units are
	 * dropped, so 2 days or more shows days only and 10 hours or more shows hours only.
	 */
	public static final int MAX_DISPLAY_UNITS = 2;
	public static final int DAYS_ROUND_THRESHOLD = 2;
	public static final int HOURS_ROUND_THRESHOLD = 10;
	public static final int MINUTES_PER_DAY = 1440;
	public static final int MINUTES_PER_HOUR = 60;
	/**
	 * The UTC zone override lets a "yyyy-MM-dd HH:mm" string, which carries no offset, resolve to
	 * an Instant.
	 */
	private static final DateTimeFormatter INSTANT_CREATOR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);
	private PosDateFormatter dateFormatter, dateOnlyFormatter;
	private long vhIdx;
	private OrderType orderType;
	private OrderStatus orderStatus;
	private String transNum, custOrderNum, docketNum, customer, phone, mobile, email, address, carrier, serviceType, sla;
	private boolean priority;
	private long outstPackQty, totalOutstQty;
	private boolean onHold;
	private LocalDate expectedDeliveryDate, despatchCutoffDate;
	private ServiceLevelAgreement serviceLevelAgreement = null;
	private TranType tranType;
	private long originStoreIdx;
	private String thirdPartyCouponCode, thirdPartyCouponSource;
	private Instant orderDate, warningDate, criticalDate, dueDate;
	/**
	 * A null orderDateString means the order date has not been formatted yet; remainingString
	 * stays empty until the first timer refresh.
	 */
	private String orderDateString = null, remainingString = "";
	private String queryString;
	/**
	 * Starting a minute in the past makes the first getTimerString or getUrgency call refresh at
	 * once.
	 */
	private Instant refreshRemainingTime = Instant.now().minus(1, ChronoUnit.MINUTES);
	private Urgency urgency = Urgency.NONE;
	
	public CustomerOrder(Element order, PosDateFormatter dateFormatter)
	{
		// A null formatter falls back to a default one, so getOrderDateString always has a
		// formatter to use.
		this.dateFormatter = (dateFormatter != null ? dateFormatter : new PosDateFormatter(null, 3, 3, 2));
		dateOnlyFormatter = new PosDateFormatter(null, 3, 3, 0);
		vhIdx = XMLUtils.getLongValue(order, "vhidx");
		// A despatch_type of 2 means store despatch; any other value, including a missing one, is
		// treated as customer pickup.
		orderType = (XMLUtils.getLongValue(order, "despatch_type") == 2 ? OrderType.StoreDespatch : OrderType.CustomerPickup);
		// trantype is used as an ordinal index into TranType, so it must lie within that enum's
		// range.
		tranType = TranType.values()[(int) XMLUtils.getLongValue(order, "trantype")];
		originStoreIdx = XMLUtils.getLongValue(order, "origin_storeidx");
		// A store despatch becomes CurrentStoreDespatch only when the order originated at this
		// store and is FloorToDoor.
		if (originStoreIdx == SP.sParams.getStoreIdx() && orderType == OrderType.StoreDespatch && tranType == TranType.FloorToDoor)
			orderType = OrderType.CurrentStoreDespatch;
		transNum = XMLUtils.getValue(order, "trans_num");
		custOrderNum = XMLUtils.getValue(order, "order_num");
		String docket = XMLUtils.getValue(order, "docket_num");
		// A non-empty docket gets a "D" and the store number in front, e.g. docket 345 becomes D,
		// then the store number, then 345; an empty docket stays empty.
		if (!docket.isEmpty())
			docket = MessageFormat.format("D{0}{1}", SP.sParams.getStore().getStoreNo(), docket);
		docketNum = docket;
		customer = XMLUtils.getValue(order, "customer");
		phone = XMLUtils.getValue(order, "phone");
		mobile = XMLUtils.getValue(order, "mobile");
		email = XMLUtils.getValue(order, "email");
		// Only the two despatch types carry an address; pickup orders keep an empty string.
		address = (orderType != OrderType.StoreDespatch && orderType != OrderType.CurrentStoreDespatch) ? "" :
			generateAddress(
					XMLUtils.getValue(order, "company"),
					XMLUtils.getValue(order, "address1"),
					XMLUtils.getValue(order, "address2"),
					XMLUtils.getValue(order, "city"),
					XMLUtils.getValue(order, "state"),
					XMLUtils.getValue(order, "postcode"),
					XMLUtils.getValue(order, "country"));
		carrier = XMLUtils.getValue(order, "carrier");
		serviceType = XMLUtils.getValue(order, "service_type");
		sla = XMLUtils.getValue(order, "sla");
		priority = (XMLUtils.getLongValue(order, "priority_flag") == 1);
		outstPackQty = XMLUtils.getLongValue(order, "outst_pack_qty");
		totalOutstQty = XMLUtils.getLongValue(order, "total_outst_qty");
		onHold = (XMLUtils.getLongValue(order, "on_hold") == 1);
		// Status is derived here because it depends on the final orderType and the pack quantity
		// read just above.
		orderStatus = getStatus(orderType, outstPackQty);
		orderDate = getInstant(XMLUtils.getValue(order, "order_utc_date"));
		warningDate = getInstant(XMLUtils.getValue(order, "warning_utc_date"));
		criticalDate = getInstant(XMLUtils.getValue(order, "critical_utc_date"));
		dueDate = getInstant(XMLUtils.getValue(order, "due_utc_date"));
		expectedDeliveryDate = XMLUtils.getDate(order, "expected_delivery_date");
		// Without a positive sla_idx there is no agreement and despatchCutoffDate stays null,
		// which makes both SLA cutoff checks return false.
		if (XMLUtils.getLongValue(order, "sla_idx") > 0)
		{
			serviceLevelAgreement = new ServiceLevelAgreement(XMLUtils.getLongValue(order, "sla_idx"));
			despatchCutoffDate = serviceLevelAgreement.getDespatchCutoffDate(expectedDeliveryDate);
		}
		// Built last because it reads the fields set above.
		refreshQueryString();
	}

	public OrderType getOrderType()
	{
		return orderType;
	}

	public String getOrderTypeString()
	{
		return (orderType != null ? orderType.getName() : "");
	}

	public OrderStatus getOrderStatus()
	{
		return orderStatus;
	}

	/**
	 * An on-hold order gets the localised on-hold text appended to its status name.
	 */
	public String getOrderStatusString()
	{
		String ret = (orderStatus != null ? orderStatus.getName() : "");
		if (onHold)
			ret += " - " + SP.getRS("Order_On_Hold");
		return ret;
	}
	
	public boolean getOnHold()
	{
		return onHold;
	}

	public String getTransNum()
	{
		return transNum;
	}

	public String getCustOrderNum()
	{
		return custOrderNum;
	}

	public String getDocketNum()
	{
		return docketNum;
	}

	public Instant getOrderDate()
	{
		return orderDate;
	}
	
	/**
	 * The formatted date is cached; the formatter may be one instance shared by several orders, so
	 * its timestamp is set and read back to back.
	 */
	public String getOrderDateString()
	{
		if (orderDate == null)
			return "";
		if (orderDateString == null)
		{
			dateFormatter.setTimestamp(Timestamp.from(orderDate));
			orderDateString = dateFormatter.toString();
		}
		return orderDateString;
	}

	public String getCustomer()
	{
		return customer;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getMobile()
	{
		return mobile;
	}

	public String getEmail()
	{
		return email;
	}

	public String getAddress()
	{
		return address;
	}

	public String getCarrier()
	{
		return carrier;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public String getSLA()
	{
		return sla;
	}

	public boolean isPriority()
	{
		return priority;
	}

	public long getQtyToPack()
	{
		return outstPackQty;
	}

	public long getTotalOutstandingQty()
	{
		return totalOutstQty;
	}

	public Instant getWarningDate()
	{
		return warningDate;
	}

	public Instant getCriticalDate()
	{
		return criticalDate;
	}

	public Instant getDueDate()
	{
		return dueDate;
	}

	public LocalDate getExpectedDeliveryDate()
	{
		return expectedDeliveryDate;
	}

	public String getExpectedDeliveryDateString()
	{
		if (expectedDeliveryDate == null)
			return "";

		dateOnlyFormatter.setTimestamp(Timestamp.valueOf(expectedDeliveryDate.atStartOfDay()));
		return dateOnlyFormatter.toString();
	}

	/**
	 * Positive while the due date is ahead, negative once it has passed.
	 */
	public Duration getRemainingTime()
	{
		if (dueDate == null)
			return null;
		return Duration.between(Instant.now(), dueDate);
	}
	
	/**
	 * Runs from now to the order date, so it is negative for an order placed in the past;
	 * getDurationString takes the absolute value.
	 */
	public Duration getOutstandingTime()
	{
		if (orderDate == null)
			return null;
		return Duration.between(Instant.now(), orderDate);
	}
	
	public String getTimerString()
	{
		refreshTimerIfRequired();
		return remainingString;
	}
	
	public Urgency getUrgency()
	{
		refreshTimerIfRequired();
		return urgency;
	}
	
	/**
	 * Shared throttle for the timer text and urgency: both are recomputed only once the previous
	 * refresh is more than a minute old.
	 */
	private void refreshTimerIfRequired()
	{
		Instant now = Instant.now();
		if (now.isAfter(refreshRemainingTime))
		{
			refreshRemainingTime = now.plus(1, ChronoUnit.MINUTES);
			refreshUrgency(now, refreshRemainingTime());
		}
	}
	
	/**
	 * With items still to pack and a due date, the text says "due in" or "overdue for" and the
	 * remaining time is returned; otherwise the text says how long the order has been open and
	 * null is returned, so urgency cannot be OVERDUE.
	 */
	private Duration refreshRemainingTime()
	{
		if (outstPackQty > 0 && dueDate != null)
		{
			Duration remainingTime = getRemainingTime();
			if (remainingTime != null)
			{
				if (remainingTime.isNegative())
					remainingString = MessageFormat.format(OVERDUE_FOR, getDurationString(remainingTime));
				else
					remainingString = MessageFormat.format(DUE_IN, getDurationString(remainingTime));
			}
			else
				remainingString = NOT_APPLICABLE;
			return remainingTime;
		}
		else
		{
			Duration time = getOutstandingTime();
			remainingString = time != null ? MessageFormat.format(OPEN_FOR, getDurationString(time)) : NOT_APPLICABLE;
			return null;
		}
	}
		
	/**
	 * Checks run from most to least severe, so an overdue order reports OVERDUE even past its
	 * critical and warning dates; with nothing left to pack, urgency is always NONE.
	 */
	private void refreshUrgency(Instant now, Duration remainingTime)
	{
		if (outstPackQty > 0)
		{
			if (remainingTime != null && remainingTime.isNegative())
				urgency = Urgency.OVERDUE;
			else if (criticalDate != null && now.isAfter(criticalDate))
				urgency = Urgency.CRITICAL;
			else if (warningDate != null && now.isAfter(warningDate))
				urgency = Urgency.ALERT;
			else if (remainingTime == null && warningDate == null && criticalDate == null)
				urgency = Urgency.NONE;
			else
				urgency = Urgency.NORMAL;
		}
		else
			urgency = Urgency.NONE;		
	}	

	//String may not be updated when data is translated, need to call this on change of language
	public void refreshQueryString()
	{
		// Fields are separated by newlines, and search words never contain whitespace, so a word
		// cannot match across the join of two fields.
		StringBuilder builder = new StringBuilder();

		builder.append(getOrderTypeString().toUpperCase());
		builder.append('\n');
		builder.append(getOrderStatusString().toUpperCase());
		builder.append('\n');
		builder.append(getTransNum().toUpperCase());
		builder.append('\n');
		builder.append(getCustOrderNum().toUpperCase());
		builder.append('\n');
		builder.append(getDocketNum().toUpperCase());
		builder.append('\n');
		builder.append(getOrderDateString().toUpperCase());
		builder.append('\n');
		builder.append(getCustomer().toUpperCase());
		builder.append('\n');
		builder.append(getPhone().toUpperCase());
		builder.append('\n');
		builder.append(getMobile().toUpperCase());
		builder.append('\n');
		builder.append(getEmail().toUpperCase());
		builder.append('\n');
		builder.append(getAddress().toUpperCase());
		builder.append('\n');
		builder.append(getCarrier().toUpperCase());
		builder.append('\n');
		builder.append(getServiceType().toUpperCase());
		builder.append('\n');
		builder.append(getSLA().toUpperCase());
		builder.append('\n');

		queryString = builder.toString();
	}

	/**
	 * Every non-empty word must occur somewhere in the query string, e.g. "smith 0412" matches
	 * only if both appear; blank text leaves found false and matches nothing.
	 */
	public boolean search(String text)
	{
		boolean found = false;
		String[] words = text.trim().toUpperCase().split("\\s+");
		for (String word : words)
		{
			if (word.length() > 0)
			{
				found = queryString.contains(word);
				if (!found)
					return false;
			}
		}
		return found;
	}
	
	/**
	 * Joins the non-empty parts with newlines, with the postcode on the state's line, e.g. city
	 * "Perth", state "WA", postcode "6000" gives "Perth\nWA 6000".
	 */
	private static String generateAddress(String company, String address1, String address2, String city, String state, String postcode, String country)
	{
		StringBuilder builder = new StringBuilder();
		if (!StringUtils.isNullOrEmpty(company))
			builder.append(company);
		if (!StringUtils.isNullOrEmpty(address1))
		{	if (builder.length() > 0)
				builder.append('\n');
			builder.append(address1);
		}
		if (!StringUtils.isNullOrEmpty(address2))
		{	if (builder.length() > 0)
				builder.append('\n');
			builder.append(address2);
		}
		if (!StringUtils.isNullOrEmpty(city))
		{	if (builder.length() > 0)
				builder.append('\n');
			builder.append(city);
		}
		if (!StringUtils.isNullOrEmpty(state))
		{	if (builder.length() > 0)
				builder.append('\n');
			builder.append(state);
		}
		if (!StringUtils.isNullOrEmpty(postcode))
		{
			if (!StringUtils.isNullOrEmpty(state))
				builder.append(' ');
			else if (builder.length() > 0)
				builder.append('\n');
			builder.append(postcode);
		}
		if (!StringUtils.isNullOrEmpty(country))
		{	if (builder.length() > 0)
				builder.append('\n');
			builder.append(country);
		}
		return builder.toString();
	}

	/**
	 * Only a pickup order with nothing left to pack is waiting for collection; every other order
	 * is ready to pack.
	 */
	private static OrderStatus getStatus(OrderType orderType, long qtyToPack)
	{		
		if (orderType == OrderType.CustomerPickup && qtyToPack <= 0)
			return OrderStatus.WaitingForCollection;
		return OrderStatus.ReadyToPack;
	}

	/**
	 * Example: 200 minutes has no whole day, gives 3 hours with 20 left and shows as 3 hours 20
	 * minutes; 3000 minutes gives 2 days, reaches the day threshold and returns at once.
	 */
	private static String getDurationString(Duration duration)
	{
		// The absolute value lets overdue and open-for durations display as positive amounts;
		// toMinutes truncates any partial minute.
		long minutes = Math.abs(duration.toMinutes());
		StringBuilder result = new StringBuilder();
		int units = 0;
		if (units < MAX_DISPLAY_UNITS && minutes >= MINUTES_PER_DAY)
		{
			long days = minutes / MINUTES_PER_DAY;
			if (units > 0)
				result.append(' ');
			result.append(MessageFormat.format((days == 1 ? DAY_FORMAT : DAYS_FORMAT), days));
			minutes = (minutes % MINUTES_PER_DAY);
			units++;
			if (days >= DAYS_ROUND_THRESHOLD)
				return result.toString();
		}
		if (units < MAX_DISPLAY_UNITS && minutes > MINUTES_PER_HOUR)
		{
			long hours = minutes / MINUTES_PER_HOUR;
			if (units > 0)
				result.append(' ');
			result.append(MessageFormat.format((hours == 1 ? HOUR_FORMAT : HOURS_FORMAT), hours));
			minutes = (minutes % MINUTES_PER_HOUR);
			units++;
			if (hours >= HOURS_ROUND_THRESHOLD)
				return result.toString();
		}
		// Zero minutes with no larger unit still prints a minutes value, so the text is never
		// empty.
		if (units < MAX_DISPLAY_UNITS && (units == 0 || minutes > 0))
		{
			if (units > 0)
				result.append(' ');
			result.append(MessageFormat.format((minutes == 1 ? MINUTE_FORMAT : MINUTES_FORMAT), minutes));
		}
		return result.toString();
	}
	
	/**
	 * Empty or unparseable text gives null rather than an exception, and callers treat a null date
	 * as absent.
	 */
	public static Instant getInstant(String dateString)
	{
		if (dateString.isEmpty())
			return null;
		try
		{
			return INSTANT_CREATOR.parse(dateString, Instant::from);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * True only on the despatch cutoff day at or after the soft cutoff hour, when that hour is not
	 * negative and the agreement has a non-empty warning message.
	 */
	public boolean needPromptSLASoftCutoffWarning()
	{
		return serviceLevelAgreement != null && 
				serviceLevelAgreement.getSoftCufoffHour() >= 0 &&
				LocalDate.now().equals(despatchCutoffDate) &&
				LocalDateTime.now().getHour() >= serviceLevelAgreement.getSoftCufoffHour() &&
				serviceLevelAgreement.getCutoffWarningMessage() != null &&
				!serviceLevelAgreement.getCutoffWarningMessage().isEmpty();
	}
	
	/**
	 * Passed when the cutoff date is before today, or is today and the current hour has reached a
	 * hard cutoff hour above zero; a hard hour of zero disables the same-day check.
	 */
	public boolean hasPassedSLAHardCutoff()
	{
		return serviceLevelAgreement != null && despatchCutoffDate != null &&
				((despatchCutoffDate.equals(LocalDate.now()) &&
				serviceLevelAgreement.getHardCutoffHour() > 0 &&
				LocalDateTime.now().getHour() >= serviceLevelAgreement.getHardCutoffHour()) ||
				despatchCutoffDate.isBefore(LocalDate.now()));
	}

	public boolean getRejectOrderOnMissedPickup()
	{
		return serviceLevelAgreement != null && serviceLevelAgreement.getRejectOrderOnMissedPickup();
	}

	public ServiceLevelAgreement getServiceLevelAgreement()
	{
		return serviceLevelAgreement;
	}
	
	public long getVhIdx()
	{
		return vhIdx;
	}
	
	public long getOriginStoreIdx()
	{
		return originStoreIdx;
	}
}
