/*
 * Keeps, as a lazily created singleton, the store's configured voucher gateway and answers
 * database lookups about gateway voucher numbers. The constructor reads the active gateway record
 * once. A gatewayRcidx of -1 means there is no gateway, and the lookup methods then return false,
 * "" or the input unchanged. The IVoucherGateway itself is built on demand by getGateway through
 * the factory of its GatewayType and cached until clearInstance closes it and drops the singleton,
 * so the next getInstance reads the configuration again. Range and mapping lookups query on each
 * call and log SQL errors instead of throwing them.
 */
package jpos.voucher;

import java.awt.Window;
import java.sql.SQLException;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.voucher.vii.ViiGateway;

public class VoucherGatewayManager
{
	private static VoucherGatewayManager instance;
	
	private long gatewayRcidx;
	private GatewayType type;
	
	/**
	 * Maps the id stored in the record's EXTEND column to a factory. Ids with no match resolve to
	 * UNKNOWN, whose factory returns null, so no gateway is built for them.
	 */
	private enum GatewayType
	{
		UNKNOWN("", "Unknown", (long rcIdx) -> null),
		VII("0", "Vii", (long rcIdx) -> new ViiGateway(rcIdx));
		
		private String id;
		private String name;
		private IGatewayCreator gatewayCreator;
		
		private GatewayType(String id, String name, IGatewayCreator gatewayCreator)
		{
			this.id = id;
			this.name = name;
			this.gatewayCreator = gatewayCreator;
		}
		
		public String getId() { return id; }
		public String getName() { return name; }
		
		public IVoucherGateway createGateway(long rcIdx) throws VoucherGatewayException { return gatewayCreator.create(rcIdx); }
		
		public static GatewayType getById(String id)
		{
			for(GatewayType gate : values())
			{
				if(gate.getId().equals(id))
					return gate;
			}
			
			return UNKNOWN;
		}
	}
	
	private IVoucherGateway gateway = null;
	
	
	private VoucherGatewayManager()
	{
		// Only the first row returned is used. With no row or a failed query, gatewayRcidx becomes
		// -1 and type stays null.
		try(SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT R.RCIDX, R.EXTEND FROM REFCODE R WHERE R.\"ACTIVE\" = 1 AND R.RGIDX = 454"))
		{
			if(qry.next())
			{
				gatewayRcidx = qry.getLong("RCIDX");
				type = GatewayType.getById(qry.getString("EXTEND"));
			}
			else
			{
				gatewayRcidx = -1;
			}
		}
		catch(SQLException e)
		{
			// failure initializing gateway - set -1 to fall back to no gateway
			gatewayRcidx = -1;
		}
	}
	
	public long getGatewayRcidx() { return gatewayRcidx; }
	public String getGatewayTypeName() { return type != null ? type.getName() : ""; }
	
	public IVoucherGateway getGateway() { return getGateway(null); }
	public IVoucherGateway getGateway(Window errorMessageParent)
	{
		// A failed or null creation leaves gateway null, so the next call tries again. The error
		// dialog appears only when a parent window is given.
		if(gateway == null && gatewayRcidx > 0)
		{
			try
			{
				gateway = type != null ? type.createGateway(gatewayRcidx) : null;
			}
			catch(VoucherGatewayException e)
			{
				if(errorMessageParent != null)
				{
					DlgMessage.showMessage(errorMessageParent, MessageFormat.format(SP.getRS("voucher_gateway_not_available"), "\n", type.getName(), e.getMessage()),
							SP.getRS("Error"), 0);
				}
			}
		}
		
		return gateway;
	}
	
	
	public static boolean isGatewayInUse()
	{
		return getInstance().getGatewayRcidx() > 0;
	}
	
	public static boolean isGatewayReady() { return isGatewayReady(null); }
	public static boolean isGatewayReady(Window errorMessageParent) { return getInstance().getGateway(errorMessageParent) != null; }
	
	public static String getMappedVoucher(String voucherNumber)
	{
		// Non-numeric input returns "" without querying. The GATEWAY_NUM > '' test skips rows
		// whose gateway number is empty or null.
		if(!voucherNumber.matches("^[0-9]+$"))
			return "";
		
		try(SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT GATEWAY_NUM FROM VOUCHER_GATEWAY_MAP WHERE INTERNAL_NUM = ? AND GATEWAY_NUM > ''", voucherNumber))
		{
			if(qry.next())
				return qry.getString("GATEWAY_NUM");
			else
				return "";
		}
		catch(SQLException e)
		{
			PosUtils.logError(e);
			return "";
		}
	}
	
	public double limitVoucherValue(double value)
	{
		if(getGatewayRcidx() > 0 && getGateway() != null)
		{
			// Bounds of zero or less count as unset. With min 10 and max 500, 5 becomes 10, 700
			// becomes 500 and 50 stays 50.
			if(gateway.getMinValue() > 0 && value < gateway.getMinValue())
			{
				return gateway.getMinValue();
			}
			else if(gateway.getMaxValue() > 0 && value > gateway.getMaxValue())
			{
				return gateway.getMaxValue();
			}
			else
			{
				return value;
			}
		}
		else
		{
			return value;
		}
	}
	
	public boolean isValidGatewayVoucher(String voucherNumber)
	{
		if(getGatewayRcidx() <= 0 || voucherNumber == null)
			return false;
		
		if(!voucherNumber.matches("^[0-9]+$"))
			return false;
		
		// A range matches when the number starts with PREFIX and has exactly LENGTH digits. With
		// prefix 6001 and length 16, a 16-digit number starting 6001 passes, but a 12-digit one
		// does not.
		try(SqlQuery qry = new SqlQuery(SP.sParams.conn, 
				"SELECT 1 FROM VOUCHER_GATEWAY_RANGE WHERE VOUCHER_GATEWAY_IDX = ? AND ? LIKE PREFIX || '%' AND LENGTH = ? ORDER BY IDX",
				getGatewayRcidx(), voucherNumber, voucherNumber.length()))
		{
			return qry.next();
		}
		catch(SQLException e)
		{
			PosUtils.logError(e);
			return false;
		}
	}
	
	public String getGatewayVoucherScanSkuBarcode(String voucherNumber)
	{
		if(getGatewayRcidx() <= 0 || voucherNumber == null)
			return "";
		
		if(!voucherNumber.matches("^[0-9]+$"))
			return "";
		
		// Returns the barcode of the scan SKU of the first matching range by IDX, or "" when no
		// range that has a scan SKU matches.
		try(SqlQuery qry = new SqlQuery(SP.sParams.conn, 
				"SELECT B.CODE FROM VOUCHER_GATEWAY_RANGE R JOIN BARCODE B ON R.SCAN_SKUIDX = B.SKUIDX WHERE"
				+ " R.VOUCHER_GATEWAY_IDX = ? AND ? LIKE R.PREFIX || '%' AND R.LENGTH = ? AND R.SCAN_SKUIDX IS NOT NULL ORDER BY IDX",
				getGatewayRcidx(), voucherNumber, voucherNumber.length()))
		{
			if(qry.next())
				return qry.getString("CODE");
			else
				return "";
		}
		catch(SQLException e)
		{
			PosUtils.logError(e);
			return "";
		}
	}
	
	
	public static VoucherGatewayManager getInstance()
	{
		if(instance == null)
		{
			// created on first use, since the constructor needs the database connection
			instance = new VoucherGatewayManager();
		}
		
		return instance;
	}
	
	public static void clearInstance() throws Exception
	{
		if(instance != null)
		{
			if(instance.gateway != null)
				instance.gateway.close();
			
			instance = null;
		}
	}
}
