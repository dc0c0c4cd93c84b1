package jpos.basscom.utils;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.basscom.AXGen;

/** Class Utils.
  * Useful enviromental utils functions.
  */
public class Utils
{
	// Common resource bundle.
	static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");
 
	// Security - Permission identifiers.
	public static final int	AC_R = 1;
	public static final int	AC_A = 2;
	public static final int	AC_E = 4;
	public static final int	AC_D = 8;
	/**
	 * AC_All is 1|2|4|8, and getSecX returns values in this bit layout.
	 */
	public static final int	AC_All = 15;

	// Security - Reference object types.
	public static final int	REFOBJ_PERSON = 12;
	/**
	 * These values are matched against TBLIDX in REFTBL and REFTBLINT.
	 */
	public static final int	REFOBJ_WHSE = 18;
	public static final int	REFOBJ_RETAIL = 23;
	public static final int	REFOBJ_SUPPLIER = 10;

	// Security - Workgroup Types.
	public static final int	RETAIL_CUSTOMER_WORKGRPS = 0;
	/**
	 * These indexes select the WHSE column and the reference object in the switches below.
	 */
	public static final int	RETAIL_TRANSACTION_WORKGRPS = 1;
	public static final int	STOCK_ENQUIRY_WORKGRPS = 2;
	public static final int	TRANSFER_OUT_WORKGRPS = 3;
	public static final int	STOCK_RECEIPT_WORKGRPS = 4;
	public static final int	TRANSFER_REQUEST_WORKGRPS = 5;
	public static final int	SUPPLIER_WORKGRPS = 6;

	// Security - DBs
	public static final int ORACLE = 0;
	/**
	 * Only FIREBIRD is tested for; any other value gets the Oracle SQL.
	 */
	public static final int FIREBIRD = 1;
	
	/**
	 *	Generate database password based on schema-password standard.
	 *  @param schema The schema for which password is requested.
	 *  @return Password as string.
	 */

	// The constant interleaved with the schema name to build the password.
	final static String subs = "<SALT>";
	/**
	 * Interleaves the schema with the constant one character at a time, then appends the rest of
	 * the longer one. A schema AB and a constant xyz would give AxByz. The BASS check ignores
	 * case, and a null schema throws NullPointerException.
	 */
	public static String getPassword(String schema)
	{
		// The BASS schema has a fixed password.
		if(schema.equalsIgnoreCase("BASS"))
		{
			return "<DB_PASSWORD>";
		}
		
		StringBuffer password = new StringBuffer(subs.length() + schema.length());

		for(int i = 0; i < schema.length() | i < subs.length(); i++)
		{
			if(i<schema.length())
				password.append(schema.charAt(i));
			if(i<subs.length())
				password.append(subs.charAt(i));		
		}	

		return password.toString();
	}

	/**
	 *	Convert string to DBX string.
	 *	@param	sCode	The string to be converted.
	 *	@return	DBX encoded string.
	 */
	public static String StrToDBX(String sCode) 
	{
		// Null and empty input both give the unquoted SQL keyword NULL.
		if (sCode == null)
			return "NULL";
			
		String slOutStr = new String();
		int		nlLen  = sCode.length();

		if (nlLen == 0)
			return "NULL";
		
		// Each pass copies text up to the next quote and doubles the quote. nlLen counts the
		// characters still unread, and sCode is cut down to them. For example, O'Neil becomes
		// 'O''Neil'.
		while (nlLen>0) 
		{
			int nlPos = sCode.indexOf('\'');
			if (nlPos < 0)
				nlPos = nlLen;
			slOutStr = slOutStr + sCode.substring(0, nlPos);
			nlLen -= nlPos;
			if (nlLen == 0) 
				break;
			slOutStr = slOutStr + "''";
			nlLen--;
			sCode = sCode.substring(sCode.length()-nlLen);
		}
		return( '\'' + slOutStr + '\'');
	}
	
	/** Encode password by random algorithm.
	  * @param pwd plain-text password,
	  * @return encoded password. 
	  */
	public static String encrypt(String pwd)
	{
		// Permutation of the output positions.
		final int LENGTH = 10;
		// key is the identity, so copy[i] comes from position 9 - i and the password is read
		// backwards.
		int[] key = {0,1,2,3,4,5,6,7,8,9};
		int[]  copy = new int[LENGTH];
		String retval = new String();

		for (int i=0; i<LENGTH; i++)
		{
			try
			{
				// Only the first 10 characters count, and each becomes char + 40 - i. Positions
				// past the end of a shorter password throw StringIndexOutOfBoundsException and get
				// 'H' - i instead.
				copy[key[i]] = pwd.charAt(LENGTH-1-i) + 40 - i;
			}
			catch(IndexOutOfBoundsException e)
			{
				copy[key[i]] = 'H' - i;
			} 
		}

		for (int i=0; i<LENGTH; i++)
		{
			// Only the low 8 bits of each value are written, as two hex digits, so the result is
			// always 20 characters. For password A, slot 0 is 'H' = 72, hex 48, and slot 9 is 65 +
			// 40 - 9 = 96, hex 60.
			String hex1 = Integer.toHexString((copy[i] & 0xf0)/16);
			String hex2 = Integer.toHexString(copy[i] & 0xf);	
			retval += hex1;
			retval += hex2;
		}

		return retval.toUpperCase();
	}
	
	/**
	 *	Query database and return result in a vector for each row.
	 *  Each row has a vector of string which are the values.
	 *  @param  connpDB     DB connection.
	 *  @param  spSQL       SQL query.
	 *  @param  npCols      Columns in SQL string.
	 *  @param  vResult     Rows on return, or the error message on failure.
     *  @return true, if success, false oderwise.
	 */
	public static boolean queryStmt(Connection connpDB, String spSQL, int npCols, Vector<Vector<String>> vResult) 
	{
		// Values come back as strings, with SQL NULL as "". npCols must not exceed the number of
		// selected columns. On failure vResult holds one row whose single element is the exception
		// message, so callers must check the return value before reading rows as data.
		boolean npOk = true;

		// vResult is emptied first, so rows from an earlier call never mix with new ones.
		if (!vResult.isEmpty()) 
			vResult.clear();

		// Statement.
		Statement stmt = null;
		try 
		{
			stmt = connpDB.createStatement();

			// Execute query.
			ResultSet result = null;

			try {
				result = stmt.executeQuery(spSQL);

				// Walk through the rows and add to result.
				while (result.next()) {
					Vector<String> vRowData = new Vector<String>();
					for (int nCnt=1; nCnt <= npCols; ++ nCnt) {
						String     sResult;

						if (result.getClass().equals("java.lang.String")) {
							sResult = TypConv.toString(result.getBytes(nCnt));
						} else {
							sResult = result.getString(nCnt);
						}

						if (sResult == null)
							vRowData.addElement("");        
						else vRowData.addElement(sResult);
					}
					vResult.addElement(vRowData);
				}

			} finally {
				closeResultSet(result);
			}
		}
		catch (Exception e) 
		{
			logError(e);
			npOk = false;

			vResult.clear();
			Vector<String> vData = new Vector<String>();
			vData.addElement(e.getMessage());
			vResult.addElement(vData);
		} finally {
			closeStatement(stmt);
		}

		return npOk;
	}

	/**
	 *	Execute database statement and commit.
	 *  @param  connpDB     DB connection.
	 *  @param  spSQL       SQL statement.
	 *  @param  vError      Holds the error message on return.
	 *  @return true, if success, false oderwise.
	 */
	public static boolean execStmt(Connection connpDB, String spSQL, Vector<String> vError) 
	{
		boolean nlOk = true;


		if (!vError.isEmpty()) 
			vError.clear();

		// setSize(1) guarantees element 0 exists. It stays null on success and holds the message
		// on failure.
		vError.setSize(1);

		// Statement.
		Statement stmt = null;
		try {
			stmt = connpDB.createStatement();

			// Update.
			stmt.executeUpdate(spSQL);
			// The commit covers everything pending on this connection, not only this statement.
			connpDB.commit();
		}
		catch (Exception e) {
			vError.setElementAt(e.getMessage(), 0);
			nlOk = false;
		} finally {
			closeStatement(stmt);
		}
		return nlOk;
	}
	
	/////////////////////////////////////////////////////////////////
	//	Utilities for database handling.
	/////////////////////////////////////////////////////////////////

	/**
	 *	Load a BLOB/Clob and return it in a String.
	 *	@param		connDB		The DB connection.
	 *	@param		nBlobidx	The idx of the table.
	 *	@return		String Blobtext
	 */
	public static String getBLOBText(Connection connDB, long nBlobidx) 
	{
		String sTmp = "";
		Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
		String sSql = "SELECT BLOBTEXT FROM BLOBTEXT WHERE BLOBIDX = " + nBlobidx;
		// Returns "" both when no row matches and when the query fails.
		if (Utils.queryStmt(connDB, sSql, 1, vTmp))
		{
			if (vTmp.size() > 0)
				sTmp = vTmp.elementAt(0).elementAt(0);
		}
		return sTmp;
	}
	
	/**
	 *	Insert BLOB and return its index.
	 *	@param		connDB	The DB connection.
	 *	@param		nType	Type of the record.
	 *	@param		nKey	Key of the record.
	 *	@param		sBLOB	The BLOB data.
	 *	@return   long	The index of the inserted BLOB.
	 *				Returns 0 if it fails.
	 */
	public static long insertBLOBText(Connection connDB, long nType, long nKey, String sBLOB) 
	{
		long nBlobidx = 0;
	
		// The next value available as BLOBIDX.		
		nBlobidx = getMax(connDB, "BLOBTEXT", "BLOBIDX");
		
		// The index is taken before the insert, so a failed insert still uses up that value.
		if (nBlobidx == 0L)
		{
			return 0;
		}
		else
		{
			PreparedStatement stmt = null;
			try
			{
				stmt = connDB.prepareStatement("INSERT INTO BLOBTEXT ( BLOBIDX, BLOBTYPE, KEYIDX, BLOBTEXT )" + 
						"VALUES (" + nBlobidx + ", " + nType + ", " + nKey + ",?)");
				StringReader reader = new StringReader(sBLOB);

				// No commit is issued here or in updateBLOBText; the connection's own settings
				// decide when the row is committed.
				stmt.setCharacterStream(1, reader, sBLOB.length());
				// Return value will be false according to PreparedStatement documentation.
				boolean bInserted = stmt.execute();
				// Instead, success for the operation OUGHT to report 1 on update count. 
				int nRes = stmt.getUpdateCount();
				// Success requires exactly one affected row.
				if (!bInserted && nRes == 1)
					return nBlobidx;
				else
					return 0;
			}
			catch (SQLException e) 
			{
				logError(e);
				return 0;
			} finally {
				closeStatement(stmt);
			}
		}
	}

	/**
	 *	Update BLOB and return success.
	 *	@param		connDB	The DB connection.
	 *	@param		nBLOB	The index of the BLOB to be updated.
	 *	@param		sBLOB	The BLOB data.
	 *	@return   boolean	False for failure, true for success.
	 */
	public static boolean updateBLOBText(Connection connDB, long nBLOB, String sBLOB) 
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connDB.prepareStatement("UPDATE BLOBTEXT SET BLOBTEXT = ? WHERE BLOBIDX = ?");
			StringReader reader = new StringReader(sBLOB);

			stmt.setCharacterStream(1, reader, sBLOB.length());
			// This will be the WHERE BLOBIDX = ? part :-)
			stmt.setLong(2, nBLOB);
			// Return value will be false according to PreparedStatement documentation.
			boolean bUpdated = stmt.execute();
			// Instead, success for the operation OUGHT to report 1 on update count. 
			int nRes = stmt.getUpdateCount();
			if (!bUpdated && nRes == 1)
				return true;
			else
				return false;
		}
		catch (SQLException e) 
		{
			logError(e);
			return false;
		} finally {
			closeStatement(stmt);
		}			
	}

	/**
	 *	Delete BLOB text and return success.
	 *	@param		connDB	The DB connection.
	 *	@param		nBLOB	The index of the BLOB to be deleted.
	 *	@return   boolean	False for failure, true for success.
	 */
	public static boolean deleteBLOBText(Connection connDB, long nBLOB) 
	{
		// Runs through execStmt, so the delete is committed on the connection.
		Vector<String> vTmp = new Vector<String>();
		// Simply ask Execute Statement if it was successful.		
		return (execStmt(connDB, "DELETE BLOBTEXT WHERE BLOBIDX = " + nBLOB, vTmp));
	}

	/**
	 *	Load BLOB data.
	 *	@param		connpDB		The DB connection.
	 *	@param		nBlobidx	The index of the BLOB.
	 *	@return     byte[]	The BLOB data, or null if it fails.
	 */
	public static byte[] getBLOB(Connection connpDB, long nBlobidx) 
	{
		byte[] byteArr = new byte[4096];
		
		// SQL Statement to execute.
		String sSQL = "SELECT BLOBDATA " +
					  "FROM BLOBTBL WHERE BLOBIDX = " + nBlobidx;
				  
		Statement stmt = null;

		try {
			stmt = connpDB.createStatement();
	
			ResultSet result = null;
			try {
				// Get results.
				result = stmt.executeQuery(sSQL);
				if (result.next())
					byteArr = result.getBytes(1);
	
			} finally {
				closeResultSet(result);
			}
		} catch (SQLException e) {

			// If Exception occurred, clean return byte vector
			return null;
		} finally {
			closeStatement(stmt);
		}

		// Return byte array
		return byteArr;
	}

	/** Insert BLOB and return its index.
	  * @param connDB Database connection.
	  * @param nType  Type of the record.
	  * @param nKey   Key of the record.
	  * @param nPos   Index of BLOB ( 1, 2, 3 ... )
	  * @param nFlag  Flag
	  * @param sDescrip Descrip
	  * @param sBLOB  The BLOB data.
	  * @return long The index of the inserted BLOB. Returns 0 if it fails.
	*/
	public static long insertBLOB(Connection connDB, long nType, long nKey, double nPos, int nFlag, String sDescrip, String sBLOB) 
	{
		long   nBlobidx = 0;
		Vector<String> vTmp = new Vector<String>();
	
		// Get the next blobidx
		nBlobidx = getMax(connDB, "BLOBTBL", "BLOBIDX");
		
		// Quotes in the description are doubled. The data goes through StrToDBX, so a null or
		// empty sBLOB inserts RAWTOHEX(NULL).
		if (nBlobidx == 0L)
			return 0;
		else
			if (!execStmt(connDB,
				"INSERT INTO BLOBTBL ( BLOBDATA, BLOBIDX, BLOBTYPE," +
				" KEYIDX, POS, FLAG, DESCRIP )" +
				" VALUES ( RAWTOHEX(" + Utils.StrToDBX(sBLOB) +
				"), " + nBlobidx + ", " + nType + ", " + nKey +
				", " + nPos + ", " + nFlag + ", '" + String.valueOf(sDescrip).replace("'", "''") + "' ) ", vTmp))
				return 0;
			else return nBlobidx;
	}

	/** Update BLOB.
	  * @param connDB Database connection.
	  * @param nBLOB The index of the BLOB to be updated.
	  * @param sBLOB The BLOB data.
	  * @return boolean False for failure, true for success.
	*/
	public static boolean updateBLOB(Connection connDB, long nBLOB, String sBLOB) 
	{
		Vector<String> vTmp = new Vector<String>();
		return execStmt(connDB, "UPDATE BLOBTBL SET BLOBDATA = RAWTOHEX("
			+ Utils.StrToDBX(sBLOB) + ") " + "WHERE BLOBIDX = " + nBLOB, vTmp);
	}
	/** Delete BLOB.
	  * @param connDB Database connection.
	  * @param nBLOB The index of the BLOB to be deleted.
	  * @return boolean False for failure, true for success.
	  */
	public static boolean deleteBLOB(Connection connDB, long nBLOB) 
	{
		Vector<String> vTmp = new Vector<String>();
		// Simply ask Execute Statement if it was successful.		
		return (execStmt(connDB, "DELETE BLOBTBL WHERE BLOBIDX = " + nBLOB, vTmp));
	}
	
	//////////////////////////////////////////////////////////////////////
	//	Utilities for string handling.
	//////////////////////////////////////////////////////////////////////

	/**
	 *	Tokenize string into substrings.
	 *	@param	strSource	the string to split.
	 *	@param	strDelim	string to search for.
	 *	@param	vecToken	resulting substring vector.
	 *	@return The number of tokens.
	 */
	public static int stringTokenize(String strSource, String strDelim, Vector<String> vecToken) 
	{
		int cnt = 0;

		vecToken.clear();
		if (strSource == null)
			return 0;

		// Find delimiter.
		int nPrevTmp = - strDelim.length();
		// strDelim must not be empty: an empty delimiter matches at the start index, so the scan
		// would never move. For example, "a,,b," with "," gives a, "", b and returns 3. A leading
		// delimiter gives a leading "" token; a trailing one adds nothing.
		int nTmp = strSource.indexOf(strDelim);
		while (nTmp > -1 && nTmp < strSource.length()) 
		{
			if (nTmp == nPrevTmp + strDelim.length())
				vecToken.addElement("");
			else vecToken.addElement(strSource.substring(nPrevTmp + strDelim.length(), nTmp));
			nPrevTmp = nTmp;
			nTmp = strSource.indexOf(strDelim, nPrevTmp + strDelim.length());
			cnt ++;
		}

		// The last piece is added only when text follows the final delimiter.
		if (nTmp == -1 & nPrevTmp + strDelim.length() < strSource.length()) 
		{
			vecToken.addElement(strSource.substring(nPrevTmp + strDelim.length()));
			cnt ++;
		}
		return cnt;
	}

	/**
	 *	Tokenize string into substrings.
	 *	@param	strSource	the string to split.
	 *	@param	strDelim	the delimeter.
	 *	@param	vecToken	resulting substring vector.
	 *	@return The number of the string tokens.
	 */
	public static int stringTTokenize(String strSource, String strDelim, Vector<String> vecToken) 
	{
		int nCnt = 0;

		vecToken.clear();
		// Unlike stringTokenize, the piece after the last delimiter is always added, even when
		// empty. "a,,b," gives a, "", b, "" and returns 4, and "," gives two empty tokens. A null
		// or empty source gives 0.
		if (strSource == null || strSource.equals(""))
			return nCnt;
		//Location to search from
		int nDelPosn        = strSource.indexOf(strDelim);
		//0 position
		int nPrevDelPosn    = -strDelim.length();

		//loop while the source has the delimiter
		while(nDelPosn > -1) 
		{
			//Store the token
			vecToken.addElement(strSource.substring(nPrevDelPosn + strDelim.length(), nDelPosn));

			nPrevDelPosn =  nDelPosn;
			nDelPosn = strSource.indexOf(strDelim, nPrevDelPosn + strDelim.length());
			nCnt ++;
		}

		//Get last one , not delimited
		vecToken.addElement(strSource.substring(nPrevDelPosn+strDelim.length()));
		nCnt ++;
		
		return nCnt;
	}

	/**
	 *	Tokenize string into substrings.
	 *	@param	strSource	the string to split.
	 *	@param	strDelim	string to search for.
	 *	@param	saToken	resulting substring array.
	 *	@return The number of tokens.
	 */
	public static int stringTokenize(String strSource, String strDelim, String[] saToken) 
	{
		int cnt = 0;

		// saToken is filled with "" first, so unused slots read "" and a null source still clears
		// it. The array must hold every token; one token too many throws
		// ArrayIndexOutOfBoundsException.
		arrayFill(saToken, "");
		if (strSource == null)
			return 0;

		// Find delimiter.
		int nPrevTmp = - strDelim.length();
		int nTmp = strSource.indexOf(strDelim);
		while (nTmp > -1 && nTmp < strSource.length()) 
		{
			if (nTmp == nPrevTmp + strDelim.length())
				saToken[cnt] = "";
			else 
				saToken[cnt] = strSource.substring(nPrevTmp + strDelim.length(), nTmp);
			nPrevTmp = nTmp;
			nTmp = strSource.indexOf(strDelim, nPrevTmp + strDelim.length());
			cnt++;
		}

		if (nTmp == -1 & nPrevTmp + strDelim.length() < strSource.length()) 
		{
			saToken[cnt] = strSource.substring(nPrevTmp + strDelim.length());
			cnt++;
		}
		return cnt;
	}

	/**
	 * Returns the left length of the input string
	 * @param	spSource	The source string
	 * @param	npLength	the length needed
	 * @return	Left string
	 */
	public static String stringLeft(String spSource, int npLength) 
	{
		// There is no clamping: a length beyond the string, or a negative one, throws
		// StringIndexOutOfBoundsException.
		return spSource.substring(0, npLength);
	}
	
	/**
	 * Returns the middle length of the row input string
	 * @param	spSource	The source string
	 * @param	npStart		start index
	 * @param	npLength	the length needed
	 * @return	Middle string
	 */
	public static String stringMid(String spSource, int npStart, int npLength) 
	{
		// Throws StringIndexOutOfBoundsException when npStart + npLength exceeds the length.
		return spSource.substring(npStart, npStart + npLength);
	}
	
	/**
	 * Returns the right length of the input string
	 * @param	spSource	The source string
	 * @param	npLength	the length needed
	 * @return	Right string
	 */
	public static String stringRight(String spSource, int npLength) 
	{
		// Throws StringIndexOutOfBoundsException when npLength exceeds the length.
		return spSource.substring(spSource.length() - npLength);
	}	
	
	/**
	 * Replace a string within another string with a different string
	 * @param	sSource		String to process
	 * @param	sReplaceF	Replace From
	 * @param	sReplaceT	Replace To
	 * @return	Replaced string
	 */
	public static String stringReplace(String sSource, String sReplaceF, String sReplaceT) 
	{
		String sTmp = "";
		String sTmp2 = sSource;
		// Matching runs left to right without overlap, and inserted text is not rescanned, so
		// "aaa" with "aa" to "b" gives "ba". sReplaceF must not be empty, or the loop never ends.
		int nTmp = sTmp2.indexOf(sReplaceF);
		while (nTmp > -1) {
			sTmp += sTmp2.substring(0, nTmp) + sReplaceT;
			sTmp2 = sTmp2.substring(nTmp + sReplaceF.length());
			nTmp = sTmp2.indexOf(sReplaceF);
		}
		sTmp += sTmp2;
		return sTmp;
	}	

	/**
	 * Wrap a long string
	 * @param	sSource			String to process
	 * @param	nNumOfChars		Number of characters
	 * @param	bBreakWord		Wrap the word ?
	 * @return	The wrap string
	 */
	public static String stringWrap(String sSource, int nNumOfChars, boolean bBreakWord) {
		String sTmp = "";
		int nCnt = 0, nChars = 0;

		while (nCnt < sSource.length()) {
			// With bBreakWord, a newline follows every nNumOfChars characters, so "abcdef" at
			// width 2 gives "ab\ncd\nef".
			if (bBreakWord) {
				if (nChars == nNumOfChars) {
					sTmp += '\n';
					nChars = 0;
				}
			}
			else
				if (nChars >= nNumOfChars && sSource.charAt(nCnt) == ' ') {
					// Without bBreakWord, a line breaks only at a space once it holds at least
					// nNumOfChars characters, so a longer word is never split. The run of spaces
					// is dropped, so "ab cd ef" at width 2 gives "ab\ncd\nef".
					sTmp += '\n';
					nChars = 0;
					while (nCnt < sSource.length() && sSource.charAt(nCnt) == ' ')
						nCnt++;
					// Trailing spaces leave a final newline and end the loop.
					if (nCnt >= sSource.length())
						break;
				}

			sTmp += sSource.charAt(nCnt);
			nCnt++;
			nChars++;
		}

		return sTmp;
	}	
//////////////////////////////////////////////////////////////////////
//	Utilities for array handling.
//////////////////////////////////////////////////////////////////////

	/**
	 *	Find a string in a string array 
	 *	@param	spArray	Array of string.
	 *	@param	spFind	The string to find.
	 *	@return	-1 non in array, 0..N the idx in the array.
	 */
	public static int arrayFind(String[] spArray, String spFind) 
	{
		// Convert to vector, and use find of vector
		Vector<String> vTmp = new Vector<String>();
		for (int nCnt = 0; nCnt < spArray.length; nCnt++)
			vTmp.addElement(spArray[nCnt]);
	
		// Vector.indexOf compares with equals, so a null spFind finds the first null element.
		return vTmp.indexOf(spFind);
	}

	/**
	 *	Find a int in a int array 
	 *	@param	npArray	Array of int.
	 *	@param	npFind	The int to find.
	 *	@return	-1 non in array, 0..N the idx in the array.
	 */
	public static int arrayFind(int[] npArray, int npFind) 
	{
		for (int nCnt = 0; nCnt < npArray.length; nCnt++) 
		{
			if (npArray[nCnt] == npFind)
				return nCnt;
		}
		return -1;
	}

	/**
	 *	Find a long in a long array 
	 *	@param	npArray	Array of long.
	 *	@param	npFind	The long to find.
	 *	@return	-1 non in array, 0..N the idx in the array.
	 */
	public static int arrayFind(long[] npArray, long npFind) 
	{
		for (int nCnt = 0; nCnt < npArray.length; nCnt++) {
			if (npArray[nCnt] == npFind)
				return nCnt;
		}
		return -1;
	}
	
	/**
	 *	Find a char in a char array 
	 *	@param	cpArray	Array of characters.
	 *	@param	cpFind	The char to find.
	 *	@return	-1 non in array, 0..N the idx in the array.
	 */
	public static int arrayFind(char[] cpArray, char cpFind) {
		for (int nCnt=0; nCnt<cpArray.length; nCnt++) {
			if (cpArray[nCnt] == cpFind)
				return nCnt;
		}
		return -1;
	}

	/**
	 *	Fill a string array 
	 *	@param	spArray	Array of string.
	 *	@param	spFill	The string to fill.
	 */
	public static void arrayFill(String[] spArray, String spFill) {
		for (int nCnt = 0; nCnt < spArray.length; nCnt++) {
			spArray[nCnt] = spFill;
		}
	}
	/**
	 *	Fill a int array 
	 *	@param	npArray	Array of int.
	 *	@param	npFill	The int to fill.
	 */
	public static void arrayFill(int[] npArray, int npFill) {
		for (int nCnt = 0; nCnt < npArray.length; nCnt++) {
			npArray[nCnt] = npFill;
		}
	}
	/**
	 *	Fill a long array 
	 *	@param	npArray	Array of long.
	 *	@param	npFill	The long to fill.
	 */
	public static void arrayFill(long[] npArray, long npFill) 
	{
		for (int nCnt = 0; nCnt < npArray.length; nCnt++) 
		{
			npArray[nCnt] = npFill;
		}
	}

	/**
	 *	Fill a float array 
	 *	@param	npArray	Array of float.
	 *	@param	npFill	The float to fill.
	 */
	public static void arrayFill(float[] npArray, float npFill) {
		for (int nCnt = 0; nCnt < npArray.length; nCnt++) {
			npArray[nCnt] = npFill;
		}
	}

	/**
	 *	Tells wether string sInt is an integer or not.
	 *	@param		sInt	String that possibly is an integer
	 *	@return		boolean	True if string is an integer, False otherwise.
	 */
	public static boolean isValidInteger(String sInt) {
		boolean bResult = true;
		try {
			// Only values in int range pass. Null also gives false, since Integer.valueOf throws
			// NumberFormatException for it.
			Integer.valueOf(sInt);
		} catch (NumberFormatException nfe) {
			bResult = false;
		}
		return bResult;
	}

//////////////////////////////////////////////////////////////////////
//	Misc. functions.
//////////////////////////////////////////////////////////////////////

	/**
	 *	Format a number to format.
	 */
	public static String formatNumber(double num, String fmt) {
		// DecimalFormat takes its symbols from the default locale, so the decimal separator
		// follows the JVM locale.
		return new DecimalFormat(fmt).format(num);
	}
	public static String formatNumber(float num, String fmt) {
		return new DecimalFormat(fmt).format(num);
	}

	/**
   	*	Helper function to get a decode clause for DB.
   	    @parameter	sBase			"The clause to decode?"
   	    @parameter	sCompare		"The value to be compared?"
   	    @parameter	sValue			"Then return what?"
   	    @parameter	sDefValue		"Else return what?"
   	*/
	public static String toDecodeStr(
		String sBase,
		String sCompare,
		String sValue,
		String sDefValue) {
		// Arguments go in verbatim, so string literals must already be quoted, for example with
		// StrToDBX.
		return "DECODE(" + sBase + ", " + sCompare + ", " + sValue + ", " + sDefValue + ")";
	}
	
	/**
	 *	Helper function to make long to DB compatible string
	 *	@param	val	The long value to be converted. 
	 */	
	public static String longToDBX(long val) 
	{
		String sTmp = "NULL";
		
		// 0 is written as NULL, so a zero value cannot be stored through this helper.
		if(val != 0) 
			sTmp = val + "";
		
		return sTmp;
	}

	/**
   	*	This function is used to extract value from SYSPARAM table
   	*	@parameter connDB		"Database connection"
   	*	@parameter parIdx		"Parameter index"
   	*	@parameter parLnkIdx	"Extracted value"
   	*	@parameter parStr		"Extracted string value"
   	*/	
	public static boolean getSysParam(Connection connDB, long parIdx, long[] parLnkidx, String[] parStr) {
		boolean bTmp = false;
		// Both arrays need at least one element. They are reset before the query, so a missing row
		// or a failed query leaves 0 and "", and true is returned only when a row was found.
		parLnkidx[0] = 0;
		parStr[0] = "";
	
		String sSql = "SELECT COALESCE(PARLNKIDX,0), PARSTR FROM SYSPARAM WHERE PARIDX = " + parIdx;
	
		Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
	
		if (Utils.queryStmt(connDB, sSql, 2, vTmp)) 
		{
			if (vTmp.size() > 0) 
			{
				parLnkidx[0] = TypConv.toLong(vTmp.elementAt(0).elementAt(0));
				parStr[0] = vTmp.elementAt(0).elementAt(1);
				bTmp = true;
			}
		}
		return bTmp;
	}

	/**
	 * This function is used to get security access for member/object combination.
	 * @param	memID  member index
	 * @param	secID  object index
	 * @return bitmap for security access.
	 */
    public static int getSecX(Connection connDB, long memID, long secID) {
		int retVal = 0;
		String sSql = "SELECT " +
			"NVL(SUM(S.READ),0), " +
			"NVL(SUM(S.WRITE),0), " +
			"NVL(SUM(S.EDIT),0), " +
			"NVL(SUM(S.DEL),0) " +
			"FROM   GRPMEM M, GRPSEC S " +
			"WHERE  M.MEMIDX = " + memID +
			" AND " +
			"M.GRPIDX = S.GRPIDX AND " +
			"S.SECIDX = " + secID;

		Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
		if (Utils.queryStmt(connDB, sSql, 4, vTmp))
		{
			// The bits follow AC_R, AC_A, AC_E and AC_D. The sums run over all of the member's
			// groups, so one granting group sets a bit: READ and DEL granted gives 1 + 8 = 9.
			if (vTmp.size() > 0) {
				if (!vTmp.elementAt(0).elementAt(0).equals("0"))
					retVal += 1;
				if (!vTmp.elementAt(0).elementAt(1).equals("0"))
					retVal += 2;
				if (!vTmp.elementAt(0).elementAt(2).equals("0"))
					retVal += 4;
				if (!vTmp.elementAt(0).elementAt(3).equals("0"))
					retVal += 8;
			}
		}
		return retVal;
	}	

	/**
	 * This function is used to generate a unique index for a given table.
	 * @param	sTblName	table name
	 * @param	sTblCol		primary key column of the table
	 * @return MAX + 1 (unique primary key)
	 */
    public static long getMax(Connection connDB, String sTblName, String sTblCol) {
		long nMax = 0;
		
		Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
		
		// The sequence named X plus the table name is tried first. If that fails or yields 0, the
		// highest existing key plus one is used, so a MAX of 41 gives 42.
		if(Utils.queryStmt( connDB, "SELECT X" + sTblName + ".NEXTVAL FROM DUAL", 1, vTmp))
		{
			if(vTmp.size() > 0)
				nMax = TypConv.toLong(vTmp.elementAt(0).elementAt(0) );
		}
		
		if(nMax == 0)
		{
			if( Utils.queryStmt( connDB, "SELECT MAX(" + sTblCol + ") FROM " + sTblName, 1, vTmp))
			{
				if(vTmp.size() > 0)
					nMax = TypConv.toLong(vTmp.elementAt(0).elementAt(0) );
				// A failed fallback query leaves nMax at 0, which callers such as insertBLOBText
				// treat as failure.
				nMax++;
			}
		}		

		return nMax;
	}

	/**
	 * Removes all characters outside the printable ASCII range.
	 */
	public static String removeInvalidChars(String sIn)
	{
		StringBuffer sOut = new StringBuffer();
		
		try
		{
			sOut.append(sIn);
			int nLength = sOut.length();
			
			for(int i=0; i < nLength; i++)
			{
				// Keeps only characters 32 to 126.
				if(sOut.charAt(i) < 32 || sOut.charAt(i) > 126)
				{
					sOut.deleteCharAt(i);
					nLength = sOut.length();
					// i steps back so the character shifted into position i is checked too, which
					// turns "a\t\tb" into "ab".
					i--;
				}
			}
		}
		catch(Exception e)
		{
			Utils.logError(e);
			// On any exception the result is "".
			sOut.setLength(0);
		}
		return sOut.toString();
	}


	/**
	 *	padLeft
	 *	@param		sSource		The string to pad.
	 *	@param		sPad		The padding string.
	 *	@param		nLength		Length including paddings.
	 *	@return		The resulting String.
	 */
	public static String padLeft(String sSource, String sPad, int nLength)
	{
		// The pad goes after the source, so "ab", "*", 4 gives "ab**". A longer source is cut to
		// nLength, and a null or empty pad leaves the source unpadded.
		String paddedStr = sSource;
		
		if (paddedStr == null) paddedStr = "";
		
		int len = paddedStr.length();
		
		if (len > nLength)
		{
			paddedStr = paddedStr.substring(0, nLength);
		}
		else
		{
			if ( (sPad != null) && (!sPad.equals("")) )
			{
				// The pad is added once per missing character, so "ab", "xy", 4 gives "abxyxy".
				for (int count = len; count < nLength; count++)
				{
					paddedStr += sPad;
				}
			}
		}
		return paddedStr;
	}
	
	
	/**
	 *	padRight
	 *	@param		sSource		The string to pad.
	 *	@param		sPad		The padding string.
	 *	@param		nLength		Length including paddings.
	 *	@return		The resulting String.
	 */
	public static String padRight(String sSource, String sPad, int nLength)
	{
		// The pad goes before the source, so "ab", "*", 4 gives "**ab". Truncation and pad
		// counting work as in padLeft.
		String paddedStr = "";
		
		if (sSource == null) sSource = "";
		
		int len = sSource.length();
		
		if (len > nLength)
		{
			paddedStr = sSource.substring(0, nLength);
		}
		else
		{
			if ( (sPad != null) && (!sPad.equals("")) )
			{
				for (int count = len; count < nLength; count++)
				{
					paddedStr += sPad;
				}
			}
			paddedStr += sSource;
		}
		return paddedStr;
	}


	/**
	 * Errors go to standard output, not standard error.
	 */
	public static void logError(Throwable e)
	{
		System.out.print(AXGen.getStackTrace(e));
	}


	public static void logError(String s)
	{
		System.out.println(s);
	}
	
	/**
	 * This function returns WHERE clause (partial) based on the user's warehouse and
	 * it's work groups and the worgroup types found in IRS parameters.
	 * 
	 * @param	pWidx				Integer
	 * 			Holds User warehouse Index.
	 * @param	pWorkgroupType		Integer
	 * 			Holds the CUSTOMER, TRANSACTION AREA, STOCK STATUS OR TRANSFER
	 * 			work group type.
	 * @param	pSecAlias			String
	 * 			Holds the alias of the table/view in the calling SELECT clause.
	 * @paramater	pDatabase		Oracle or Firebird.
	 *
	 */
	public static String GetWhseSecWhereSQL(Connection con, long pWidx, int pWorkgroupType, String pSecAlias, int pDatabase)
	{
		// Builds a bare condition with no leading WHERE or AND; the caller adds the connector. An
		// empty result means no restriction. Any exception is logged, and whatever had been built
		// up to that point is returned.
		boolean bCurrencyByCompany= false;
		long nRgidx = 0;
		String sColName = "";
		String sSecSQL = "";
		// Map out the reference types based on workgroup type.
		int refTblidx = Utils.getRefObjectForWorkgroupType(pWorkgroupType);
		if (refTblidx!=	REFOBJ_PERSON && 
			refTblidx!=	REFOBJ_WHSE &&
			refTblidx!= REFOBJ_RETAIL &&
			refTblidx!= REFOBJ_SUPPLIER) return "";

		// Map out the database column in the WHSE table based on workgroup type.
		String sWorkGrps = null;
		String sCol = Utils.getColumnForWorkgroupType(pWorkgroupType);
		
		String sCurrency = null;
		
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			
			// Get the current user's warehouse string or null if user has not set any.
			ResultSet rWhse = null;
			try {
				// Reads the warehouse's workgroup list from the column chosen by workgroup type.
				// It also reads the EXTEND value of the parent refcode of the warehouse's refcode,
				// which is used below as the currency index. For SUPPLIER_WORKGRPS the selected
				// column is the literal NULL, so sWorkGrps stays null and only the currency
				// condition can be added.
				rWhse = stmt.executeQuery("Select " + sCol + ", RZ.\"EXTEND\" " +
											" from WHSE W, REFCODE RW, REFCODE RZ" +
											" where W.WIDX = " + pWidx +
											" and RW.RCIDX =  W.WIDX" +
											" and RZ.RCIDX = RW.RPCIDX");

				if (rWhse.next()) {
					sWorkGrps = rWhse.getString(1);
					sCurrency = rWhse.getString(2);
				}
			} finally {
				Utils.closeResultSet(rWhse);
			}
				// Add currency check as first part of security where.
				ResultSet rSec = null;
				try {
					// rWhse is already closed, so reusing stmt here loses nothing.
					rSec = stmt.executeQuery("Select 1 from SYSPARAM where PARIDX = 626 and PARSTR = 'Yes'");
					bCurrencyByCompany = rSec.next();
				} finally {
					Utils.closeResultSet(rSec);
				}

				// Unless SYSPARAM 626 is 'Yes', any currency other than "15" becomes "0", so the
				// retail clause below is only built for "15".
				if (bCurrencyByCompany == false  && sCurrency != null)
				{
					// Without currency by company only currency 15 is kept.
					if (!sCurrency.equalsIgnoreCase("15")) {
						sCurrency = "0"; 
					}
				}
				if (sCurrency != null) {
					// Retail objects are limited to warehouses with the same currency.
					if (refTblidx == REFOBJ_RETAIL && sCurrency.equals("15")) {
						sSecSQL = pSecAlias + ".WIDX not in (Select RW.WIDX " +
												" from WHSE RW" +
												" where RW.CURRIDX != '" + sCurrency + "')";
					}
				}
				
				// Supplier objects are limited to companies with the warehouse currency.
				try {
					// A failure in this block is logged and does not stop the workgroup conditions
					// below. The column name comes from reference group 22, and only the first row
					// is used.
					if (sCurrency != null && refTblidx == REFOBJ_SUPPLIER) {
						String sSelect = null;
						
						// Firebird needs explicit casts in the UNION.
						if (pDatabase == Utils.FIREBIRD) {
							sSelect = "Select cast('REF' || T.RG_ORD as varchar(25)), T.RGIDX from REFTBL T, REFGRP G " + 
									"where G.RGIDX = T.RGIDX " +
									"and G.RGIDX = 22 " +
									"and T.TBLIDX = " + refTblidx + " " +
									"union " + 
									"select cast(T.COLNAME as varchar(25)), T.RGIDX " +
									"from REFTBLINT T, REFGRP G " +
									"where G.RGIDX = T.RGIDX " +
									"and G.RGIDX = 22 " +
									"and T.TBLIDX = " + refTblidx;
						} else {
							sSelect = "Select 'REF' || T.RG_ORD, T.RGIDX from REFTBL T, REFGRP G " + 
									"where G.RGIDX = T.RGIDX " +
									"and G.RGIDX = 22 " +
									"and T.TBLIDX = " + refTblidx +	" " +
									"union " + 
									"select T.COLNAME, T.RGIDX " +
									"from REFTBLINT T, REFGRP G " +
									"where G.RGIDX = T.RGIDX " +
									"and G.RGIDX = 22 " +
									"and T.TBLIDX = " + refTblidx;
						}
						ResultSet rSelect = null;
						try {
							rSelect = stmt.executeQuery(sSelect);
							if (rSelect.next()) {
								String sColumName = rSelect.getString(1);
								
								// sCurrency is inserted unquoted here but quoted in the retail
								// clause above, so it must be numeric text.
								sSecSQL = pSecAlias + "." + sColumName + " in (Select C.COMPIDX" +
														" from COMPANY C" +
														" where C.AXCURIDX = " + sCurrency + ")";
							}
						} finally {
							Utils.closeResultSet(rSelect);
						}
					}
				} catch (Exception e) {
					Utils.logError(e);
				}

			// If there are workgroups specified for the warehouse, 
			// add the warehouse security condition.
			if (sWorkGrps != null && sWorkGrps.length() > 0)
			{
				// For each reference type with security enabled, get the column name.
				String sSelect1 = null;
				// Firebird needs explicit casts in the UNION.
				if (pDatabase == Utils.FIREBIRD) {
					sSelect1 =	"SELECT CAST('REF' || t.rg_ord AS VARCHAR(25)), T.RGIDX FROM REFTBL T, REFGRP G " +
							"WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 AND T.TBLIDX = " + refTblidx + " " +
							"UNION " +
							"SELECT CAST(T.COLNAME AS VARCHAR(25)), T.RGIDX " +
							"FROM REFTBLINT T, REFGRP G WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 " +
							"AND T.TBLIDX = " + refTblidx;
				} else {
					sSelect1 =	"SELECT 'REF' || t.rg_ord, T.RGIDX FROM REFTBL T, REFGRP G " +
							"WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 AND T.TBLIDX = " + refTblidx + " " +
							"UNION " +
							"SELECT T.COLNAME, T.RGIDX " +
							"FROM REFTBLINT T, REFGRP G WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 " +
							"AND T.TBLIDX = " + refTblidx;
				}
				
				// If the current user has been set up for
				// access to all reference refcodes, then 
				// we can stop here, as no security condition is needed.
				ResultSet rAllGrp = null;
				try {
					// sWorkGrps goes verbatim into IN (...), so the column must hold a
					// comma-separated list of group indexes, for example "1,2".
					rAllGrp = stmt.executeQuery("SELECT 1 FROM DEFSEC  WHERE GRPIDX IN (" + sWorkGrps +
														") AND RGIDX_FLAG = -1");
					if (!rAllGrp.next()) {
						// No secure access to everything.
						// For each reference type with security enabled, get the column name.
						Statement stmtSelect1 = null;
						try {
							// Each nested query gets its own Statement because running a query on
							// a Statement closes the ResultSet it already has open. rSelect1 must
							// stay open while the loop body runs further queries.
							stmtSelect1 = con.createStatement();
							ResultSet rSelect1 = null;
							try {
								rSelect1 = stmtSelect1.executeQuery(sSelect1);
								
								// Loop through reference types with security.
								while (rSelect1.next())	{
									// Get column name and reference group from db.
									sColName = rSelect1.getString(1);
									nRgidx = rSelect1.getLong(2);
									
									Statement stmtCheck1 = null;
									try {
										stmtCheck1 = con.createStatement();
										ResultSet rCheck1 = null;
										try {
											// If the current user has been set up for
											// access to all refcodes within the group, then 
											// we do not need to add the security condition.
											rCheck1 = stmtCheck1.executeQuery("SELECT 1 FROM DEFSEC WHERE GRPIDX IN (" + sWorkGrps + ") " + 
																				"AND RGIDX_FLAG = " + nRgidx + " " +
																				"AND RCIDX_FLAG = -1");
											if (!rCheck1.next()) {
												// The current user has not been set up for access 
												// to all refcodes within the group.
												// Hence we have to add some condition.
												
												// If there is already a security condition, 
												// add an AND clause to separate this condition from the rest.
												if (sSecSQL.length() > 0)
												{
													// Conditions are joined with AND, so each
													// security-enabled group narrows the result further.
													// With alias T, column REF3, group 5 and workgroups
													// "1,2" and no null entry, this adds " ( T.REF3
													// IN(SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX
													// IN (1,2)  AND RGIDX = 5 AND RCIDX IS NOT NULL ) )
													// ".
													sSecSQL = sSecSQL + " AND ";
												}
												
												Statement stmtCheck2 = null;
												try {
													stmtCheck2 = con.createStatement();
													ResultSet rCheck2 = null;
													try {
														// TODO: Change to NOT EXISTS in order to avoid temporary DISTINCT tables.
														
														// Retrieve null values, if any.
														rCheck2 = stmt.executeQuery("SELECT 1 FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") AND RGIDX = " + nRgidx + " AND RCIDX IS NULL ");
														if (rCheck2.next()) {
															// Null value found, so we need to add an "OR <sColName> IS NULL".
															sSecSQL = sSecSQL + " (" + pSecAlias + "." + sColName + " IS NULL ";
		
															// Add the true refcodes, if any.															
															sSecSQL = sSecSQL + "OR " + pSecAlias + "." + sColName + " IN( " +
																		"SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") " +
																		"AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL)) ";
														} else {
															// No null value wanted.
															// Add the true refcodes.
															sSecSQL = sSecSQL + " ( " + pSecAlias + "." + sColName + " IN(SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") " +
																		" AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL ) ) ";
														}
													} finally {
														Utils.closeResultSet(rCheck2);
													}
												} finally {
													Utils.closeStatement(stmtCheck2);
												}
											}
										} finally {
											Utils.closeResultSet(rCheck1);
										}
									} finally {
										Utils.closeStatement(stmtCheck1);
									}
								}
							} finally {
								Utils.closeResultSet(rSelect1);
							}
						} finally {
							Utils.closeStatement(stmtSelect1);
						}
					}
				} finally {
					Utils.closeResultSet(rAllGrp);
				}
			}
		} catch (Exception e) {
			Utils.logError(e);
		} finally {
			Utils.closeStatement(stmt);
		}
		
		return sSecSQL;
	}

	// Reads the warehouse's reference value for the given reference group.
	public static Long getWhseReference(Statement stmt, long widx, long rgidx) {
		try {
			// Table index 18 is REFOBJ_WHSE. The column name is 'ref' followed by RG_ORD, for
			// example ref4.
			try (ResultSet reftbl = stmt.executeQuery("select 'ref' || rg_ord from reftbl where tblidx = 18 and rgidx = " + rgidx)) {
				if (reftbl.next()) {
					String refCol = reftbl.getString(1);
					// refCol is read before this query because a second query on the same
					// Statement closes reftbl's result set.
					try (ResultSet refResult = stmt.executeQuery("select " + refCol + " from whse where widx = " + widx)) {
						// A SQL NULL in the column comes back as 0 from getLong. null is returned
						// only when no column or warehouse row is found or a query fails.
						if (refResult.next())
							return refResult.getLong(1);
					} // try/refResult
				}
			} // try/reftbl
		} catch (SQLException e) {
			Utils.logError(e);
		}
		return null;
	}

/**
	 * This function returns WHERE clause (partial) based on the user's warehouse and
	 * it's work groups and the worgroup types found in IRS parameters.
	 * 
	 * @param	stmt				Statement
	 * 			Used for all queries.
	 * @param	pWidx				Integer
	 * 			Holds User warehouse Index.
	 * @param	pRgIdx				Integer
	 * 			Holds the reference index to do security check for
	 * @param	pWorkgroupType		Integer
	 * 			Holds the CUSTOMER, TRANSACTION AREA, STOCK STATUS OR TRANSFER
	 * 			work group type.
	 * @param	pSecAlias			String
	 * 			Holds the alias of the table/view in the calling SELECT clause.
	 *
	 */

	public static String GetWhseRGSecWhereSQL(Statement stmt, long pWidx, long pRgIdx,
												int pWorkgroupType, String pSecAlias) {
		// Restricts pSecAlias.RCIDX for the single group pRgIdx instead of a REF column. All
		// queries share the caller's Statement, which is not closed here, so each result is read
		// before the next query replaces it.
		long nRgidx = 0;
		String sSecSQL = "";
		// Map out the reference types based on workgroup type.
		int refTblidx = Utils.getRefObjectForWorkgroupType(pWorkgroupType);

		// Supplier objects are not handled here and yield "".
		if (refTblidx != REFOBJ_PERSON &&
				refTblidx != REFOBJ_WHSE &&
				refTblidx != REFOBJ_RETAIL)
			return "";

		// Map out the database column in the WHSE table based on workgroup type.
		String sWorkGrps = null;
		String sCol = getColumnForWorkgroupType(pWorkgroupType);

		try {
			// Get the current user's warehouse string or null if user has not set any.
			ResultSet rWhse = null;
			try {
				rWhse = stmt.executeQuery("SELECT " + sCol + " FROM WHSE W WHERE W.WIDX = " + pWidx);
				if (rWhse.next()) {
					sWorkGrps = rWhse.getString(1);
				}
			} finally {
				closeResultSet(rWhse);
			}

			// If there are workgroups specified for the warehouse, 
			// add the warehouse security condition.
			if (sWorkGrps != null && sWorkGrps.length() > 0) {
				// Check if REFGRP is security enabled
				ResultSet rSecEnabled = null;
				try {
					// When the group is not security enabled, no condition is returned.
					rSecEnabled = stmt.executeQuery("SELECT 1 FROM REFGRP WHERE SECENABLE = 1 AND RGIDX = "
							+ pRgIdx);
					if (rSecEnabled.next()) {
						// If the current user has been set up for
						// access to all reference refcodes, then 
						// we can stop here, as no security condition is needed.
						ResultSet rAllGrp = null;
						try {
							rAllGrp = stmt.executeQuery("SELECT 1 FROM DEFSEC "
									+ "WHERE GRPIDX IN (" + sWorkGrps + ") "
									+ "AND RGIDX_FLAG = -1");
							if (!rAllGrp.next()) {
								// No secure access to everything.
								nRgidx = pRgIdx;
								ResultSet rCheck1 = null;
								try {
									// If the current user has been set up for
									// access to all refcodes within the group, then 
									// we do not need to add the security condition.
									rCheck1 = stmt.executeQuery("SELECT 1 FROM DEFSEC WHERE GRPIDX IN (" + sWorkGrps + ") "
											+ "AND RGIDX_FLAG = " + nRgidx + " "
											+ "AND RCIDX_FLAG = -1");
									if (!rCheck1.next()) {
										// The current user has not been set up for access 
										// to all refcodes within the group.
										// Hence we have to add some condition.

										// If there is already a security condition, 
										// add an AND clause to separate this condition from the rest.
										if (sSecSQL.length() > 0)
											sSecSQL = sSecSQL + " AND ";
										ResultSet rCheck2 = null;
										try {
											// TODO: Change to NOT EXISTS in order to 
											//	   avoid temporary DISTINCT tables.

											// Retrieve null values, if any.
											rCheck2 = stmt.executeQuery("SELECT 1 FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") "
													+ "AND RGIDX = " + nRgidx + " "
													+ "AND RCIDX IS NULL ");
											if (rCheck2.next()) {
												// Null value found, so we need to add an "OR RCIDX IS NULL".
												sSecSQL = sSecSQL + " (" + pSecAlias + ".RCIDX IS NULL ";

												// Add the true refcodes, if any.
												sSecSQL = sSecSQL + "OR " + pSecAlias + ".RCIDX IN( "
														+ "SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") "
														+ "AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL)) ";
											} else {
												// No null value wanted.
												// Add the true refcodes.
												sSecSQL = sSecSQL + " ( " + pSecAlias + ".RCIDX IN( "
														+ "SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") "
														+ " AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL ) ) ";
											}
										} finally {
											Utils.closeResultSet(rCheck2);
										}
									}
								} finally {
									Utils.closeResultSet(rCheck1);
								}
							}
						} finally {
							Utils.closeResultSet(rAllGrp);
						}
					}
				} finally {
					Utils.closeResultSet(rSecEnabled);
				}
			}
		} catch (Exception e) {
			Utils.logError(e);
		}
		return sSecSQL;
	}

	
	
	/**
	 * getColumnForWorkgroupType.
	 * 
	 * @param	workgroupType	Integer.
	 * 			Holds the workgroup type.
	 * @return String.
	 * 			Holds the database column holding the workgroups for the specified workgroup type.
	 * 
	 */
	private static String getColumnForWorkgroupType(int workgroupType) {
		switch (workgroupType) {
			case RETAIL_CUSTOMER_WORKGRPS: return "W.CUST_WORKGRPS";
			case RETAIL_TRANSACTION_WORKGRPS: return "W.TRANS_WORKGRPS";
			case STOCK_ENQUIRY_WORKGRPS: return "W.STOCK_WORKGRPS";
			case TRANSFER_OUT_WORKGRPS: return "W.STOCK_TRANS_WORKGRPS";
			case STOCK_RECEIPT_WORKGRPS: return "W.STOCK_RECEIPT_WORKGRPS";
			case TRANSFER_REQUEST_WORKGRPS: return "W.TRANS_REQUEST_WORKGRPS";
			// The literal NULL makes the workgroup query return SQL NULL, so suppliers get no
			// workgroup conditions.
			case SUPPLIER_WORKGRPS: return "NULL";
			// Unknown types fall back to the stock enquiry column, matching the REFOBJ_WHSE
			// default below.
			default: return "W.STOCK_WORKGRPS";
		} // switch
	}

	/**
	 * getRefObjectForWorkgroupType.
	 * 
	 * @param	workgroupType	Integer.
	 * 			Holds the workgroup type.
	 * @return int.
	 * 			Holds the reference object type for the specified workgroup type.
	 * 
	 */
	private static int getRefObjectForWorkgroupType(int workgroupType) {
		switch (workgroupType) {
			case RETAIL_CUSTOMER_WORKGRPS: return REFOBJ_PERSON;
			case RETAIL_TRANSACTION_WORKGRPS: return REFOBJ_RETAIL;
			case SUPPLIER_WORKGRPS: return REFOBJ_SUPPLIER;
			default: return REFOBJ_WHSE;
		} // switch
	}
	
	/**
	 * getWorkgroupTypeForRefObject.
	 * 
	 * @param	refTblidx	Integer.
	 * 			Holds the reference object type index.
	 * @return int.
	 * 			Holds the workgroup type for the specified reference object type.
	 * 
	 */
	public static int getWorkgroupTypeForRefObject(int refTblidx) {
		switch (refTblidx) {
			case REFOBJ_PERSON: return RETAIL_CUSTOMER_WORKGRPS;
			// Several workgroup types map to REFOBJ_WHSE, but only STOCK_ENQUIRY_WORKGRPS comes
			// back.
			case REFOBJ_WHSE: return STOCK_ENQUIRY_WORKGRPS;
			case REFOBJ_RETAIL: return RETAIL_TRANSACTION_WORKGRPS;
			case REFOBJ_SUPPLIER: return SUPPLIER_WORKGRPS;
			// Any other reference type gives -1.
			default: return -1;
		} // switch
	}


	/**
	 * Copies, in a single UPDATE, the REF columns of reference groups used by both tables from one
	 * row to another. COALESCE keeps the target value where the source is null. Nothing runs when
	 * no group is shared, errors are only logged, and nothing is committed here.
	 */
	public static void CopyLikeReferences(Connection con, long nFromTblIdx, String sFromTbl, String sFromPrimaryKey, 
											long nFromIdx,  long nToTblIdx, String sToTbl, String sToPrimaryKey, long nToIdx) {
		
		// Each row pairs a target and a source column. For example, A.REF2 pairs with B.REF5 when
		// the shared group has RG_ORD 2 in table A and 5 in table B.
		String sLinked = "SELECT '" + sToTbl + ".REF' || R_TO.RG_ORD, " + 
								"'" + sFromTbl + ".REF' || R_FROM.RG_ORD " +
						 "FROM REFTBL R_TO, REFTBL R_FROM " +
						 "WHERE R_TO.TBLIDX = " + nToTblIdx + 
						 " AND R_FROM.TBLIDX = " + nFromTblIdx + " AND " +
						 "R_TO.RGIDX = R_FROM.RGIDX AND " +
						 "R_TO.RGIDX IS NOT NULL ";
		
		
		String sToColName = "";
		String sFromColName = "";
		String sUpdateStmt = "";
		boolean bFound = false;
		
		Statement stmt = null;
		ResultSet result = null;
		try {
			stmt = con.createStatement();
			try {
				result = stmt.executeQuery(sLinked);

				while (result.next()) {
					sToColName = result.getString(1);
					sFromColName = result.getString(2);
					
					if (bFound == false) {
						sUpdateStmt = sToColName + " = " +
										"(SELECT COALESCE(" + sFromColName + ", " + sToColName + ") " + 
										"FROM " + sFromTbl + " WHERE " + sFromTbl + "." + sFromPrimaryKey + " = " + nFromIdx + ")";
						bFound = true;
					} else {
						sUpdateStmt += ", " + sToColName + " = " +
										"(SELECT COALESCE(" + sFromColName + ", " + sToColName + ") " +
										"FROM " + sFromTbl + " WHERE " + sFromTbl + "." + sFromPrimaryKey + " = " + nFromIdx + ")";
					}
					
				}
			} finally {
				closeResultSet(result);
			}
			
			//If any reference columns found, construct the final SQL.
			if (bFound) {
				sUpdateStmt = "UPDATE " + sToTbl + " SET " + sUpdateStmt + " WHERE " + sToTbl + "." + sToPrimaryKey + " = " + nToIdx;
				stmt.executeUpdate(sUpdateStmt);
			}
		} catch (Exception e) {
			Utils.logError(e);
		} finally {
			Utils.closeStatement(stmt);
		}
	}
	
	/**
	 * mkdirs also creates missing parents and returns false when creation fails.
	 */
	public static boolean createDirectory(String directoryName) {
		File dir = new File(directoryName);
		
		// If exists, return true
		if (dir.exists()){
			return true;
		}
		
		// If not, create and return its result
		return dir.mkdirs();
	}

	public static void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				// Clears warnings on the whole connection. Errors while closing are ignored, so
				// cleanup in finally blocks never throws.
				stmt.getConnection().clearWarnings();
				stmt.close();
			} catch (Exception e) {			
			}
		}
	}

	/**
	 * Null is ignored and close errors are swallowed.
	 */
	public static void closeResultSet(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception e) {			
			}
		}
	}
	
}
