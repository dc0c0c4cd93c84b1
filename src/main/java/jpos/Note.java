/*
 * Represents a log note attached to a record and moves it between the database, XML elements and
 * memory. getNotes reads the active AP21LOG rows for one object and table, joined with their
 * BLOBTEXT text, into "note" elements, newest first. createNote turns one such element back into a
 * Note by matching its typeidx against a supplied NoteType list. db_save inserts when nLogidx is 0
 * and updates otherwise. Before writing, it fills in the source table name from the note type and,
 * when memidx is -1, the member index.
 */
package jpos;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import org.jdom.Element;

public class Note 
{
	public long nLogidx=0;
    public NoteType noteType;
    public Reference ref;
	public String sNotes;
	public Timestamp dCreated;
	/**
	 * Key of the BLOBTEXT row holding the text: set to a negated sequence value on insert, and
	 * used as the target of the text update otherwise.
	 */
	private long nBlobidx;
	private String sFromTable;
	public StyleLine styleParent;	// note is child of a styleline, specified here if known.
	private StoreParams sParams;
	/**
	 * Member index taken from the User; the value -1 makes db_save look the member up before
	 * writing.
	 */
	private long memidx;
	private String loginName;
	
	public Note(long npLogidx, NoteType pType, User pMember, Reference pRef, String spNotes, Timestamp dpCreated, long npBlobidx, StoreParams psParams)
	{
		sParams = psParams;
		nLogidx = npLogidx;
	    noteType = pType;
	    ref = pRef;
		sNotes = spNotes;
		dCreated = dpCreated;
		nBlobidx = npBlobidx;
		memidx = pMember.getMemidx();
		loginName = pMember.getLoginName();
	}
	
	/**
	 * Returns null when no entry in pnoteTypes has an nRcidx equal to the element's typeidx, so
	 * callers must handle a missing note. A memidx of 0 yields a default User, and an rcidx of 0
	 * yields no Reference.
	 */
	public static Note createNote(Element noteXml, Vector<NoteType> pnoteTypes)
	{
		Note note = null;
		long logidx = jpos.XMLUtils.getLongValue(noteXml, "logidx");
	    NoteType noteType = null;
	    User user = null;
	    Reference ref = null;
	    for(int j=0; j<pnoteTypes.size(); j++)
	    {
	        if(pnoteTypes.elementAt(j).nRcidx == jpos.XMLUtils.getLongValue(noteXml, "typeidx"))
	        {
	            noteType = pnoteTypes.elementAt(j);
	            break;
	        }
	    }
	    if (noteType == null) //might not exist
	    	return note;
	    long memidx = XMLUtils.getLongValue(noteXml, "memidx");
	    
	    if (memidx != 0)
	    	user = new User(memidx, SP.sParams);
	    else
	    	user = new User(SP.sParams);
	    long rcidx = XMLUtils.getLongValue(noteXml, "rcidx");
	    if (rcidx != 0)
	    	ref = new Reference(rcidx);
	    // Timestamp.valueOf parses the form that Timestamp.toString writes in getNotes; if
	    // log_date is absent, getAttribute returns null and this line throws.
	    Timestamp createdDate = Timestamp.valueOf(noteXml.getAttribute("log_date").getValue());
	    note = new Note(logidx, noteType, user, ref, noteXml.getText(), createdDate, 0, SP.sParams); 
		
		return note;
	}
	
    public void db_save() throws java.sql.SQLException
	{
	    String sRcidx;
	    // A missing reference is written as the SQL literal null in both the insert and the
	    // update.
	    if(ref == null)
	        sRcidx = "null";
	    else
	        sRcidx = String.valueOf(ref.getIdx());
	    // Resolves the source table in two lookups: the REFCODE LINKIDX of the note type, then the
	    // REFOBJ TABLE_NAME for that link. If either finds no row, sFromTable stays null.
	    if(sFromTable==null)
	    {
	        try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT LINKIDX FROM REFCODE WHERE RCIDX = " + noteType.nRcidx))
	        {
		        if(sql.next())
		        {
		            long nLinkidx = sql.getLong(1);
		            try(SqlQuery sql2 = new SqlQuery(sParams.conn, "SELECT TABLE_NAME FROM REFOBJ WHERE TBLIDX = " + nLinkidx))
		            {
		            	if(sql2.next())
		            		sFromTable = sql2.getString(1);
		            }
		        }
	        }
	    }
	    // For RET_TRANH notes the member comes from the sale whose VHIDX is the note type's key;
	    // with no such row, or for other tables, 1001 is used.
	    if(memidx == -1)
	    {
	    	if (sFromTable.toUpperCase().equals("RET_TRANH")) {
	    		try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT MEMBER_GENERATEDIDX FROM RET_TRANH WHERE VHIDX = " + noteType.getKeyIdx()))
	    		{
	    			if(sql.next())
	    				memidx = sql.getLong(1);
	    			else 
	    				memidx=1001;
	    		}
	    	} 
	    	else
	    		memidx=1001;
	    }
	    // A zero log index means the note is not stored yet. The text row is inserted first so
	    // that its key can go into NOTES_BLOBIDX. HO_OR_POS is 0 for a local key and 1 otherwise.
	    if(nLogidx == 0)
	    {
	    	try(Statement stmt = sParams.getStmt())
	    	{
	        	nBlobidx = sParams.nextVal("XBLOBTEXT") * -1;
		        stmt.executeUpdate("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT) VALUES (" + nBlobidx + "," + PosUtils.StringToSqlString(sNotes) + ")");
		        nLogidx = sParams.nextVal("XAP21LOG") * -1;  
		        stmt.executeUpdate("INSERT INTO AP21LOG(LOGIDX, TYPEIDX, RCIDX, NOTES_BLOBIDX, MEMIDX, LOG_DATE, FROM_TABLE, FROMIDX, HO_OR_POS) " +
		            "VALUES (" + nLogidx + ", " + noteType.nRcidx + "," + sRcidx + "," + nBlobidx + "," + memidx + ",CURRENT_TIMESTAMP, " +
		            PosUtils.StringToSqlString(sFromTable) + ", " + noteType.getKeyIdx() + ", " + (noteType.bKeyidxLocal ? 0 : 1)+")");
		        sParams.yTabInsert("AP21LOG", "LOGIDX", "" + nLogidx);
	    	}
	    }
	    else
	    {
	    	try(Statement stmt = sParams.getStmt())
	        {
		        // Rewrites the text and the log row and resets LOG_DATE to now; HO_OR_POS keeps
		        // its stored value.
		        stmt.executeUpdate("UPDATE BLOBTEXT SET BLOBTEXT = " + PosUtils.StringToSqlString(sNotes) + " WHERE BLOBIDX = " + nBlobidx);
		        stmt.executeUpdate(
		            "UPDATE AP21LOG SET TYPEIDX = " + noteType.nRcidx + ", RCIDX = " + sRcidx + ", MEMIDX = " + memidx + ", " +
		            "LOG_DATE = CURRENT_TIMESTAMP " +
		            ", FROMIDX = " + noteType.getKeyIdx() + ", FROM_TABLE = " + PosUtils.StringToSqlString(sFromTable) +
		            " WHERE LOGIDX = " + nLogidx);
		        sParams.yTabInsert("AP21LOG", "LOGIDX", ""+nLogidx);
	        }
	    }
	}

	/**
	 * The table name is compared with UPPER(FROM_TABLE), so only an upper-case tblName can match.
	 * On an SQLException the error is logged and the elements built so far are returned.
	 */
	public static Vector<Element> getNotes(long objectIdx, String tblName, java.sql.Connection con)
	{
		Vector<Element> notes = new Vector<Element>();
		try(SqlQuery sql = new SqlQuery(con,
			    "SELECT L.LOGIDX, L.RCIDX, L.MEMIDX, L.TYPEIDX, L.LOG_DATE, B.BLOBTEXT FROM AP21LOG L" +
		          " LEFT JOIN BLOBTEXT B ON L.NOTES_BLOBIDX = B.BLOBIDX" +
			      " WHERE L.FROMIDX = " + objectIdx + " AND UPPER(L.FROM_TABLE) = " + PosUtils.StringToSqlString(tblName) +
			      " AND L.\"ACTIVE\" = 1 " +
			      "ORDER BY L.LOG_DATE DESC"))
		{
		    while(sql.next())
		    {
		        Element note = new Element("note");
		        note.setAttribute("logidx", sql.getString(1));
		        // Nullable columns become attributes or text only when present, so absent values
		        // leave no attribute on the element.
		        if(sql.getString(2) != null)
		            note.setAttribute("rcidx", sql.getString(2));
		        if(sql.getString(3) != null)
		            note.setAttribute("memidx", sql.getString(3));
		        note.setAttribute("typeidx", sql.getString(4));
		        note.setAttribute("log_date", sql.getTimestamp(5).toString());
		        if(sql.getString(6) != null)
		            note.setText(sql.getString(6));
		        notes.add(note);
			}
		} 
		catch (SQLException e) 
		{
			PosUtils.logError(e);
		}
		return notes;
	}

	public String toString()
	{
		return StringUtils.nullToEmpty(sNotes);
	}

	public NoteType getNoteType() 
	{
		return noteType;
	}
	
	public String getLoginName()
	{
		return loginName;
	}
}
