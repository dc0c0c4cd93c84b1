package jpos;

import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.basscom.utils.Utils;
import jpos.crypt.PersonCrypt;
import jpos.crypt.StringTransform;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLLocal {

	public static StoreParams sParams = null;
	
	public static Element getElement( Connection conn, String type, String data ) throws Exception {
		if ( type.equals("person") )
			return getPerson( conn, data );
		else
		    if ( type.equals("loyalty") )
			return getLoyalty( conn, data );
		    else
		    	if ( type.equals("saveperson") )
		    		return savePersonXML( conn, data );
		    	else
		    		if ( type.equals("saveofflineperson") )
		    			return saveOfflinePersonXML( conn, data );
			    	else
			    		throw new Exception ("XMLLocal type not found - " + type);
	}
	
	private static Element getPerson( Connection conn, String peridx ) {
	    String perSql  = "select P.PERIDX, P.CODE, P.FIRSTNAME, P.SURNAME, P.CUSTIDX,\n" +
	    	             " P.PHONE, P.EMAIL, P.POSTCODE, \n" +
	    		         " P.REF1, P.REF2, P.REF3, P.REF4, P.REF5, P.REF6, P.REF7, P.REF8, P.REF9, P.REF10, \n" +
	    		         " P.TAX_EXEMPTIDX, P.TAX_EXEMPT_CERTIFICATE,\n" +
	    	             " PO.MAIN_PHONE as OFFLINE_PHONE, PO.EMAIL as OFFLINE_EMAIL,\n" +
	    		         " PL.LOYALIDX, PL.RCIDX, PL.EXPIRY, PL.LTOT, PL.CARDNO, PL.CREDIT_STATUS,\n" +
	    		         " LR.CODE as LOYALTYCODE,\n" +
	    		         " MEM.MEMIDX, MEM.MEMNAME, MEM.MEMPWD,\n" +
	    		         " C.CODE as CUSTCODE, C.NAME, \n" +
		                 " CURRENT_DATE \n" +
	    	             " from PERSON P\n" +
	    		         " left outer join PERSON_OFFLINE PO on PO.PERIDX = P.PERIDX\n" +
		                 " left outer join PERLOYALTY PL on PL.PERIDX = P.PERIDX and PL.\"ACTIVE\"=1\n" +
	    		         " left outer join REFCODE LR on LR.RCIDX = PL.RCIDX\n" +
	    		         " left outer join MEMBER MEM on MEM.MEMIDX = P.MEMIDX and MEM.\"ACTIVE\" = 1\n" +
	    		         " left outer join CUST C on C.CUSTIDX = P.CUSTIDX\n" +
		                 " where P.\"ACTIVE\" = 1 and P.PERIDX = ?\n" +
	    	             " order by PL.EXPIRY";
        try ( SqlQuery sql = new SqlQuery(conn, perSql, peridx) ) {
        	Element person = new Element("person");
        	if (sql.next()) {
                person.setAttribute("peridx", peridx);
                person.setAttribute("loaded_offline", "true");
                if ( sql.getString("CODE") != null )
                	person.setAttribute("code",sql.getString("CODE") ); 
                if ( sql.getString("FIRSTNAME") != null )
                	person.setAttribute("firstname",sql.getString("FIRSTNAME") ); 
                if ( sql.getString("SURNAME") != null )
                	person.setAttribute("surname",sql.getString("SURNAME") ); 
                if ( sql.getString("CUSTIDX") != null )
                	person.setAttribute("custidx",sql.getString("CUSTIDX") ); 
                if ( sql.getString("CUSTCODE") != null )
                	person.setAttribute("custcode",sql.getString("CUSTCODE") ); 
                if ( sql.getString("NAME") != null )
                	person.setAttribute("custname",sql.getString("NAME") ); 
                if ( sql.getString("TAX_EXEMPTIDX") != null )
                	person.setAttribute("tax_exemptidx",sql.getString("TAX_EXEMPTIDX") ); 
                if ( sql.getString("TAX_EXEMPT_CERTIFICATE") != null )
                	person.setAttribute("tax_exempt_certificate",sql.getString("TAX_EXEMPT_CERTIFICATE") ); 
                //Add references
                Element refs = new Element("references");
                for (int i=1; i <= 10; i++) {
                	String value = sql.getString("ref"+i);
                	if (!StringUtils.isNullOrEmpty(value)) {
                		refs.setAttribute("ref"+i, value);
                	}
                }
                person.addContent(refs);
                //Add notes
                Vector<Element> notes = Note.getNotes(PosUtils.longVal(peridx), "PERSON", conn);
                for(int i=0; i<notes.size(); i++){
                	person.addContent(notes.get(i));
                }
                if ( sql.getString("MEMIDX") != null) {
                	Element member = new Element("member");
                	member.setAttribute("memidx", sql.getString("MEMIDX") );
                	member.setAttribute("memname", StringUtils.nullToEmpty(sql.getString("MEMNAME")).toUpperCase() );
                	member.setAttribute("mempwd", sql.getString("MEMPWD") );
                	person.addContent(member);
                }
                
                Element locn = new Element("locn");
                if ( sql.getString("POSTCODE") != null )
                	locn.setAttribute("postcode",sql.getString("POSTCODE") ); 
                person.addContent(locn);
                
                Element phone = new Element("phonenum");
                
                //Add Phone and Email from the PERSON table, default to the PERSON_OFFLINE table
                String mainPhone = "";
                if ( sql.getBytes("PHONE") != null && sql.getBytes("PHONE").length > 0) {
                	if ( PersonCrypt.getInstance().keyExists()){
                		try {
                			mainPhone = new String(PersonCrypt.getInstance().decryptValue(sql.getBytes("PHONE")));	
                		} catch (GeneralSecurityException gse) {
                			phone.setAttribute("encrypted_state", "Decryption_Error");
                		}
                	}
                	else {
                		phone.setAttribute("encrypted_state", "Encrypted");
                	}
	                phone.setText( mainPhone );
	                phone.setAttribute("phonetyidx","154");
                } else if ( sql.getString("OFFLINE_PHONE") != null ) {
	                mainPhone = sql.getString("OFFLINE_PHONE");
	                phone.setText( mainPhone );
	                phone.setAttribute("phonetyidx","154");
                } else {
                	phone.setText( "" );
	                phone.setAttribute("phonetyidx","154");
                }
                
                locn.addContent(phone);
                phone = new Element("phonenum");
                String email = "";
                if ( sql.getBytes("EMAIL") != null && sql.getBytes("EMAIL").length > 0) {
                	if ( PersonCrypt.getInstance().keyExists()) {
                		try {
                			email = new String(PersonCrypt.getInstance().decryptValue(sql.getBytes("EMAIL")));
                		} catch (GeneralSecurityException gse) {
                    		phone.setAttribute("encrypted_state", "Decryption_Error");
                    	}
                	}
                	else {
                    	phone.setAttribute("encrypted_state", "Encrypted");
                    }
                	phone.setText( email );
                	phone.setAttribute("phonetyidx","159");
                	locn.addContent(phone);
                } else if ( sql.getString("OFFLINE_EMAIL") != null ) {
                	email = sql.getString("OFFLINE_EMAIL");
                	phone.setText( email );
	                phone.setAttribute("phonetyidx","159");
	                locn.addContent(phone);
                }
                
                //Loyalty
                if ( sql.getString("LOYALIDX") != null )
                {
                    Element loyalty = new Element("perloyalty");
                    loyalty.setAttribute("loyalidx", sql.getString("LOYALIDX") );
                    if ( sql.getString("RCIDX") != null ) 
                        loyalty.setAttribute("rcidx",sql.getString("RCIDX") );
                    if ( sql.getString("EXPIRY") != null )   
                    	loyalty.setAttribute("expiry", sql.getTimestamp("EXPIRY").toString() );
                    if ( sql.getString("LTOT") != null )
                    	loyalty.setAttribute("ltot",sql.getString("LTOT") ); 
                    if ( sql.getString("CARDNO") != null )
                    	loyalty.setAttribute("cardno",sql.getString("CARDNO") ); 
                    if ( sql.getString("CREDIT_STATUS") != null )
                    	loyalty.setAttribute("credit_status",sql.getString("CREDIT_STATUS") ); 
                    loyalty.setText( sql.getString("LOYALTYCODE") );
                    person.addContent(loyalty);
                    
                    while ( sql.next() ) {
                        loyalty = new Element("perloyalty");
                        loyalty.setAttribute("loyalidx", sql.getString("LOYALIDX") );
                        if ( sql.getString("RCIDX") != null ) 
                            loyalty.setAttribute("rcidx",sql.getString("RCIDX") );
                        if ( sql.getString("EXPIRY") != null )
                            loyalty.setAttribute("expiry", sql.getTimestamp("EXPIRY").toString() );
                        if ( sql.getString("LTOT") != null )
                            loyalty.setAttribute("ltot",sql.getString("LTOT") ); 
                        if ( sql.getString("CARDNO") != null )
                            loyalty.setAttribute("cardno",sql.getString("CARDNO") ); 
                        if ( sql.getString("CREDIT_STATUS") != null )
                        	loyalty.setAttribute("credit_status",sql.getString("CREDIT_STATUS") ); 
                        loyalty.setText( sql.getString("LOYALTYCODE") );
                        person.addContent(loyalty);
                    }
                }
        	}
        	return person;
        }
        catch (Exception e) {
        	PosUtils.logError(e);
        	Element elem = new Element("error");
        	return elem.setAttribute("desc", e.getMessage());
        }
	}
	
	private static Element getLoyalty ( Connection conn, String sData ) {
		StringTokenizer toks = new StringTokenizer(sData,"@");
		String cardNo = toks.nextToken();
		// now run the SQL
		try ( SqlQuery sql = new SqlQuery( conn, "SELECT L.PERIDX FROM PERLOYALTY L, PERSON P WHERE P.PERIDX = L.PERIDX AND L.CARDNO = " + PosUtils.StringToSqlString(cardNo) + " AND L.\"ACTIVE\" = 1 " + sParams.sWhseRefSecWherePERSON) ) {
			String peridx = "";
			if ( sql.next() ) {
				peridx = sql.getString(1);
				return getPerson( conn, peridx );
			}
		}
		catch (SQLException e) {
			PosUtils.logError(e);
		}
		return null;
	}
	
	private static Element getPeopleXML( Connection conn, String idxs ) {
		StringTokenizer toks = new StringTokenizer(idxs,",");
		Element people =  new Element("people");
		people.setAttribute("version", PosUtils.getAp21VersionNumber(false));
		while (toks.hasMoreTokens()) {
			Element person = getPerson(conn,toks.nextToken());
			if (person.getAttribute("peridx") != null) {
				people.addContent(person);
			}
		}
		return people;
	}
	
	private static Element savePersonXML( Connection conn, String spPersondets ) {
        StringTokenizer toks = new StringTokenizer( spPersondets, "\u0003" );
        String sPersondets = toks.nextToken();
        Connection bussConn = conn;
        
        try {
            SAXBuilder builder = new SAXBuilder(false);
            Element person =  ( builder.build( new StringReader( sPersondets ) ) ).getRootElement();
            Element retIdxs =  new Element("person");
            retIdxs.setAttribute("version", PosUtils.getAp21VersionNumber(false));
            
            List<String> peridxs = new ArrayList<String>();
            String mainPhone = "";
            String email = "";
            String postcode = "";
            
            if(person.getChild("locn") != null) {
            	if (person.getChild("locn").getAttribute("postcode") != null) {
            		postcode = person.getChild("locn").getAttribute("postcode").getValue();
            	}
            	
            	List<?> phonenums = person.getChild("locn").getChildren("phonenum");
            	for(int i=0; i<phonenums.size(); i++ ) {
            		if(((Element)phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("154")) {
        			   mainPhone = ((Element)phonenums.get(i)).getText();
            		}
            		else if (((Element)phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("159")) {
            			email = ((Element)phonenums.get(i)).getText();
            		}
            	}
            }
            
            if (!sParams.checkIConn()) {
            	if (person.getAttribute("peridx") == null) {
            		peridxs = localPersonCheck(conn, email, mainPhone, person);
            	    if ( peridxs.size() > 0) {
                        return ( getPeopleXML(conn, String.join(",", peridxs)) );
                    }
            	}
            }
            
            String memidx = "null";
            if ( person.getChild("member") != null )
	        {
	            try
	            {
	            	Element member = person.getChild("member");
	            	retIdxs.addContent( new Element("member"));
	                if ( isMemberNameInUse( bussConn, member ) ) {
                		retIdxs.getChild("member").setAttribute("error","MEMNAME_IN_USE");
	                }
	                else {
	                	boolean bInsertMember = false;
		                if ( member.getAttribute("memidx") != null ) {   
		                	memidx = member.getAttribute("memidx").getValue(); 
		                	if ( (member.getAttribute("memfull") != null ) ){
		                		String mSql = "UPDATE MEMBER SET MEMNAME = " + PosUtils.StringToSqlString(member.getAttribute("memname").getValue()).toUpperCase() + ", MEMFULL = " + PosUtils.StringToSqlString(member.getAttribute("memfull").getValue()) + ", MEMPWD = " + PosUtils.StringToSqlString(member.getAttribute("mempwd").getValue()) + ", EMAIL = " + PosUtils.StringToSqlString(member.getAttribute("email").getValue()) + ", UPMEMIDX = " + person.getAttribute("upmemidx").getValue() + ", UPDT = CURRENT_TIMESTAMP" +
		                				"\n WHERE MEMIDX = " + memidx;
		                		try ( Statement stmt = bussConn.createStatement() ) {
		                            stmt.execute(mSql);
		                            bInsertMember = (stmt.getUpdateCount() == 0);
		                        }
		                        if ( bInsertMember ) {
		                        	try ( Statement stmt = bussConn.createStatement() ) {
		                                stmt.executeUpdate( "INSERT INTO MEMBER(MEMIDX, MEMNAME, MEMFULL, MEMPWD, EMAIL, LOGIDX, \"ACTIVE\", UPMEMIDX, UPDT) VALUES (" + memidx + ", " + PosUtils.StringToSqlString(member.getAttribute("memname").getValue()).toUpperCase() + ", " + PosUtils.StringToSqlString(member.getAttribute("memfull").getValue()) + ", " + PosUtils.StringToSqlString(member.getAttribute("mempwd").getValue()) + ", " + PosUtils.StringToSqlString(member.getAttribute("email").getValue()) + ", " + String.valueOf((51 + PosUtils.longVal(memidx) * 23)) + ", 1, " + person.getAttribute("upmemidx").getValue() + ", CURRENT_TIMESTAMP)");
		                            }
		                            long workgrp = SystemSettings.getInstance().getNumber( SystemSettings.SystemSetting.SALES_PERSON_WORKGROUP);
		                            if (workgrp > 0) {
		                                try (Statement stmt = bussConn.createStatement()) {
		                                    stmt.executeUpdate("INSERT INTO GRPMEM(GRPIDX, MEMIDX) VALUES(" + workgrp + ", " + memidx + ")");
		                                }
		                                retIdxs.getChild("member").addContent(new Element("grp").setAttribute("grpidx", String.valueOf(workgrp)));
		                            }
		                        }
	                		}
		                	retIdxs.getChild("member").setAttribute("memidx", memidx);
	                	}
	                	else {
	                		retIdxs.getChild("member").setAttribute("error", "CANT_CREATE_MEMBER");
	                	}
	                }
	            }
	            catch (SQLException e) {
	            	retIdxs.getChild("member").setAttribute("error", "MEMNAME_IN_USE");	            
	            }
            }		
	            if (retIdxs.getAttribute("error") != null || (retIdxs.getChild("member")!= null && retIdxs.getChild("member").getAttribute("error") != null) ){
            }
	            else {
                //Check for <retailrep>, a flag to make the new PERIDX a retail rep
                String retail_rep = ((person.getChild("member") != null && (person.getChild("member").getAttribute("memfull") != null)) ? ", RETAIL_REP = 1 " : "");
                boolean bInsertPerson;
	            boolean bExistingPerson = person.getAttribute("peridx") != null;
                if (bExistingPerson)
                {
                    bInsertPerson = false;
                }
                else {
                	bInsertPerson = true;
                    if (person.getAttribute("prefetch_peridx") == null) {
                        throw new IllegalStateException("PERIDX need to be prefetched before being inserted into the local database"); 
                    }
                    person.setAttribute("peridx", person.getAttributeValue("prefetch_peridx"));
                }
                //An existing person is updated; if no row was updated it is inserted below instead
                if ( bExistingPerson ) {
                	try ( Statement stmt = bussConn.createStatement() ) {
                    	String sql = ((person.getAttribute("code") != null)        ?  ", CODE = " + PosUtils.StringToSqlString(person.getAttribute("code").getValue())                           : "") +
                                     ((person.getAttribute("firstname") != null)   ?  ", FIRSTNAME = " + PosUtils.StringToSqlString(person.getAttribute("firstname").getValue())     : "") +
                                     ((person.getAttribute("surname") != null)     ?  ", SURNAME = " + PosUtils.StringToSqlString(person.getAttribute("surname").getValue())             : "") +
                                     ((person.getAttribute("active") != null)      ?  ", \"ACTIVE\" = " + PosUtils.intVal(person.getAttribute("active").getValue()) : "") +
                                                                                         ", POSTCODE =" + PosUtils.StringToSqlString(postcode) + retail_rep + ", MEMIDX = " + memidx +
                                     ((person.getAttribute("custidx") != null)     ? ", CUSTIDX = " + person.getAttribute("custidx").getValue()                                            : "" ) +
                                     ((person.getAttribute("tax_exemptidx") != null)     ?  ", TAX_EXEMPTIDX = " + PosUtils.StringToSqlString(person.getAttribute("tax_exemptidx").getValue())       : "") +
                                     ((person.getAttribute("tax_exempt_certificate") != null)   ? ", TAX_EXEMPT_CERTIFICATE = " + PosUtils.StringToSqlString(person.getAttribute("tax_exempt_certificate").getValue()) : "" ) +
                                     ((person.getAttribute("widx") != null)   ? ", WIDX = " + PosUtils.StringToSqlString(person.getAttribute("widx").getValue()) : "") +
                                     ((person.getAttribute("updt")!= null)    ? ", UPDT = " + PosUtils.StringToSqlString(person.getAttribute("updt").getValue())                                 : "") +
                                     "\n WHERE PERIDX = " + person.getAttributeValue("peridx");
                        sql = sql.substring(1);
                        stmt.execute( "UPDATE PERSON SET " + sql );
                        bInsertPerson = (stmt.getUpdateCount() == 0);
                    }
                    // NOW CHECK FOR AN EXISTING PERSON WITH 0 RECORDS UPDATED AND REFERENCE DATA
                    if (bInsertPerson == false) {
                    	//update and refs
                    	if (person.getChild("references") != null)
                        {
                    		Element refs = person.getChild("references");
                    	
		                    StringBuilder sb = new StringBuilder();
		                    sb.append("UPDATE PERSON SET ");
		                    for (int i=1; i <= 10; i++) {
	                    		Attribute ref = refs.getAttribute("ref"+i);
	                    		if ( ref != null ) {
	                    			sb.append(String.format(" REF%s = %s,", String.valueOf(i), PosUtils.StringToSqlString(ref.getValue())));
	                    		}
	                    		else {
	                    			//Remember to overwrite for existing person
	                    			sb.append(String.format(" REF%s = %s,", String.valueOf(i), "NULL"));
	                    		}
	                    	}
		                    sb.delete(sb.length()-1, sb.length());
		                    sb.append(" WHERE PERIDX = " + person.getAttribute("peridx").getValue());
		                    try (Statement stmt = bussConn.createStatement()) {
		                    	stmt.execute(sb.toString());
		                    }
                        }
                    }
                }
                if ( bInsertPerson)
                {
                    String custidx = "NULL";
                    if (person.getAttribute("custidx") != null) {
                        custidx = person.getAttribute("custidx").getValue();
                    }
                    
                    String createdDate = "CURRENT_TIMESTAMP";
                    String widx = PosUtils.StringToSqlString(String.valueOf(sParams.getStoreIdx()));
                    if (bExistingPerson)
                    {
                        String origCreatedDate = XMLUtils.getValue(person, "cdat");
                        if (!StringUtils.isNullOrEmpty(origCreatedDate))
                        {
                            createdDate = PosUtils.StringToSqlString(origCreatedDate);
                        }
                        
                        widx = XMLUtils.getValue(person, "widx");
                        if (!StringUtils.isNullOrEmpty(widx))
                        {
                            widx = PosUtils.StringToSqlString(widx);
                        }
                        else
                        {
                            widx = "NULL";
                        }
                    }
                    else
                    {
                        person.setAttribute("widx", String.valueOf(sParams.getStoreIdx()));
                    }
                    
		            try (Statement stmt = bussConn.createStatement()) {
		                String sqlValues =
		                      person.getAttribute("peridx").getValue() + ", " +
		                      PosUtils.intVal( (person.getAttribute("active") != null) ? person.getAttribute("active").getValue() : "1") + ", " +
		                      PosUtils.StringToSqlString((person.getAttribute("code") != null)  ? person.getAttribute("code").getValue() : "") + ", " +
		                      PosUtils.StringToSqlString((person.getAttribute("firstname") != null) ? person.getAttribute("firstname").getValue() : "") + ", " +
		                      PosUtils.StringToSqlString((person.getAttribute("surname") != null) ? person.getAttribute("surname").getValue() : "") + ", " +
		                      PosUtils.StringToSqlString(postcode) + ", " +
		                      ((retail_rep.isEmpty() ? "0" : "1")) + ", " +
		                      memidx + ", " +
		                      custidx + ", " +
		                      PosUtils.StringToSqlString((person.getAttribute("tax_exemptidx") != null)  ? person.getAttribute("tax_exemptidx").getValue() : "") + ", " +
                              PosUtils.StringToSqlString((person.getAttribute("tax_exempt_certificate") != null)  ? person.getAttribute("tax_exempt_certificate").getValue() : "") + ", " +
                              PosUtils.StringToSqlString((person.getAttribute("widx") != null)  ? person.getAttribute("widx").getValue() : "") + ", " +
                              PosUtils.StringToSqlString((person.getAttribute("updt") != null)  ? person.getAttribute("updt").getValue() : "");
		                stmt.executeUpdate( " INSERT INTO PERSON (PERIDX, ACTIVE, CODE, FIRSTNAME, SURNAME, POSTCODE, RETAIL_REP, MEMIDX, CUSTIDX " +
		                                     ", TAX_EXEMPTIDX, TAX_EXEMPT_CERTIFICATE, WIDX, UPDT) " +
		                                     " VALUES (" + sqlValues + ")" );
		            }
		            if (!bExistingPerson)
	                {
		                //Copy like references onto new record
		                Utils.CopyLikeReferences(conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 12, "PERSON", "PERIDX", person.getAttribute("peridx").getLongValue());
	                }
                
	                //set references
		            if (person.getChild("references") != null){
		            	Element refs = person.getChild("references");
		            	
	                    StringBuilder sb = new StringBuilder();
	                    for (int i=1; i <= 10; i++) {
	                		Attribute ref = refs.getAttribute("ref"+i);
	                		if (ref != null && !StringUtils.isNullOrEmpty(ref.getValue())) {
	                			sb.append(String.format(" REF%s = %s,", String.valueOf(i), PosUtils.StringToSqlString(ref.getValue())));
	                		}
	                	}
	                    if (sb.length() > 0) {
	                    	sb.delete(sb.length()-1, sb.length());
	                    	sb.insert(0, "UPDATE PERSON SET ");
		                    sb.append(" WHERE PERIDX = " + person.getAttribute("peridx").getValue());
		                    		                    
		                    try (Statement stmt = bussConn.createStatement()) {
		                    	stmt.execute(sb.toString());
		                    }
	                    }
                    }
                }
                
                //Encrypt the email and phone for the PERSON
                if (PersonCrypt.getInstance().keyExists()){
	                SqlQuery.executeUpdate(bussConn, "UPDATE PERSON SET PHONE = ?, EMAIL = ? WHERE PERIDX = ?", 
	                		PersonCrypt.getInstance().encryptValue(mainPhone), 
	                		PersonCrypt.getInstance().encryptValue(email), 
	                		person.getAttribute("peridx").getValue());
	                
	                PersonCrypt.getInstance().generateBlindIndexes(SP.sParams.conn, "EMAIL", person.getAttribute("peridx").getLongValue(), email, PersonCrypt.EMAIL_TRANSFORMS);
	                PersonCrypt.getInstance().generateBlindIndexes(SP.sParams.conn, "PHONE", person.getAttribute("peridx").getLongValue(), mainPhone, PersonCrypt.PHONE_TRANSFORMS);
                }

                retIdxs.setAttribute( (Attribute) person.getAttribute("peridx").clone() );
                
                List<?> loyaltys = person.getChildren("perloyalty");
                for (int i=0; i<loyaltys.size(); i++)
                {
                    Element loyalty = (Element) loyaltys.get(i);
                    if (loyalty.getAttribute("loyalidx") != null && loyalty.getAttribute("rcidx") == null) {
        	            try (Statement stmt = bussConn.createStatement()) {
        	                stmt.executeUpdate( "UPDATE PERLOYALTY SET \"ACTIVE\"=0 WHERE LOYALIDX = " + loyalty.getAttribute("loyalidx").getValue() );
        	            }
                    }
                    else {
                        if (loyalty.getAttribute("cardno") == null){
                        	String sPeridx = person.getAttribute("peridx").getValue(); 
                        	if (sPeridx.startsWith("-"))
                        		loyalty.setAttribute("cardno", "L" + loyalty.getText() + "S" + sParams.getStore().getStoreNo() + sPeridx.substring(1));
                        	else
                        		loyalty.setAttribute("cardno", "L" + loyalty.getText() + sPeridx);
                        }
                        
                        boolean cardAlreadyExists = false;
                        try (SqlQuery sql = new SqlQuery (bussConn, "SELECT LOYALIDX FROM PERLOYALTY "
                        		+ " WHERE CARDNO = " + PosUtils.StringToSqlString(loyalty.getAttribute("cardno").getValue()) 
                        		+ " AND PERIDX <> " + retIdxs.getAttribute("peridx").getValue()
                        		+ " AND \"ACTIVE\"=1")) {
                        	if(sql.next()) {
                        		cardAlreadyExists = true;
                        		retIdxs.addContent(new Element("perloyalty").setAttribute("error", "CardNo already in use")
                        				.setAttribute((Attribute)loyalty.getAttribute("cardno").clone()) );
                        	}
                        }
                        
                        if (cardAlreadyExists == false) {
	                        Date dExpiry = null;
	                        PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
	                        if ((loyalty.getAttribute("expiry") != null) && (!loyalty.getAttribute("expiry").getValue().equals("")))
	                        {
	                            try {
	                                dateFormatter.setTimestampInternal(loyalty.getAttribute("expiry").getValue());
	                            }
	                            catch (Exception de) {
	                            	
	                            }
	                            if (dateFormatter.getTimestamp()!=null) {
	                                dExpiry = new Date(dateFormatter.getTimestamp().getTime());
	                            }
	                        }
	                        boolean bInsertLoyalty =  ( loyalty.getAttribute("loyalidx") == null );
	                        if (bInsertLoyalty)
	                        {
	                            if (loyalty.getAttribute("prefetch_loyalidx") != null)
	                            {
	                                loyalty.setAttribute("loyalidx",loyalty.getAttributeValue("prefetch_loyalidx"));
	                            }
	                            else {
	                                loyalty.setAttribute("loyalidx","-" + sParams.nextVal("XPERLOYALTY"));
	                            }
	                        }
	                        else {
	                            try ( PreparedStatement prepStmt = bussConn.prepareStatement( "UPDATE PERLOYALTY SET RCIDX = ?, EXPIRY = ?, CARDNO = ? " +
	                                " WHERE (LOYALIDX = ?) OR (LOYALIDX = ? AND WIDX = ?) " ) ) {
	                                prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()) );
	                                prepStmt.setDate(2, dExpiry );
	                                prepStmt.setString(3, loyalty.getAttribute("cardno").getValue() );
	                                prepStmt.setLong(4, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()) );
	                                if (loyalty.getAttribute("pos_idx") != null)
	                                {
	                                    prepStmt.setLong(5, PosUtils.longVal(loyalty.getAttribute("pos_idx").getValue()));
	                                }
	                                else {
	                                    prepStmt.setNull(5, java.sql.Types.NUMERIC);
	                                }
	                                if (loyalty.getAttribute("widx") != null)
	                                {
	                                    prepStmt.setLong(6, PosUtils.longVal(loyalty.getAttribute("widx").getValue()));
	                                }
	                                else {
	                                    prepStmt.setNull(6, java.sql.Types.NUMERIC);
	                                }
	                                prepStmt.execute();
	                                bInsertLoyalty = (prepStmt.getUpdateCount() == 0);
	                            }
	                        }
	                        if (bInsertLoyalty)
	                        {
	                            try (PreparedStatement prepStmt = bussConn.prepareStatement( "INSERT INTO PERLOYALTY (LOYALIDX, PERIDX, RCIDX, EXPIRY, CARDNO, WIDX, \"ACTIVE\") " +
	                                "VALUES (?, ?, ?, ?, ?, ?, 1)" ) ) {
	                                prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()) );
	                                prepStmt.setLong(2, PosUtils.longVal(person.getAttribute("peridx").getValue()) );
	                                prepStmt.setLong(3, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()) );
	                                prepStmt.setDate(4, dExpiry );
	                                prepStmt.setString(5, loyalty.getAttribute("cardno").getValue() );
	                                if (loyalty.getAttribute("loyalidx").getValue().startsWith("-"))
	                                {
	                                    prepStmt.setLong(6, sParams.getStoreIdx());
	                                }
	                                else {
	                                    prepStmt.setNull(6, java.sql.Types.NUMERIC);
	                                }
	                                prepStmt.executeUpdate();
	                            }
	                        }
	                        retIdxs.addContent(new Element("perloyalty").setAttribute((Attribute)loyalty.getAttribute("loyalidx").clone()).setAttribute((Attribute)loyalty.getAttribute("cardno").clone()));
                        }
                    }
                }   
            }
            return retIdxs;       
        } 
        catch (Exception e) {
        	PosUtils.logError(e);
        	Element elem = new Element("error");
        	return elem.setAttribute("desc", e.toString());
        } 
	}

	private static boolean isMemberNameInUse( Connection connection, Element member )
    {
        if ( member == null || member.getAttribute("memname") == null )
            return false;

        String memidx = member.getAttribute("memidx") == null ? "0" : StringUtils.nullToValue(member.getAttribute("memidx").getValue(), "0");
        try ( PreparedStatement stmt = connection.prepareStatement( "SELECT MEMIDX FROM MEMBER WHERE MEMIDX != ? AND UPPER(MEMNAME) = ?" ) ) {
            stmt.setString( 1, memidx );
            stmt.setString( 2, StringUtils.nullToEmpty(member.getAttribute("memname").getValue()).toUpperCase());
            try ( ResultSet result = stmt.executeQuery() ) {
                return result.next();
            }
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }
        return false;
    }
	   
	   private static Element saveOfflinePersonXML( Connection conn, String spPersondets ) {
	        StringTokenizer toks = new StringTokenizer( spPersondets, "\u0003" );
	        String sPersondets = toks.nextToken();
	        Connection bussConn = conn;
	        
	        try {
	            SAXBuilder builder = new SAXBuilder(false);
	            Element person =  ( builder.build( new StringReader( sPersondets ) ) ).getRootElement();
	            Element retIdxs =  new Element("person");
	            retIdxs.setAttribute("version", PosUtils.getAp21VersionNumber(false));
	            
	            List<String> peridxs = new ArrayList<String>();
	            String mainPhone = "";
	            String email = "";
	            
	            
	            List<?> phonenums = person.getChild("locn").getChildren("phonenum");
        	for(int i=0; i<phonenums.size(); i++ ) {
        		if(((Element)phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("154")) {
    			   mainPhone = ((Element)phonenums.get(i)).getText();
        		}
        		else if (((Element)phonenums.get(i)).getAttribute("phonetyidx").getValue().equals("159")) {
        			email = ((Element)phonenums.get(i)).getText();
        		}
        	}
            
        	if (person.getAttribute("peridx") == null) {
        		peridxs = localPersonCheck(conn, email, mainPhone, person);
        		if (peridxs == null) {
        			return null;
        		}
        	    if ( peridxs.size() > 0) {
                    return ( getPeopleXML(conn, String.join(",", peridxs)) );
                }
        	}
        	 
	            if (retIdxs.getAttribute("error") != null || (retIdxs.getChild("member")!= null && retIdxs.getChild("member").getAttribute("error") != null) ){
	            }
	            else {
	            boolean bExistingPerson = person.getAttribute("peridx") != null;
                boolean bInsertPerson = (! bExistingPerson) ;
                if (!bInsertPerson)
                {
                	throw new IllegalStateException("Cannot modify people offline");
                }
                person.setAttribute("peridx", "-" + sParams.nextVal("XPERSON"));
                if (bInsertPerson)
                {
                    String widx = PosUtils.StringToSqlString(String.valueOf(sParams.getStoreIdx()));
                    if (bExistingPerson){
                    	throw new IllegalStateException("Cannot modify people offline");
                    	
                    }
                    else {
                        person.setAttribute("widx", widx);
                    }
                    
                    //Add the OFFLINE PERSON details to the PERSON_OFFLINE table
                    Element locn = null;
                    if (person.getChild("locn") != null)
                    	locn = person.getChild("locn");
                    //From locn we need the Main Phone, New Email, Work Phone and Other Phone
                    String main_phone = "";
                    String new_email = ""; 
                    String work_phone = "";
                    String other_phone = "";
                    if (locn != null) {
                    	List<?> phonenumbers = locn.getChildren("phonenum");
	                    for(int i=0; i<phonenumbers.size(); i++ ) {
	                    	Element phonenum = (Element)phonenums.get(i);
	                    	if( phonenum.getAttribute("phonetyidx").getValue().equals("154") ) {
	                    		main_phone = phonenum.getText();
	                    	} else if ( phonenum.getAttribute("phonetyidx").getValue().equals("159") ) {
	                    		new_email = phonenum.getText();
	                    	} else if ( phonenum.getAttribute("phonetyidx").getValue().equals("536") ) {
	                    		work_phone = phonenum.getText();
	                    	} else if ( phonenum.getAttribute("phonetyidx").getValue().equals("631") ) {
	                    		other_phone = phonenum.getText();
	                    	}
	                    }                    	
                    }
                    
                     try (Statement stmt = bussConn.createStatement()) {
                    	 String sql = "INSERT INTO PERSON( PERIDX, ACTIVE, FIRSTNAME, SURNAME, POSTCODE ) "
                    	 		+ " VALUES ( "
                    	 		+ person.getAttribute("peridx").getValue() + ", "
                    	 		+ "1, "
                    	 		+ PosUtils.StringToSqlString(person.getAttribute("firstname").getValue()) + ", "
                    	 		+ PosUtils.StringToSqlString(person.getAttribute("surname").getValue()) + ", "
                    	 		+ PosUtils.StringToSqlString(locn.getAttribute("postcode").getValue())
                    	 		+ " ) " ;
                    	 stmt.executeUpdate(sql );
                     }
                     
                     try (Statement stmt = bussConn.createStatement()) {
                    	 String sql = "INSERT INTO PERSON_OFFLINE "
                    			 + " ( PERIDX, CREATED_MEMIDX, CDAT, "
                    			 + "DOB, JOBTITLE, "
                    			 + " SEX, PRIVACY, "
                    			 + "ADRS1, ADRS2, CITY, STATE, COUNTRY, "
                    			 + " MAIN_PHONE, EMAIL, WORK_PHONE, OTHER_PHONE, "
                    			 + " WIDX ) "
                    			 + "VALUES ("
                    			 + person.getAttribute("peridx").getValue() + ", "
                    			 + person.getAttribute("upmemidx").getValue() + ", "
                    			 + " CURRENT_TIMESTAMP " + ", "
                    			 + PosUtils.StringToSqlString(person.getAttribute("dob").getValue()) + ", "
                    			 + PosUtils.StringToSqlString(person.getAttribute("jobtitle").getValue())+ ", "
                    			 + PosUtils.StringToSqlString(person.getAttribute("sex").getValue()) + ", "
                    			 + PosUtils.StringToSqlString(person.getAttribute("privacy").getValue()) + ", "
                    			 + PosUtils.StringToSqlString(locn.getAttribute("adrs1").getValue()) + ", "
                    			 + PosUtils.StringToSqlString(locn.getAttribute("adrs2").getValue()) + ", " 
                    			 + PosUtils.StringToSqlString(locn.getAttribute("city").getValue()) + ", " 
                    			 + PosUtils.StringToSqlString(locn.getAttribute("state").getValue()) + ", "
                    			 + PosUtils.StringToSqlString(locn.getAttribute("country").getValue()) + ", "
                    			 + PosUtils.StringToSqlString(main_phone) + ", "
                    			 + PosUtils.StringToSqlString(new_email) + ", "
                    			 + PosUtils.StringToSqlString(work_phone) + ", "
                    			 + PosUtils.StringToSqlString(other_phone) + ", "
                    			 + sParams.getStoreIdx() + " ) " ;
                    			 
                    	 stmt.executeUpdate(sql );
                     }
                    
	                if (!bExistingPerson)
	                {
	                    //Copy like references onto new record
	                    Utils.CopyLikeReferences(conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 12, "PERSON", "PERIDX", person.getAttribute("peridx").getLongValue());
	                }
                
	                //set references
		            if (person.getChild("references") != null){
		            	Element refs = person.getChild("references");
		            	
	                    StringBuilder sb = new StringBuilder();
	                    for (int i=1; i <= 10; i++) {
	                		Attribute ref = refs.getAttribute("ref"+i);
	                		if (ref != null && !StringUtils.isNullOrEmpty(ref.getValue())) {
	                			sb.append(String.format(" REF%s = %s,", String.valueOf(i), PosUtils.StringToSqlString(ref.getValue())));
	                		}
	                	}
	                    if (sb.length() > 0) {
	                    	sb.delete(sb.length()-1, sb.length());
	                    	sb.insert(0, "UPDATE PERSON SET ");
		                    sb.append(" WHERE PERIDX = " + person.getAttribute("peridx").getValue());
		                    		                    
		                    try (Statement stmt2 = bussConn.createStatement()) {
		                    	stmt2.execute(sb.toString());
		                    }
	                    }
                    }
	                
	                Element customDataElement = person.getChild("custom_data");
	                if(customDataElement != null) {
	                	for(Object template: customDataElement.getChildren("card")) {
	                		Element templateElement = (Element) template;
	                		if(!XMLUtils.hasValue(templateElement, "template_idx")) {
	                			continue;
	                		}
	                		
	                		for(Object field: templateElement.getChildren("field")){
	                			Element fieldElement = (Element) field;
	                			if(!XMLUtils.hasValue(fieldElement, "field_idx")) {
		                			continue;
		                		}
	                			
	                			String value;
	                			if("TagList".equals(XMLUtils.getValue(fieldElement, "type"))) {
	                				List<String> tagList = new ArrayList<String>();
	                				for(Object tag: fieldElement.getChildren("tag")) {
	                    				String tagIdx = XMLUtils.getValue((Element) tag, "idx");
	                    				if(!StringUtils.isNullOrEmpty(tagIdx)) {
	                    					tagList.add(tagIdx);
	                    				}
	                    			}
	                				value = String.join(",", tagList);
	                			} else {
	                				value = XMLUtils.getValue(fieldElement, "value");
	                			}
	                			
	                			
	                			SqlQuery.executeUpdate(bussConn, "INSERT INTO PERSON_OFFLINE_CUSTOM_DATA(PERIDX, FIELDIDX, TEMPLATEIDX, FIELD_VALUE) VALUES (?, ?, ?, ?)", 
	                					XMLUtils.getValue(person, "peridx"), 
	                					XMLUtils.getValue(fieldElement, "field_idx"), 
	                					XMLUtils.getValue(templateElement, "template_idx"), 
	                					value);
	                		}
	                	}
	                }
                }
                
	            retIdxs.setAttribute( (Attribute) person.getAttribute("peridx").clone() );
                List<?> loyaltys = person.getChildren("perloyalty");

                for (int i=0; i<loyaltys.size(); i++)
                {
                    Element loyalty = (Element) loyaltys.get(i);
                    if (loyalty.getAttribute("loyalidx") != null && loyalty.getAttribute("rcidx") == null) {
        	            try (Statement stmt = bussConn.createStatement()) {
        	                stmt.executeUpdate( "UPDATE PERLOYALTY SET \"ACTIVE\"=0 WHERE LOYALIDX = " + loyalty.getAttribute("loyalidx").getValue() );
        	            }
                    }
                    else {
                        if (loyalty.getAttribute("cardno") == null){
                        	String sPeridx = person.getAttribute("peridx").getValue(); 
                        	if (sPeridx.startsWith("-"))
                        		loyalty.setAttribute("cardno", "L" + loyalty.getText() + "S" + sParams.getStore().getStoreNo() + sPeridx.substring(1));
                        	else
                        		loyalty.setAttribute("cardno", "L" + loyalty.getText() + sPeridx);
                        }
                        boolean cardAlreadyExists = false;
                        try (SqlQuery sql = new SqlQuery (bussConn, "SELECT LOYALIDX FROM PERLOYALTY "
                        		+ " WHERE CARDNO = " + PosUtils.StringToSqlString(loyalty.getAttribute("cardno").getValue()) 
                        		+ " AND PERIDX <> " + retIdxs.getAttribute("peridx").getValue()
                        		+ " AND \"ACTIVE\"=1")) {
                        	if(sql.next()) {
                        		cardAlreadyExists = true;
                        		retIdxs.addContent(new Element("perloyalty").setAttribute("error", "CardNo already in use")
                        				.setAttribute((Attribute)loyalty.getAttribute("cardno").clone()) );
                        	}
                        }
                        if (cardAlreadyExists == false) {
	                        Date dExpiry = null;
	                        PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
	                        if ((loyalty.getAttribute("expiry") != null) && (!loyalty.getAttribute("expiry").getValue().equals("")))
	                        {
	                            try {
	                                dateFormatter.setTimestampInternal(loyalty.getAttribute("expiry").getValue());
	                            }
	                            catch (Exception de) {
	                                // just do nothing and continue
	                            }
	                            if (dateFormatter.getTimestamp()!=null) {
	                                dExpiry = new Date(dateFormatter.getTimestamp().getTime());
	                            }
	                        }
	                        boolean bInsertLoyalty =  ( loyalty.getAttribute("loyalidx") == null );
	                        if (bInsertLoyalty)
	                        {
	                            if (loyalty.getAttribute("prefetch_loyalidx") != null)
	                            {
	                                loyalty.setAttribute("loyalidx",loyalty.getAttributeValue("prefetch_loyalidx"));
	                            }
	                            else {
	                            	loyalty.setAttribute("loyalidx","-" + sParams.nextVal("XPERLOYALTY"));
	                            }
	                        }
	                        else {
	                            try ( PreparedStatement prepStmt = bussConn.prepareStatement( "UPDATE PERLOYALTY SET RCIDX = ?, EXPIRY = ?, CARDNO = ? " +
	                                "WHERE LOYALIDX = ?" ) ) {
	                                prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()) );
	                                prepStmt.setDate(2, dExpiry );
	                                prepStmt.setString(3, loyalty.getAttribute("cardno").getValue() );
	                                prepStmt.setLong(4, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()) );
	                                prepStmt.execute();
	                                bInsertLoyalty = (prepStmt.getUpdateCount() == 0);
	                            }
	                        }
	                        if (bInsertLoyalty)
	                        {
	                            try (PreparedStatement prepStmt = bussConn.prepareStatement( "INSERT INTO PERLOYALTY (LOYALIDX, PERIDX, RCIDX, EXPIRY, CARDNO, WIDX, \"ACTIVE\") " +
	                                "VALUES (?, ?, ?, ?, ?, ?, 1)" ) ) {
	                                prepStmt.setLong(1, PosUtils.longVal(loyalty.getAttribute("loyalidx").getValue()) );
	                                prepStmt.setLong(2, PosUtils.longVal(person.getAttribute("peridx").getValue()) );
	                                prepStmt.setLong(3, PosUtils.longVal(loyalty.getAttribute("rcidx").getValue()) );
	                                prepStmt.setDate(4, dExpiry );
	                                prepStmt.setString(5, loyalty.getAttribute("cardno").getValue() );
	                                if (loyalty.getAttribute("loyalidx").getValue().startsWith("-"))
	                                {
	                                    prepStmt.setLong(6, sParams.getStoreIdx());
	                                }
	                                else {
	                                    prepStmt.setNull(6, java.sql.Types.NUMERIC);
	                                }
	                                prepStmt.executeUpdate();
	                            }
	                        }
	                        retIdxs.addContent(new Element("perloyalty").setAttribute((Attribute)loyalty.getAttribute("loyalidx").clone()).setAttribute((Attribute)loyalty.getAttribute("cardno").clone()));
                        }
                    }
                	
                }  
                
                //INDICATE THAT THIS PERSON MUST BE IMPORTED
                try (Statement stmt = bussConn.createStatement()) {
                    stmt.executeUpdate( "INSERT into YPERSON(YPERIDX, PERIDX)" +
                                        "values(" + sParams.nextVal("XYPERSON") + ", "+ person.getAttribute("peridx").getValue() + ")");
                }
	        } 
            return  retIdxs ;       
	        } 
	        catch (Exception e) {
	        	PosUtils.logError(e);
	        	Element elem = new Element("error");
	        	return elem.setAttribute("desc", e.toString());
	        } 
		}
	   
	   public static List<String> localPersonCheck(Connection conn, String email, String mainPhone, Element person) throws SQLException {
	        //Add a check for an existing person if PERIDX is not present
		    //now run the SQL
           List<String> peridxs = new ArrayList<String>();
           String matchingIdx = "";
           
           if ( PersonCrypt.getInstance().keyExists()){
	           matchingIdx = checkBlindIndexes(email, mainPhone);
		        String sql = " SELECT P.PERIDX " +
		        		" FROM PERSON P " +
		        		" WHERE P.\"ACTIVE\" = 1 " + 
		        		" AND ( UPPER(P.FIRSTNAME) = UPPER(" + PosUtils.StringToSqlString(person.getAttribute("firstname").getValue()) + ") " +
		        		" AND UPPER(P.SURNAME) = UPPER(" + PosUtils.StringToSqlString(person.getAttribute("surname").getValue()) + ") " +
		        		matchingIdx +
		        		" ) " + sParams.sWhseRefSecWherePERSON;
		        try ( SqlQuery sqlQuery = new SqlQuery( conn, sql) ) {
		        	while (sqlQuery.next()){
		        		peridxs.add(sqlQuery.getString(1));
		        	}
		        }
           }
           return peridxs;
	   }
	   
	   //Helper method to try and match record in PERSON table
		public static String checkBlindIndexes( String email, String phone ) {
			String emailUniqueFilter = "";
			//Force exact match of all characters
			if (!email.isEmpty()) {
				List<String> emailPeridxs = PersonCrypt.getInstance().searchEmail(SP.sParams.conn, email, StringTransform.NO_TRANSFORMATION);
				if (emailPeridxs.size() > 0) {
					emailUniqueFilter = " OR P.PERIDX IN ( " + String.join(",", emailPeridxs) + " ) ";
				}
			}
			List<String> matchingPeridxs = new ArrayList<String>();
			
			//Only the last 9 characters of the phone number need to match
			List<String> phonePeridxs = !phone.isEmpty() ? PersonCrypt.getInstance().searchPhone(SP.sParams.conn, phone, PersonCrypt.PHONE_TRANSFORM_LAST9) : new ArrayList<>();
			matchingPeridxs.addAll(phonePeridxs);
			
			Set<String> uniqueIdxs = new HashSet<>(matchingPeridxs);
			String matchingIdxs   = "";
			if (uniqueIdxs.size() > 0) {
				matchingIdxs = " AND P.PERIDX IN ( " + String.join(",", uniqueIdxs) + " ) ";
			} else if (phone.isEmpty()){
				matchingIdxs = " AND COALESCE(P.PHONE, '') = '' ";
			}
			return matchingIdxs + emailUniqueFilter;
		}

}
