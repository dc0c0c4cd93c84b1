/*
 * Null-tolerant readers for JDOM element attributes that return a default (false, 0, empty string
 * or null) when the element or attribute is missing or cannot be converted. It also serialises
 * elements, finds a direct child by attribute value through a JDOM XPath, and parses XML strings
 * into a root element with external entities turned off.
 */
package jpos;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class XMLUtils
{
	/** --- FIELDS --- **/
	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");



	/** --- STATIC METHODS --- **/
	public static boolean getBooleanValue(Element element, String attributeName)
	{
		boolean result = false;

		if (element != null && element.getAttribute(attributeName) != null)
			try
			{
				// A conversion failure leaves the result false, so an unreadable value and a
				// missing one look the same.
				result = element.getAttribute(attributeName).getBooleanValue();
			} catch (DataConversionException e)
			{
			}

		return result;
	}



	public static boolean hasValue(Element element, String attributeName)
	{
		// Returns false both for a missing attribute and for one whose value is empty.
		return !StringUtils.nullToEmpty(getValue(element, attributeName)).equals("");
	}

	public static String getValue(Element element, String attributeName)
	{
		String result = "";

		if (element != null && element.getAttribute(attributeName) != null)
		{
			result = StringUtils.nullToEmpty(element.getAttribute(attributeName).getValue());
		}

		return result;
	}



	public static long getLongValue(Element element, String attributeName)
	{
		long result = 0;

		if (element != null && element.getAttribute(attributeName) != null)
			try
			{
				// An unparseable value yields 0, which callers cannot tell apart from a real 0.
				result = element.getAttribute(attributeName).getLongValue();
			} catch (DataConversionException e)
			{
			}

		return result;
	}



	public static double getDoubleValue(Element element, String attributeName)
	{
		double result = 0.0f;

		if (element != null && element.getAttribute(attributeName) != null)
			try
			{
				result = element.getAttribute(attributeName).getDoubleValue();
			} catch (DataConversionException e)
			{
			}

		return result;
	}



	public static String toString(Element e)
	{
		// A null element serialises to an empty string instead of throwing.
		if (e == null)
			return "";

		XMLOutputter output = new XMLOutputter();

		return output.outputString(e);
	}



	public static LocalDate getDate(Element element, String attributeName)
	{
		LocalDate result = null;

		if (element != null && element.getAttribute(attributeName) != null)
		{
			String value = element.getAttribute(attributeName).getValue();

			if (value != null && !value.isEmpty())
			{
				try
				{
					// Three formats are tried in turn: the custom date-time pattern, then an ISO
					// date, then an ISO date-time cut down to its date. If all three fail, the
					// result is null.
					result = LocalDate.parse(value, dateFormat);
				} catch (DateTimeParseException e)
				{
					try
					{
						result = LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE);
					} catch (DateTimeParseException ex)
					{
						try
						{
							//Try to parse as date time
							LocalDateTime dateTime = LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
							result = dateTime.toLocalDate();
						} catch (DateTimeParseException ext)
						{
							result = null;
						}
					}
				}
			}
		}

		return result;
	}

	public static Element getFirstMatchingChild(Element parent, String attributeName, String attributeValue)
	{
		// Returns null without evaluating anything when the parent is null or the name or value is
		// empty.
		if (parent == null || StringUtils.isNullOrEmpty(attributeName) || StringUtils.isNullOrEmpty(attributeValue))
			return null;

		try
		{
			// the value is bound as a variable so quotes in it cannot alter the expression
			XPath xPath = XPath.newInstance(String.format("*[@%s=$value]", attributeName));
			xPath.setVariable("value", attributeValue);
			Object result = xPath.selectSingleNode(parent);
			// No match comes back as null and fails this check, so it returns null; an XPath error
			// is logged and also gives null.
			if (!(result instanceof Element))
				return null;

			return (Element) result;
		} catch (JDOMException e)
		{
			PosUtils.logError(e);
		}

		return null;
	}

	public static Element getElementFromXMLString(String xml)
	{
		try {
			SAXBuilder builder = new SAXBuilder();
			// Disables external general and parameter entities; any failure, including malformed
			// or null input, returns null without logging.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			doc = builder.build(new StringReader(xml));

			return doc.getRootElement();
		} catch (Exception e) {
			return null;
		}
	}
}
