/*
 * Loads one service level agreement's settings in its constructor by reading SLA_PARAMETERS joined
 * to REFCODE for the given index. Any unset hour or minute value stays -1, both from the field
 * defaults and from COALESCE in the query. A failed load is logged and leaves those defaults.
 * isInsideDespatchHours compares the current time against the cutoff and resume hours.
 * authoriseDespatch builds on it, asking the user to continue and demanding a security permission
 * when outside hours. getDespatchCutoffDate counts back over courier pickup days from an expected
 * delivery date.
 */
package jpos.custorder;

import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.SqlQuery;

public class ServiceLevelAgreement {
	private long slaidx;
	private String code;
	private String name;
	
	/**
	 * -1 marks a setting as not configured; several methods check for values below zero.
	 */
	private int warningMins = -1;
	private int criticalMins = -1;
	private int overdueMins = -1;
	
	private boolean priorityFlag = false;
	private int orderCutoffHour = -1;
	private int despatchCutoffhour = -1;
	private int despatchResumeHour = -1;
	
	private int daysPriorToExpectedDateToCutoffDespatch = -1;
	/**
	 * Stays null when PICKUP_DAYS is null or empty, which makes getDespatchCutoffDate return null.
	 */
	private List<DayOfWeek> courierPickupDays;
	
	private int softCutoffHour = -1;
	private int hardCutoffHour = -1;
	
	private boolean rejectOrderOnMissedPickup = false;
	private String cutoffWarningMessage;
	
	public ServiceLevelAgreement(long slaidx) {
		this.slaidx = slaidx;
		
		loadFromDatabase();
	}
	

	private void loadFromDatabase() {
		// load from database
		try {
			try(SqlQuery query = new SqlQuery(SP.sParams.conn, 
					"SELECT R.CODE, R.NAME, COALESCE(P.WARNING_MINUTES, -1) as WARNING_MINUTES, COALESCE(P.CRITICAL_MINUTES, -1) as CRITICAL_MINUTES, COALESCE(P.OVERDUE_MINUTES, -1) as OVERDUE_MINUTES, "
					+ "P.PRIORITY_FLAG, COALESCE(P.CUTOFF_HOUR, -1) as CUTOFF_HOUR, COALESCE(P.DESP_CUTOFF_HOUR, -1) as DESP_CUTOFF_HOUR, COALESCE(P.DESP_RESUME_HOUR, -1) as DESP_RESUME_HOUR, "
					+ "COALESCE(P.CUTOFF_DAYS, -1) as CUTOFF_DAYS, P.PICKUP_DAYS, COALESCE(P.SOFT_CUTOFF, -1) as SOFT_CUTOFF, COALESCE(P.HARD_CUTOFF, -1) as HARD_CUTOFF, P.REMOVE_ORDER_ON_MISS_PICKUP, P.CUTOFF_WARNING_MESSAGE "
					+ "FROM SLA_PARAMETERS P "
					+ "LEFT JOIN REFCODE R ON R.RCIDX = P.SLA_IDX WHERE P.SLA_IDX = " + slaidx);) {
				// Only the first row is read; with no row, code and name stay null and every
				// number keeps its default.
				if (query.next()) {
					this.code = query.getString("CODE");
					this.name = query.getString("NAME");
					this.warningMins = query.getInt("WARNING_MINUTES");
					this.criticalMins = query.getInt("CRITICAL_MINUTES");
					this.overdueMins = query.getInt("OVERDUE_MINUTES");
					this.priorityFlag = query.getBoolean("PRIORITY_FLAG");
					this.orderCutoffHour = query.getInt("CUTOFF_HOUR");
					this.despatchCutoffhour = query.getInt("DESP_CUTOFF_HOUR");
					this.despatchResumeHour= query.getInt("DESP_RESUME_HOUR");
					this.daysPriorToExpectedDateToCutoffDespatch = query.getInt("CUTOFF_DAYS");
					this.softCutoffHour = query.getInt("SOFT_CUTOFF");
					this.hardCutoffHour = query.getInt("HARD_CUTOFF");
					this.rejectOrderOnMissedPickup = query.getBoolean("REMOVE_ORDER_ON_MISS_PICKUP");
					this.cutoffWarningMessage = query.getString("CUTOFF_WARNING_MESSAGE");
					
					if (query.getString("PICKUP_DAYS") != null 
							&& !query.getString("PICKUP_DAYS").isEmpty()) {
						this.courierPickupDays = new ArrayList<>();
						// Each comma-separated entry is an ISO day number passed to DayOfWeek.of,
						// so "1,3,5" gives Monday, Wednesday and Friday. A padded, non-numeric or
						// out-of-range entry throws, and the catch below logs it, leaving the list
						// holding only the days parsed before the error.
						for (String day : query.getString("PICKUP_DAYS").split(",")) {
							this.courierPickupDays.add(DayOfWeek.of(Integer.valueOf(day)));
						}
					}
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}
	
	/**
	 * Example with cutoff 22 and resume 6, which spans midnight. At 23:00, now is not before
	 * today's 06:00, so resume moves to tomorrow 06:00; 23:00 lies in [22:00, 06:00) and the
	 * method returns false. At 03:00, cutoff moves back to yesterday 22:00, giving false again.
	 * When cutoff and resume are equal the window is empty, so it always returns true.
	 */
	private boolean isInsideDespatchHours() {
		if (despatchCutoffhour < 0 || despatchResumeHour < 0) {
			// not enabled so always despatch!
			return true;
		} else {
			Date now = new Date();
			
			Calendar cutoff = Calendar.getInstance();
			cutoff.setTime(now);
			cutoff.set(Calendar.HOUR_OF_DAY, despatchCutoffhour);
			cutoff.set(Calendar.MINUTE, 0);
			cutoff.set(Calendar.SECOND, 0);
			cutoff.set(Calendar.MILLISECOND, 0);
			
			Calendar resume = Calendar.getInstance();
			resume.setTime(cutoff.getTime());
			resume.set(Calendar.HOUR_OF_DAY, despatchResumeHour);

			if (despatchCutoffhour > despatchResumeHour) {
				// span midnight - push resume time forward, or cutoff back if already past midnight
				if (now.getTime() < resume.getTime().getTime()) {
					cutoff.add(Calendar.DATE, -1);
				} else {
					resume.add(Calendar.DATE, 1);
				}
			}
			
			// outside despatch hours if time is after cutoff and before resume
			if (now.getTime() >= cutoff.getTime().getTime() && now.getTime() < resume.getTime().getTime()) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public boolean authoriseDespatch(PosFrame parent) {
		// make sure we are within despatch hours
		if (!isInsideDespatchHours()) {
			// Any answer other than 0 cancels the despatch. Confirming without the permission
			// shows the dialog again, so the loop ends only on a cancel or a passed security
			// check.
			do {
				// ask to book labels anyway
				DlgMessage dlgMessage = new DlgMessage(parent,
						SP.getRS("Outside_Despatch_Hours_Title"),
						MessageFormat.format(SP.getRS("Outside_Despatch_Hours_Message")
								,this.name
								,this.format24To12Hour(this.despatchCutoffhour)
								,this.format24To12Hour(this.despatchResumeHour))
						, 
						2, 2);
				// overwrite Ok text to confirm
				dlgMessage.getOkButton().setText(SP.getRS("Continue_Booking"));
				dlgMessage.setCloseAction(2);
				int response = dlgMessage.showMessage();
				if (response != 0) {
					return false;
				}
			} while (!Security.hasSecurity(parent, 11172L, parent.getUser().getMemidx(), 2, true)); // security option to despatch outside SLA hours
			
			// override -> can despatch
			return true; 
		} else {
			return true;
		}
	}
	
	/**
	 * Example: 0 gives 12 with the AM text, 12 gives 12 with the PM text, and 15 gives 3 with the
	 * PM text. An unset -1 or any value above 23 gives an empty string.
	 */
	public String format24To12Hour(int hour) {
		if (hour < 0 || hour > 23) {
			return "";
		}
		
		if (hour < 12) {
			if (hour == 0) {
				hour = 12;
			}
			return MessageFormat.format(SP.getRS("Hour_AM"), String.valueOf(hour));
		} else {
			if (hour > 12) {
				hour = hour - 12;
			}
			return MessageFormat.format(SP.getRS("Hour_PM"), String.valueOf(hour));
		}
	}

	// last despatch date before the expected delivery date, counted in courier pickup days
	public static LocalDate getDespatchCutoffDate(ServiceLevelAgreement sla, LocalDate expectedDeliveryDate) {
		// A null delivery date or no configured pickup days gives null, not a date.
		if (expectedDeliveryDate == null) {
			return null;
		}
		
		if (sla.courierPickupDays == null
				|| sla.courierPickupDays.isEmpty()) {
		   return null;	
		} else if (sla.daysPriorToExpectedDateToCutoffDespatch == 0 
				&& sla.courierPickupDays.contains(expectedDeliveryDate.getDayOfWeek())) {
			// zero days and despatching ON delivery date is ok
			return expectedDeliveryDate;
		} else {
			// minus no of days until last despatch date
			LocalDate cutOffDate = null;
			
			// Steps back one day at a time, counting pickup days. Example: 2 days, pickups on
			// Mon/Wed/Fri, delivery on Friday: Thursday is skipped, Wednesday counts 1, Tuesday is
			// skipped, Monday counts 2, so the result is Monday. With 0 days and a non-pickup
			// delivery day, the result is the nearest earlier pickup day. With the unset value -1
			// the loop runs once and returns the day before delivery.
			int dayCount = 1;
			int pickupDayCount = 0;
			do {
				cutOffDate = expectedDeliveryDate.minusDays(dayCount);
				if (sla.courierPickupDays.contains(cutOffDate.getDayOfWeek())) {
					pickupDayCount ++;
				}
				
				dayCount ++;
			} while (pickupDayCount < sla.daysPriorToExpectedDateToCutoffDespatch 
					|| (sla.daysPriorToExpectedDateToCutoffDespatch == 0 && pickupDayCount < 1));
			return cutOffDate;
		}
	}

	/**
	 * Instance shortcut that passes this agreement to the static form.
	 */
	public LocalDate getDespatchCutoffDate(LocalDate expectedDeliveryDate) {
		return getDespatchCutoffDate(this, expectedDeliveryDate);
	}
	
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public int getWarningMins() {
		return warningMins;
	}

	public int getCriticalMins() {
		return criticalMins;
	}

	public int getOverdueMins() {
		return overdueMins;
	}

	public boolean isPriorityFlag() {
		return priorityFlag;
	}

	public int getOrderCutoffHour() {
		return orderCutoffHour;
	}

	public int getDespatchCutoffhour() {
		return despatchCutoffhour;
	}

	public int getDespatchResumeHour() {
		return despatchResumeHour;
	}

	public boolean getRejectOrderOnMissedPickup() {
		return rejectOrderOnMissedPickup;
	}

	public String getCutoffWarningMessage() {
		return this.cutoffWarningMessage;
	}
	
	public int getSoftCufoffHour() {
		return this.softCutoffHour;
	}
	
	public int getHardCutoffHour() {
		return this.hardCutoffHour;
	}
}
