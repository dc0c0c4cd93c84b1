package jpos.labelprinting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.StringUtils;

public class PrinterLabelFactory {
	
	public static final String SKU_LABEL_KEY = "K";
	public static final String HEADER_LABEL_KEY = "H";
	
	private static final String UNICODE_END_OF_TEXT = "\u0003";
	private static final String BULK_PRINT_PROC = "POSREPS.BulkLabelPrint";
	private static final String BYPASS_GENREP_CHECK_STRING = "-1";
	
	public static class ReportException extends Exception {
		public ReportException(String message) {
			super(message);
		}
		public ReportException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	public static SkuLabel createSkuLabel(long skuidx, Timestamp priceDate) {
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
				"SELECT S.STYLECODE, C.CLRCODE, C.CLRNAME, K.SIZEVAL, S.NAME, DB.CODE " +
				"FROM STYLE S, CLR C, SKU K, DEFAULT_BARCODE DB " +
				"WHERE S.STYLEIDX = C.STYLEIDX AND C.CLRIDX = K.CLRIDX AND K.SKUIDX = DB.SKUIDX AND K.SKUIDX = ?")) {
			stmt.setLong(1, skuidx);
			try (ResultSet rs = stmt.executeQuery()) {
				if(rs.next()) {
					return new SkuLabel(skuidx, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), priceDate);
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return null;
	}
	
	public static HeaderLabel createHeaderLabel(String rcIdxList) {
		String[] rcIdxListSplit = StringUtils.nullToEmpty(rcIdxList).split(",", -1);
		Vector<Reference> referenceList = new Vector<Reference>();
		for(String rcIdxStr : rcIdxListSplit) {
			long rcIdx = PosUtils.longVal(rcIdxStr);
			if(rcIdx > 0) {
				referenceList.add(new Reference(rcIdx));
			} else {
				referenceList.add(new Reference("", "", 0));
			}
		}
		return (!referenceList.isEmpty() ? new HeaderLabel(referenceList) : null);
	}
	
	public static PrinterLabel createLabel(String labelData) {
		return createLabel(labelData, null);
	}
	
	public static PrinterLabel createLabel(String labelData, Timestamp labelDate) {
		String[] keyVal = StringUtils.nullToEmpty(labelData).split(":");
		PrinterLabel label;
		if(labelDate == null) {
			labelDate = new Timestamp(new Date().getTime());
		}
		switch (keyVal[0].trim().toUpperCase()) {
		case SKU_LABEL_KEY:
			if(keyVal.length < 2) {
				return null;
			}
			String[] skuAndQty = keyVal[1].split(",");
			long skuIdx = PosUtils.longVal(skuAndQty[0]);
			if(skuIdx > 0) {
				label = createSkuLabel(skuIdx, labelDate);
				if(label != null && skuAndQty.length > 1) {
					int qty = Math.max(PosUtils.intVal(skuAndQty[1]), 1);
					label.setPrintQuantity(qty);
				}
			} else {
				return null;
			}
			break;
		case HEADER_LABEL_KEY:
			if(keyVal.length < 2) {
				return null;
			}
			label = createHeaderLabel(keyVal[1]);
			break;
		default:
			return null;
		}
		return label;
	}
	
	public static Vector<PrinterLabel> createLabelList(String allLabelData, LabelFormat format, Timestamp labelDate, int qtyPerUnit, float extraFactor) {
		Vector<PrinterLabel> labels = new Vector<PrinterLabel>();
		//Use a copy of the format instead of a shared instance
		LabelFormat formatCopy = (format != null ? format.copy() : null);
		Timestamp labelDateCopy = (labelDate != null ? new Timestamp(labelDate.getTime()) : null);
		
		PrinterLabel label;
		for (String labelData : allLabelData.split(";")) {
			label = createLabel(labelData, labelDateCopy);
			if (label != null) {
				label.setLabelFormat(formatCopy);
				label.setPrintQuantity(Math.round(label.getPrintQuantity() * qtyPerUnit * extraFactor));
				labels.add(label);
			}
		}
		return labels;
	}
	
	public static Vector<PrinterLabel> executeBulkLabelReport(LabelFormat format, Timestamp priceDate, int qtyPerUnit,
			LabelEnums.PrintLevel printLevel, float extraFactor, String sqlWhere, long memIdx) throws ReportException {
		StringBuffer repCommand = new StringBuffer();
		repCommand.append(memIdx).append(UNICODE_END_OF_TEXT);
		
		// 1 copy of each label with multiplier in "quantity" field passed into createLabelList() method
		repCommand.append(1).append(UNICODE_END_OF_TEXT);
		repCommand.append(BYPASS_GENREP_CHECK_STRING).append(UNICODE_END_OF_TEXT);
		repCommand.append(sqlWhere).append(UNICODE_END_OF_TEXT);
		repCommand.append(" ").append(UNICODE_END_OF_TEXT); // print date sql is not required
		repCommand.append(printLevel.getKey()).append(UNICODE_END_OF_TEXT);
		
		String result;
		try {
			result = SP.sParams.OnlineReportProvider.executeAndReturnReport(BULK_PRINT_PROC, repCommand.toString());
		} catch (Exception e) {
			throw new ReportException(SP.getRS("Label_Print_Bulk_Report_Error"), e);
		}
		
		int startIndex = result.indexOf('!');
		int endIndex = result.lastIndexOf('!');
		if(startIndex < 0 || startIndex == endIndex) {
			// Row delimiter not found or there is a single row delimiter
			throw new ReportException(SP.getRS("Label_Print_Bulk_Report_Format_Error"));
		}
		result = result.substring(startIndex + 1, endIndex);

		return createLabelList(result, format, priceDate, qtyPerUnit, extraFactor);
	}
}
