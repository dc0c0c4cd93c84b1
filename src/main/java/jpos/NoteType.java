/*
 * Describes a note category, read from REFCODE rows of group 212 that link through REFOBJ to one
 * table, together with the object key that notes of this type attach to. readNoteTypes fills a
 * caller's list and parses each row's EXTEND column into its settings. setKeyIdx records the key
 * and whether it is local; Note.db_save writes the key as FROMIDX, and the local flag as HO_OR_POS
 * on insert.
 */
package jpos;

import java.util.Vector;

import jpos.basscom.utils.Utils;

public class NoteType 
{
    public static final int OBJ_RET_TRANH = 23;
    public static final int OBJ_RET_TRAND = 315;
    public static final int OBJ_PERSON = 12;
    public static final int OBJ_CUST = 3;

    long nRcidx;
    String sName;
    String sExtend;
    long nRgidx;
    String sRefGrp;
    boolean bMandatory;
    boolean bNotes;
    String sMessage;
    boolean bConfirm;
    String sMasterTable;
    String sDetailTable;
    long nActive;
    private long nKeyidx;
	/**
	 * Defaults to local, which makes a newly inserted note carry HO_OR_POS 0.
	 */
	boolean bKeyidxLocal = true;
	private long nTblidx;
	
	/**
	 * REFOBJ TBLNAME, shown in parentheses before the name by toString.
	 */
	String sObjectName;
	
    public NoteType(long npRcidx, String spName, long npActive)
    {
        nRcidx = npRcidx;
        sName = spName;
		nActive = npActive;
    }

    public NoteType(long npRcidx, String spName, long npActive, long npRgidx, String spRefGrp)
    {
        nRcidx = npRcidx;
        sName = spName;
        nActive = npActive;
		nRgidx = npRgidx;
		sRefGrp = spRefGrp;
    }

    public String toString()
    {
        return "(" + sObjectName + ") " + sName;
    }

    /**
     * read the public note types
     * @param vpNotePublicTypes - List to fill
     * @param npKeyidx - object idx
     * @param npTblidx - table id
     * @return number of note types read
     */
    public static int readNoteTypes(Vector<NoteType> vpNotePublicTypes, long npTblidx, long npKeyidx, StoreParams sParams)
    {
    	int nNotetypes=0;
        try(SqlQuery sql = new SqlQuery(sParams.conn, 
			"SELECT R.RCIDX, R.NAME, R.\"ACTIVE\", R.\"EXTEND\", O.TABLE_NAME, O.TBLNAME "+
			  "FROM REFCODE R, REFOBJ O WHERE R.RGIDX = 212" +
			  " AND R.LINKIDX = " + npTblidx + " AND R.LINKIDX = O.TBLIDX AND R.\"ACTIVE\" = 1 " +
			  " ORDER BY R.NAME"))
        {
	        while(sql.next())
	        {
	            // The query filters on ACTIVE = 1, so every type built here has nActive 1. The
	            // rows come in name order.
	            NoteType myNoteType = new NoteType(sql.getLong(1), sql.getString(2), sql.getLong(3));
	            myNoteType.sExtend = sql.getString(4);
	            myNoteType.sMasterTable = sql.getString(5);
	            myNoteType.sObjectName = sql.getString(6);
	            // the extend value holds '@'-separated settings after the ':~' prefix
	            String[] saOuter = new String[5];
	            String[] saTokens = new String[20];
	            // Only the part before the first ":~" is used. Its '@' tokens 1 to 5 become the
	            // group, mandatory flag, notes flag, message and confirm flag, and token 0 is not
	            // read. A flag is true only when its token is exactly "1".
	            Utils.stringTokenize(myNoteType.sExtend, ":~", saOuter);
	            Utils.stringTokenize(saOuter[0], "@", saTokens);
	            myNoteType.nRgidx = PosUtils.longVal(saTokens[1]);
	            myNoteType.bMandatory = "1".equals(saTokens[2]) ? true : false;
	            myNoteType.bNotes = "1".equals(saTokens[3]) ? true : false;
	            myNoteType.sMessage = saTokens[4];
	            myNoteType.bConfirm = "1".equals(saTokens[5]) ? true : false;
	            myNoteType.nKeyidx = npKeyidx;
	            myNoteType.nTblidx = npTblidx;
	            vpNotePublicTypes.add(myNoteType);
	            nNotetypes++;
	        }
        }
        catch(Exception e)
		{
             PosUtils.logError(e);
		}
        return nNotetypes; 
    }
    
	/**
	 * The local flag decides HO_OR_POS when Note.db_save inserts a note of this type.
	 */
	public void setKeyIdx(long key, boolean isLocalKey) 
	{
		nKeyidx = key;
		bKeyidxLocal = isLocalKey;
	}

	public long getKeyIdx() 
	{
		return nKeyidx;
	}

	/**
	 * @return the nTblidx
	 */
	public long getTblidx() 
	{
		return nTblidx;
	}

	/**
	 * @param tblidx the nTblidx to set
	 */
	public void setTblidx(long tblidx) 
	{
		this.nTblidx = tblidx;
	}
}
