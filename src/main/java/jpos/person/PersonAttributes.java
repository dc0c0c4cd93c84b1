package jpos.person;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.browser.ListWrapper;

/**
 * Loads every person attribute list once, in the constructor, from the database and settings; the
 * getters only read the cached results and are exposed to the browser through JsAccessible.
 */
public class PersonAttributes {
	private ListWrapper<String> referenceOrds = new ListWrapper<>(new ArrayList<>());
	private Map<String, ReferenceGroup> referenceGroups = new HashMap<>();
	private ListWrapper<CustomDataTemplate> customDataTemplates = new ListWrapper<>(new ArrayList<>());
	private Map<String, CustomDataField> customDataFields = new HashMap<>();
	private ArrayList<ListValue> countries = new ArrayList<>();
	private Map<String,String> countryCodes = new HashMap<>();
	private ArrayList<ListValue> genders = new ArrayList<>();
	private ArrayList<ListValue> taxExemptionReasons = new ArrayList<>();
	private Map<String,String> taxExemptionReasonCodes = new HashMap<>();

	public PersonAttributes() throws SQLException {
		//get the list of Reference Groups that are allowed to be tracked against a person in branch settings
		HashMap<Long, Integer> paramGrps = new HashMap<>();
		String posPersonRefs = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.POS_PERSON_REFERENCES);
		if (posPersonRefs != null && posPersonRefs.length() > 0) {
			// The setting holds entries separated by "@", each entry being "rgIdx,flag". Every
			// entry must contain a comma, or vals[1] throws. A repeated rgIdx keeps its last flag.
			String[] grps = posPersonRefs.split("@");
			if (grps != null && grps.length > 0) {
				for (int i = 0; i < grps.length; i++) {
					String[] vals = grps[i].split(",");
					paramGrps.put(PosUtils.longVal(vals[0]), PosUtils.IntegerVal(vals[1]));
				}
			}
		}

		try(SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT T.RG_ORD, T.RGIDX, G.S_NAME, G.L_NAME, " +
				"WT.RG_ORD AS WHSE_RG_ORD " +
				"FROM REFTBL T " +
				"JOIN REFGRP G ON T.RGIDX = G.RGIDX " +
				"LEFT JOIN REFTBL WT ON WT.TBLIDX = 18 " +
				"AND T.RGIDX = WT.RGIDX " +
				"WHERE T.TBLIDX = 12 " +
				"ORDER BY T.RG_ORD")) {
			while (sql.next()) {
				long rgIdx = sql.getLong("RGIDX");
				// Only groups named in the setting are loaded; all other groups in the query are
				// skipped.
				if (paramGrps.containsKey(rgIdx)) {
					ListValue defaultValue = null;
					String defaultRcidx = "";
					int whseOrd = sql.getInt("WHSE_RG_ORD");
					// A positive ord picks the REF<n> column of WHSE for the current store, e.g.
					// ord 3 reads REF3. If there is no store row, defaultRcidx stays "" and the
					// group gets no default.
					if (whseOrd > 0) {
						try(SqlQuery innerSql = new SqlQuery(SP.sParams.conn, "SELECT REF" + whseOrd + " AS RCIDX FROM WHSE WHERE WIDX = ?", SP.sParams.getStoreIdx())) {
							if (innerSql.next()) {
								defaultRcidx = innerSql.getString("RCIDX");
							}
						}
					}
					Vector<ListValue> references = new Vector<>();
					try(SqlQuery innerSql = new SqlQuery(SP.sParams.conn, "SELECT RCIDX, CODE, NAME " +
							"FROM REFCODE " +
							"WHERE RGIDX = ? " +
							"AND \"ACTIVE\" = 1 " +
							"ORDER BY NAME", rgIdx)) {
						while (innerSql.next()) {
							ListValue value = new ListValue(innerSql.getString("RCIDX"), innerSql.getString("NAME"), innerSql.getString("NAME"));
							references.add(value);
							// The first active reference whose id equals the store's code becomes
							// the default. If that code is inactive or absent, defaultValue stays
							// null.
							if (defaultValue == null
									&& !StringUtils.isNullOrEmpty(defaultRcidx)
									&& defaultRcidx.equals(value.getId())) {
								defaultValue = value;
							}
						}
					}
					// a setting value of 2 marks the group as editable
					ReferenceGroup grp = new ReferenceGroup(rgIdx, sql.getString("L_NAME"), (paramGrps.get(rgIdx) == 2), new ArrayList<>(references), defaultValue);
					// Groups are keyed by RG_ORD as a string. referenceOrds keeps the query's
					// RG_ORD order, so callers walk the groups in that order and look each one up
					// by ord.
					referenceGroups.put(sql.getString("RG_ORD"), grp);
					referenceOrds.getList().add(sql.getString("RG_ORD"));
				}
			}
		}
		List<CustomDataField> fields = null;
		String currentTemplateIdx = "";
		String currentTemplateName = "";
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT T.DDMTEMPLATEIDX, T.NAME, " +
				"F.DDMFIELDIDX, F.LABEL, F.TYPE, F.TAG_LIST_CONTROL_TYPE, F.MULTI_SELECT, F.TAG_LIST_RGIDX, F.TAG_LIST_CUSTOMIDX, F.FIELD_LENGTH, F.MIN_VALUE, F.MAX_VALUE " +
				"FROM PERSON_DDM_TEMPLATE T " +
				"JOIN PERSON_DDM_FIELD F ON T.DDMTEMPLATEIDX = F.DDMTEMPLATEIDX " +
				"WHERE T.AVAILABLE_TO_POS = 1 " +
				"AND F.ACTIVE = 1 " +
				"ORDER BY T.SEQ, T.DDMTEMPLATEIDX, F.SEQ, F.DDMFIELDIDX")) {
			while (sql.next()) {
				String templateIdx = sql.getString("DDMTEMPLATEIDX");
				// Control break: this only works because the query orders by template index, which
				// keeps each template's fields contiguous. The previous template is stored when
				// the index changes, and the last one is stored after the loop.
				if (!currentTemplateIdx.equals(templateIdx)) {
					// fields is null only before the first row, so an empty result adds no
					// templates. Because of the inner join, a template with no active fields never
					// appears.
					if (fields != null) {
						customDataTemplates.getList().add(new CustomDataTemplate(currentTemplateIdx, currentTemplateName, new ListWrapper<>(fields)));
					}
					fields = new ArrayList<>();
					currentTemplateIdx = templateIdx;
					currentTemplateName = sql.getString("NAME");
				}
				String type = sql.getString("TYPE");
				String tagListControlType = sql.getString("TAG_LIST_CONTROL_TYPE");
				String rgIdx = sql.getString("TAG_LIST_RGIDX");
				String customListIdx = sql.getString("TAG_LIST_CUSTOMIDX");
				List<ListValue> values = null;
				if (CustomDataField.TYPE_TAGLIST.equals(type)) {
					values = new ArrayList<>();
					// Predefined and adhoc lists both read custom list items by customListIdx.
					// Refcode lists read by rgIdx. Any other control type gets an empty list.
					if (CustomDataField.LIST_CONTROL_TYPE_PREDEFINED.equals(tagListControlType)
					|| CustomDataField.LIST_CONTROL_TYPE_ADHOC.equals(tagListControlType)) {
						try (SqlQuery listSql = new SqlQuery(SP.sParams.conn, "SELECT I.IDX, I.ITEM_VALUE, I.TRANSLATED_VALUE " +
								"FROM PERSON_DDM_CUSTOM_LIST_ITEM I " +
								"WHERE I.LISTIDX = ? " +
								"AND I.ACTIVE = 1 " +
								"ORDER BY COALESCE(I.TRANSLATED_VALUE, I.ITEM_VALUE)", customListIdx)) {
							while (listSql.next()) {
								values.add(new ListValue(listSql.getString("IDX"), listSql.getString("ITEM_VALUE"), listSql.getString("TRANSLATED_VALUE")));
							}
						}
					} else if (CustomDataField.LIST_CONTROL_TYPE_REFCODE.equals(tagListControlType)) {
						try (SqlQuery listSql = new SqlQuery(SP.sParams.conn, "SELECT R.RCIDX, R.NAME, R.TRANSLATED_NAME " +
								"FROM PERSON_DDM_REFERENCE R " +
								"WHERE R.RGIDX = ? " +
								"AND R.ACTIVE = 1 " +
								"ORDER BY COALESCE(R.TRANSLATED_NAME, R.NAME)", rgIdx)) {
							while (listSql.next()) {
								values.add(new ListValue(listSql.getString("RCIDX"), listSql.getString("NAME"), listSql.getString("TRANSLATED_NAME")));
							}
						}
					}
				}
				CustomDataField field = new CustomDataField(sql.getString("DDMFIELDIDX"),
						sql.getString("LABEL"),
						type,
						tagListControlType,
						sql.getBoolean("MULTI_SELECT"),
						rgIdx,
						customListIdx,
						sql.getInt("FIELD_LENGTH"),
						sql.getDouble("MIN_VALUE"),
						sql.getDouble("MAX_VALUE"),
						new ArrayList<>((values != null) ? values : new ArrayList<>()));
				fields.add(field);
				// Field ids index one map across all templates, so getField finds a field without
				// knowing its template.
				customDataFields.put(field.getId(), field);
			}
			if (fields != null) {
				customDataTemplates.getList().add(new CustomDataTemplate(currentTemplateIdx, currentTemplateName, new ListWrapper<>(fields)));
			}
		}
		List<Country> countryList = Country.getCountryList();
		for (Country country : countryList) {
			// Countries without a name are skipped. Names are keyed upper-cased with Locale.ROOT
			// so that getCountryCode matches them case-insensitively. If two countries share a
			// name, the later code wins.
			if (!StringUtils.isNullOrEmpty(country.getName())) {
				countries.add(new ListValue(country.getCode(), country.getName(), null));
				countryCodes.put(country.getName().toUpperCase(Locale.ROOT), country.getCode());
			}
		}
		// This is an alias of the field, so these adds fill genders directly.
		List<ListValue> genderList = genders;
		genderList.add(new ListValue("M", SP.getRS("Male"), null));
		genderList.add(new ListValue("F", SP.getRS("Female"), null));
		genderList.add(new ListValue("NS", SP.getRS("Non-specific"), null));
		List<ListValue> taxExemptReasonList = taxExemptionReasons;
		try(SqlQuery sqlTaxExempt = new SqlQuery(SP.sParams.conn, "SELECT EXEMPTIDX, DESCRIPT " +
				"FROM TAX_EXEMPT_REASONS " +
				"ORDER BY DESCRIPT ")) {
			while (sqlTaxExempt.next()) {
				// DESCRIPT serves as both value and display value.
				taxExemptReasonList.add(new ListValue(sqlTaxExempt.getString("EXEMPTIDX"), sqlTaxExempt.getString("DESCRIPT"), sqlTaxExempt.getString("DESCRIPT")));
				taxExemptionReasonCodes.put(sqlTaxExempt.getString("EXEMPTIDX"), sqlTaxExempt.getString("DESCRIPT"));
			}
		}
	}

	/**
	 * Retrieve a list of all the available reference group ords.
	 *
	 * @return	List<String> of Reference Group ords wrapped in a ListWrapper
	 */
	@JsAccessible
	public ListWrapper<String> getReferenceOrds() {
		return referenceOrds;
	}

	/**
	 * Retrieve the Reference Group that matches the supplied ord.
	 *
	 * @param ord	the numeric order of the Reference Group to retrieve
	 * @return	the ReferenceGroup object matching the supplied ord
	 */
	@JsAccessible
	public ReferenceGroup getReferenceGroup(String ord) {
		// Returns null when no loaded group has this ord.
		return referenceGroups.get(ord);
	}

	/**
	 * Return a list of the available Custom Data Templates.
	 *
	 * @return	List<CustomDataTemplate> of available Templates wrapped in a ListWrapper
	 */
	@JsAccessible
	public ListWrapper<CustomDataTemplate> getCustomDataTemplates() {
		return customDataTemplates;
	}

	@JsAccessible
	public CustomDataField getField(String fieldIdx) {
		return customDataFields.get(fieldIdx);
	}

	@JsAccessible
	public String getCountriesJSON() {
		Gson gson = new Gson();
		String json = gson.toJson(countries);
		return json;
	}

	@JsAccessible
	public String getCitiesJSON(String countryName) {
		Gson gson = new Gson();
		String json = gson.toJson(Location.getLocationList(countryName));
		return json;
	}

	@JsAccessible
	public String getCountryCode(String countryName) {
		if (StringUtils.isNullOrEmpty(countryName)) {
			return "";
		}
		// A name that is null, empty or unknown yields "", never null.
		return StringUtils.nullToEmpty(countryCodes.get(countryName.toUpperCase(Locale.ROOT)));
	}

	@JsAccessible
	public String getDefaultCountry() {
		return Settings.getCountry().getName();
	}

	@JsAccessible
	public String getTaxExemptionReasonCode(String taxExemptionReasonIdx) {
		if (StringUtils.isNullOrEmpty(taxExemptionReasonIdx)) {
			return "";
		}
		// The supplied idx is upper-cased with Locale.ROOT before the lookup and is compared with
		// EXEMPTIDX as stored. The result is the DESCRIPT, or "" when nothing matches.
		return StringUtils.nullToEmpty(taxExemptionReasonCodes.get(taxExemptionReasonIdx.toUpperCase(Locale.ROOT)));
	}

	@JsAccessible
	public String getGendersJSON() {
		Gson gson = new Gson();
		String json = gson.toJson(genders);
		return json;
	}

	@JsAccessible
	public String getTaxExemptionReasonsJSON() {
		Gson gson = new Gson();
		String json = gson.toJson(taxExemptionReasons);
		return json;
	}

	/**
	 * Inner class to contain a Reference Group object and its sub-values.
	 */
	public class ReferenceGroup {
		private long rgIdx;
		private String name;
		private boolean editable;
		private ArrayList<ListValue> references;
		private ListValue defaultValue;

		/**
		 * Constructor for the ReferenceGroup object that is called during the setup of
		 * the PersonAttributes object. It should not be necessary to directly call this.
		 *
		 * @param rgIdx		the unique index of the Reference Group
		 * @param name		the users recognizable name for the Reference Group
		 * @param editable	whether the Reference Group is editable
		 * @param references	the array of values associated with the ReferenceGroup
		 * @param defaultValue	the default value for the ReferenceGroup
		 */
		public ReferenceGroup(long rgIdx, String name, boolean editable, ArrayList<ListValue> references, ListValue defaultValue) {
			this.rgIdx = rgIdx;
			this.name = name;
			this.editable = editable;
			this.references = references;
			this.defaultValue = defaultValue;
		}

		/**
		 * Get the unique index of the Reference Group.
		 *
		 * @return	the index of the Reference Group
		 */
		@JsAccessible
		public long getRgIdx() {
			return rgIdx;
		}

		/**
		 * Get the recognizable name of the Reference Group.
		 *
		 * @return	the recognizable name of the Reference Group
		 */
		@JsAccessible
		public String getName() {
			return name;
		}

		@JsAccessible
		public boolean isEditable() {
			return editable;
		}

		/**
		 * Get the list of ListValues (Reference Group values).
		 *
		 * @return	JSON value containing the list of ListValues for the Reference Group
		 */
		@JsAccessible
		public String getValuesJSON() {
			Gson gson = new Gson();
			String json = gson.toJson(references);
			return json;
		}

		/**
		 * Get the default value of the Reference Group.
		 *
		 * @return	the default value of the Reference Group
		 */
		@JsAccessible
		public ListValue getDefault() {
			return defaultValue;
		}
	}

	/**
	 * One template available to the POS, with its active fields in the query's field order.
	 */
	public class CustomDataTemplate {
		private String id;
		private String name;
		private ListWrapper<CustomDataField> fields;

		public CustomDataTemplate(String id, String name, ListWrapper<CustomDataField> fields) {
			this.id = id;
			this.name = name;
			this.fields = fields;
		}

		@JsAccessible
		public String getId() {
			return id;
		}

		@JsAccessible
		public String getName() {
			return name;
		}

		@JsAccessible
		public ListWrapper<CustomDataField> getFields() {
			return fields;
		}
	}

	/**
	 * Describes one active custom field. values is filled only for tag lists; the length and range
	 * settings are passed through as read.
	 */
	public class CustomDataField {
		public static final String TYPE_TAGLIST = "TagList";
		public static final String TYPE_TEXT = "Text";
		public static final String TYPE_CHECKBOX = "Checkbox";
		public static final String TYPE_DATE = "Date";
		public static final String TYPE_NUMBER = "Number";
		public static final String TYPE_MEMO = "Memo";
		public static final String LIST_CONTROL_TYPE_PREDEFINED = "predefined";
		public static final String LIST_CONTROL_TYPE_ADHOC = "adhoc";
		public static final String LIST_CONTROL_TYPE_REFCODE = "refcode";

		private String id;
		private String name;
		private String type;
		private String listControlType;
		private boolean multiSelect;
		private String rgIdx;
		private String customListIdx;
		private int fieldLength;
		private double minValue;
		private double maxValue;
		private ArrayList<ListValue> values;

		public CustomDataField(String id, String name, String type, String listControlType, boolean multiSelect, String rgIdx, String customListIdx, int fieldLength, double minValue, double maxValue, ArrayList<ListValue> values) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.listControlType = listControlType;
			this.multiSelect = multiSelect;
			this.rgIdx = rgIdx;
			this.customListIdx = customListIdx;
			this.fieldLength = fieldLength;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.values = values;
		}

		@JsAccessible
		public String getId() {
			return id;
		}

		@JsAccessible
		public String getName() {
			return name;
		}

		@JsAccessible
		public String getType() {
			return type;
		}

		@JsAccessible
		public String getListControlType() {
			return listControlType;
		}

		@JsAccessible
		public String getRgIdx() {
			return rgIdx;
		}

		@JsAccessible
		public String getCustomListIdx() {
			return customListIdx;
		}

		@JsAccessible
		public int getFieldLength() {
			return fieldLength;
		}

		@JsAccessible
		public boolean isMultiSelect() {
			return multiSelect;
		}

		@JsAccessible
		public double getMinValue() {
			return minValue;
		}

		@JsAccessible
		public double getMaxValue() {
			return maxValue;
		}

		@JsAccessible
		public String getValuesJSON() {
			Gson gson = new Gson();
			String json = gson.toJson(values);
			return json;
		}
	}

	/**
	 * The id, value and display value are normalised to "" on construction, so the getters never
	 * return null.
	 */
	public class ListValue {
		private String id;
		private String value;
		private String displayValue;

		/**
		 * Constructor for the ListValue object that is called during the setup of
		 * the PersonAttributes object. It should not be necessary to directly call this.
		 *
		 * @param id		the id of the Reference value
		 * @param value		the 'actual value' of the Reference Value
		 * @param displayValue	the alternate display of the Reference value
		 */
		public ListValue(String id, String value, String displayValue) {
			// Mapping null to "" here is what lets getDisplayValue test isEmpty() without a null
			// check.
			this.id = StringUtils.nullToEmpty(id);
			this.value = StringUtils.nullToEmpty(value);
			this.displayValue = StringUtils.nullToEmpty(displayValue);
		}

		/**
		 * Get the id of the Reference Value.
		 *
		 * @return	the id of the Reference Value
		 */
		@JsAccessible
		public String getId() {
			return id;
		}

		/**
		 * Get the 'actual' value of the Reference Value.
		 *
		 * @return	the 'actual' value of the Reference Value
		 */
		@JsAccessible
		public String getValue() {
			return value;
		}

		/**
		 * Get the alternate display value of the Reference value.
		 *
		 * @return	the alternate display value, or the 'actual' value if there is none
		 */
		@JsAccessible
		public String getDisplayValue() {
			// Falls back to value when there is no display value. For example, a list item with a
			// null TRANSLATED_VALUE shows its ITEM_VALUE, and countries and genders always show
			// their value.
			return displayValue.isEmpty() ? value : displayValue;
		}
	}
}
