/*
 * Builds XML text by appending tags, attributes and escaped text to a single StringBuffer in
 * whatever order the methods are called, so callers must open and close tags in matching order.
 * The separator stays empty until setSeperator makes it a newline; from then on it follows closing
 * tags.
 */
package jpos.basscom.utils;

public class Xmls {

    StringBuffer sXML = new StringBuffer();

    /**
     * Still empty while any constructor runs, so constructor output never carries line breaks.
     */
    String seperator = "";

    public Xmls(String eleName, boolean bEle) {

        // With bEle true, only "<name" is written, with no declaration and no closing bracket;
        // attr and then stEleClose or stEleCloseEnd must finish the tag.
        if (bEle) {
            stEleOpen(eleName);

        } else {

            sXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + seperator);
            sXML.append("<" + eleName + ">" + seperator);
        }
    }
    
    public Xmls() {

        sXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + seperator);
       
    }

    public Xmls(String root) {

        sXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + seperator);
        sXML.append("<" + root + ">" + seperator);
    }

    public void setSeperator() {
        seperator = "\n";
    }

    public void totEle(String sEle, String sData) {

        sXML.append("<" + sEle + ">");
        // Null text yields an empty element.
        data(sData);
        sXML.append("</" + sEle + ">" + seperator);
    }

    public String getXML() {

        return sXML.toString();
    }

    public void stEle(String sEle) {

        sXML.append("<" + sEle + ">");
    }
    
    public void addSingleElement(String sEle){
    	sXML.append("<" + sEle + "  />" + seperator);
    }

    public void stEle(String sEle, String satType, String satData) {

        sXML.append("<" + sEle + " " + satType + "=\"" + escapeit(satData)+ "\"" + ">");
    }

    /**
     * Writes one attribute and then closes a tag left open by stEleOpen or by the true-flag
     * constructor.
     */
    public void stEleClose(String satType, String satData) {

        sXML.append(" " + satType + "=\"" + escapeit(satData) + "\"" + ">"
                + seperator);
    }

    /**
     * Appends the other builder's entire current text, including its XML declaration if that
     * builder was made with a declaring constructor.
     */
    public void addContent(Xmls ele) {
        sXML.append(ele.getXML());
    }

    public void stEleOpen(String sEle) {

        sXML.append("<" + sEle);
    }

    public void endEle(String sEle) {

        sXML.append("</" + sEle + ">" + seperator);
    }

    public void stEleClose() {

        sXML.append(">" + seperator);
    }

    public void stEleCloseEnd() {

        sXML.append("/>" + seperator);
    }

    public void attr(String satType, String satData) {
        sXML.append(" " + satType + "=\"" + escapeit(satData) + "\"");
    }

    public void eleData(String satData) {
        sXML.append(escapeit(satData));
    }

    public void append(String data) {
        sXML.append(data);
    }

    public void data(String sData) {

    	if (sData != null) {

    		// The ampersand is replaced first so the entities added by later steps are not escaped
    		// again; done last, "<" would end up as "&amp;lt;".
    		String sAmp = strReplace(sData, "&", "&amp;");
    		sAmp = strReplace(sAmp, "<", "&lt;");
    		sAmp = strReplace(sAmp, ">", "&gt;");
    		sAmp = strReplace(sAmp, "'", "&apos;");
    		sXML.append(strReplace(sAmp, "\"", "&quot;"));
    	}
    }

    public String escapeit(String sData) {

    	try {

    		// Null input returns an empty string because strReplace maps null to ""; any exception
    		// is printed to standard output and the input is returned unescaped.
    		String sAmp = strReplace(sData, "&", "&amp;");
    		sAmp = strReplace(sAmp, "'", "&apos;");
    		sAmp = strReplace(sAmp, ">", "&gt;");
    		sAmp = strReplace(sAmp, "<", "&lt;");
    		return strReplace(sAmp, "\"", "&quot;");
    	} catch (Exception e1) {

            System.out.println(e1.getMessage());
        }

    	return sData;
    }

    public void errEle(String sEle, String sData, String name, String img,
        boolean disable) {

        stEle(sEle);
        totEle("val", sData);

        if (img != null) {

            stEle("err");
            // img must contain a newline: src gets the text before the first one, and href gets
            // the rest, starting at that newline.
            totEle("src", img.substring(0, img.indexOf("\n")));
            totEle("href", img.substring(img.indexOf("\n"), img.length()));
            endEle("err");
        }

        if (name != null) {

            totEle("name", name);
        }
        if (disable) {

            totEle("disabled", "yes");
        }

        endEle(sEle);
    }

    public void errEle(String sEle, String sData, String name, String img) {

        errEle(sEle, sData, name, img, false);

    }

    public String dump() {

        // Returns the text built so far and empties the buffer so the builder can be reused.
        String sRet = sXML.toString();
        sXML.setLength(0);

        return sRet;
    }

    public void clear() {

        sXML.setLength(0);
    }

    public static String strReplace(String str, String pattern, String replace) {
    	
    	if (null != str){
    		int s = 0;
        	int e = 0;
        	StringBuffer result = new StringBuffer();
        	
        	// Replaces non-overlapping matches from left to right: strReplace("aaa", "aa", "b")
        	// gives "ba".
        	while((e = str.indexOf(pattern, s)) >= 0) {
        		
        		result.append(str.substring(s, e));
        		result.append(replace);
        		s = e + pattern.length();
        	}
        	result.append(str.substring(s));
        	
        	return result.toString();
        }
    	return "";
    }

}
