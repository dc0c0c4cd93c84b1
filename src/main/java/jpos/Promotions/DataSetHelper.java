/*
 * Builds, parses and serializes DOM documents in the DataSet layout. createNewDataset makes a root
 * that holds an inline XML Schema describing one DEFAULT table of string columns. addNode appends
 * row or column elements under any node. getDatasetFromXml reads XML text back into a DOM, and
 * getXmlStringFromXmlDocument writes one out. Creation and parsing both go through newBuilder, so
 * those documents are namespace aware. Rows are never checked against the schema, so callers must
 * use the names in COLUMNS themselves.
 */
package jpos.Promotions;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Builds and reads the .NET DataSet XML exchanged with the promotions engine:
 * a NewDataSet element holding its xs:schema and one DEFAULT element per row,
 * whose children are the columns.
 */
public class DataSetHelper
{
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final String MSDATA = "urn:schemas-microsoft-com:xml-msdata";
    /**
     * The order here becomes the order of the xs:sequence. Each column is declared an optional
     * xs:string, so every value is text and a row may leave any column out.
     */
    private static final String[] COLUMNS = {"ITEMID", "ROWTYPE", "PARENTITEMID", "IDX", "QUANTITY", "PERCENTAGE",
        "CURRENTUNITPRICE", "ORIGINALUNITPRICE", "ROWSTATE", "ATTACHEDPROIDX"};

    /**
     * An empty dataset: NewDataSet with the schema of the DEFAULT table.
     */
    public static Document createNewDataset() throws Exception
    {
        Document doc = newBuilder().newDocument();
        Element root = doc.createElement("NewDataSet");
        doc.appendChild(root);

        // The root has no namespace, while every schema element is qualified with the xs prefix
        // bound to the XML Schema namespace.
        Element schema = doc.createElementNS(XS, "xs:schema");
        schema.setAttribute("id", "NewDataSet");
        // Binds the msdata prefix on the schema element, so the msdata:IsDataSet attribute set
        // below is written under a declared prefix.
        schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:msdata", MSDATA);
        root.appendChild(schema);

        Element dataSet = doc.createElementNS(XS, "xs:element");
        dataSet.setAttribute("name", "NewDataSet");
        dataSet.setAttributeNS(MSDATA, "msdata:IsDataSet", "true");
        schema.appendChild(dataSet);
        Element dsType = doc.createElementNS(XS, "xs:complexType");
        dataSet.appendChild(dsType);
        Element choice = doc.createElementNS(XS, "xs:choice");
        // A choice with minOccurs 0 and unbounded maxOccurs lets the dataset hold any number of
        // DEFAULT rows, including none.
        choice.setAttribute("minOccurs", "0");
        choice.setAttribute("maxOccurs", "unbounded");
        dsType.appendChild(choice);

        Element table = doc.createElementNS(XS, "xs:element");
        table.setAttribute("name", "DEFAULT");
        choice.appendChild(table);
        Element tableType = doc.createElementNS(XS, "xs:complexType");
        table.appendChild(tableType);
        Element sequence = doc.createElementNS(XS, "xs:sequence");
        tableType.appendChild(sequence);
        for (String column : COLUMNS)
        {
            Element col = doc.createElementNS(XS, "xs:element");
            col.setAttribute("name", column);
            col.setAttribute("type", "xs:string");
            col.setAttribute("minOccurs", "0");
            sequence.appendChild(col);
        }
        return doc;
    }

    /**
     * Adds an element with the given name, and the value as its text when not
     * null, under the parent.
     * @return the new element
     */
    public static Node addNode(Node parent, String name, String value)
    {
        // A Document's getOwnerDocument is null, so when the parent is the document itself it is
        // used directly; this lets a root element be added to an empty document.
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        Element node = doc.createElement(name);
        // A null value leaves the element with no child, while an empty string still adds an empty
        // text node.
        if (value != null)
            node.appendChild(doc.createTextNode(value));
        parent.appendChild(node);
        return node;
    }

    /**
     * Parses dataset XML (namespace aware, as the schema is looked up by XPath).
     */
    public static Document getDatasetFromXml(String xml) throws Exception
    {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static String getXmlStringFromXmlDocument(Document doc) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The output starts at the root element. No indent property is set, so the XML comes out
        // as one unbroken string.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    private static DocumentBuilder newBuilder() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // With this feature, parsing any input that has a DOCTYPE declaration throws instead of
        // reading a DTD or external entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
