package jpos.crypt;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.basscom.utils.CryptoUtils;

import org.jdom.Element;

/**
 * Holds the client AES key in memory, encrypts and decrypts person values, and maintains HMAC
 * blind indexes so encrypted email and phone values can be searched without decrypting them.
 */
public class PersonCrypt implements AutoCloseable {
	
	// Use a 256-bit HMAC hash for search index.
	public static final String HASH_HMAC_ALGORITHM = "HmacSHA256";
	
	public static final String EMAIL_INDEX_NAME = "EMAIL";
	public static final StringTransform EMAIL_TRANSFORM_NO_DOMAIN = new StringTransform("NoDomain", StringTransform.createRegexReplaceOperation("@.*$", ""));
	public static final StringTransform[] EMAIL_TRANSFORMS = {
		StringTransform.NO_TRANSFORMATION,
		EMAIL_TRANSFORM_NO_DOMAIN,
	};
	
	public static final String PHONE_INDEX_NAME = "PHONE";
	/**
	 * Strips non-word characters, then keeps the last 9, e.g. "+44 (20) 7946-0958" becomes
	 * "442079460958", then "079460958".
	 */
	public static final StringTransform PHONE_TRANSFORM_LAST9 = new StringTransform("Last9", StringTransform.createRegexReplaceOperation("\\W+", ""), StringTransform.createLastXCharactersOperation(9));
	public static final StringTransform PHONE_TRANSFORM_LAST8 = new StringTransform("Last8", StringTransform.createRegexReplaceOperation("\\W+", ""), StringTransform.createLastXCharactersOperation(8));
	/**
	 * Order matters: searchBlindIndex stops at the first transform that finds rows, so Last9 is
	 * tried before Last8.
	 */
	public static final StringTransform[] PHONE_TRANSFORMS = {
		PHONE_TRANSFORM_LAST9,
		PHONE_TRANSFORM_LAST8,
	};
	
	private static PersonCrypt instance = null;
	private CryptoUtils.AESKey key;
	private boolean requestOfflineKey = true;
	/**
	 * Hashtable rejects null keys and values, so SetAcquiredAction with a null key throws.
	 */
	private Map<Object, Runnable> acquiredActions = new Hashtable<>();
	
	public void setRequestOfflineKey(boolean requestOfflineKey) { this.requestOfflineKey = requestOfflineKey; }
	public boolean getRequestOfflineKey() { return requestOfflineKey; }
	
	/**
	 * Acquires the client key.
	 * First, tries to acquire client key from the provider.
	 * Second, tries to acquire client key from the offline db. If successful, asks user for key password, else return false, if cancelled.
	 * @param parentFrame Main window to use as parent, if key cannot be acquired online and must ask offline
	 * @return true if key acquired.
	 */
	public boolean acquireKey(PosFrame parentFrame) {
		return acquireKey(parentFrame, null);
	}
	
	/**
	 * Acquires the client key.
	 * First, tries to acquire client key from the provider.
	 * Second, tries to acquire client key from the offline db. If successful, asks user for key password, else return false, if cancelled.
	 * @param parentFrame Main window to use as parent, if key cannot be acquired online and must ask offline
	 * @param parentDialog Optional window to use as parent if key cannot be acquired online and must ask offline instead of main window
	 * @return true if key acquired.
	 */
	public boolean acquireKey(PosFrame parentFrame, JDialog parentDialog) {
		// no need to continue if we already have acquired the key
		if (keyExists())
			return true;
		
		// If both parents are null, the no-row case below returns false silently and offline
		// prompting stays enabled.
		Window parent = parentDialog != null ? parentDialog : parentFrame;
		
		if (SP.sParams.checkIConn()) {
			Element keyResult = SP.sParams.OnlineQueryProvider.getOnlineQuery("person_key", "", false).getXML();
			String base64Key = XMLUtils.getValue(keyResult, "key");
			if (!StringUtils.isNullOrEmpty(base64Key)) {
				try {
					// The MIME decoder tolerates line breaks. Invalid Base64 shows an error, then
					// falls through to the offline path.
					setKey(Base64.getMimeDecoder().decode(base64Key));
					doAcquiredActions();
					return true;
				} catch (IllegalArgumentException e) {
					DlgMessage.showMessage(parent, SP.getRS("Online_Person_Key_Invalid"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		if (requestOfflineKey) {
			// Get key from DB
			String salt;
			byte[] encryptedKey;
			try (SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT SALT, KEY FROM STORE_OFFLINE WHERE WIDX = ?", SP.sParams.getStoreIdx())) {
				if (qry.next()) {
					salt = qry.getString("SALT");
					encryptedKey = qry.getBytes("KEY");
				} else {
					if (parent != null) {
						DlgMessage.showMessage(parent, SP.getRS("No_Person_Key_Password"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
						// disable the option to ask offline password on next acquire attempt because it will just fail again.
						setRequestOfflineKey(false);
					}
					return false;
				}
			} catch (SQLException e) {
				PosUtils.logError(e);
				return false;
			}
		
			// Ask user for the key password until it is accepted or the prompt is cancelled
			while (true) {
				DlgPrompt prompt;
				if (parentDialog != null)
					prompt = new DlgPrompt(parentFrame, parentDialog, SP.getRS("Offline_Key_Title"), SP.getRS("Offline_Key_Prompt", "\n"), DlgPrompt.Buttons.OK_CANCEL_IGNORE, true);
				else if (parentFrame != null)
					prompt = new DlgPrompt(parentFrame, SP.getRS("Offline_Key_Title"), SP.getRS("Offline_Key_Prompt", "\n"), DlgPrompt.Buttons.OK_CANCEL_IGNORE, true);
				else
					return false;
				// Ignore also turns off offline prompting for later acquireKey calls on this
				// instance.
				prompt.addIgnoreAction(new ActionListener() {
					@Override public void actionPerformed(ActionEvent e) {
						setRequestOfflineKey(false);
					}
				});
				prompt.setVisible(true);
	
				if (!prompt.getUserAccepted())
					return false;
	
				try {
					byte[] hashKey = CryptoUtils.generateAESKeyFromPassword(prompt.getUserInput(), salt);
					byte[] plainKey = CryptoUtils.decryptAES(encryptedKey, hashKey);
					setKey(plainKey);
					// Zeroes the password-derived key and the decrypted key buffer once setKey has
					// been called.
					Arrays.fill(hashKey, (byte)0);
					Arrays.fill(plainKey, (byte)0);
					doAcquiredActions();
					return true;
				} catch (GeneralSecurityException e) {
					DlgMessage.showMessage(parent, SP.getRS("Invalid_Password"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		return false;
	}
	
	public boolean keyExists() {
		return key != null;
	}
	
	/**
	 * Disposes any previous key before replacing it.
	 */
	public void setKey(byte[] value) {
		if (keyExists()) {
			key.dispose();
			key = null;
		}
		key = new CryptoUtils.AESKey(value);
	}
	
	/**
	 * Returns a fragment to append to a WHERE clause. It is empty for empty search text, and " AND
	 * 1=2 " when nothing matches, so the outer query returns no rows. Text containing '@' is
	 * searched as email, anything else as phone.
	 */
	public String getContactWhere(String tableAlias, String searchText, Connection conn) {
		
		if(StringUtils.isNullOrEmpty(searchText)) {
			return "";
		}
		
		StringBuilder searchClause = new StringBuilder();
		List<String> peridxs;
		
		if (searchText.contains("@")) {
			peridxs = searchEmail(conn, searchText);
		
			// Also try to search in Person Offline
			searchPersonOfflineEmail(searchText, peridxs, conn);
		}
		else{
			peridxs = searchPhone(conn, searchText);
			
			// Also try to search in Person Offline
			searchPersonOfflinePhone(searchText, peridxs, conn);
		}
		
		if (peridxs.size() > 0) {
			searchClause.append(" AND ( ");
			// Splits ids into IN lists of at most 1000 joined by OR, e.g. 2500 ids give lists of
			// 1000, 1000 and 500.
			for (int i = 0; i < peridxs.size(); i+= 1000) {
				if (i > 0)
					searchClause.append(" OR ");
				searchClause.append(" " + tableAlias + ".PERIDX IN (" + String.join(",", peridxs.subList(i, Math.min(i+1000, peridxs.size()))) + ") ");
			}
			searchClause.append(" ) ");
		}
		else
			searchClause.append(" AND 1=2 ");	// no search results

		return searchClause.toString();
	}
	
	// Adds offline persons whose main phone ends with the last 8 characters of the input
	private void searchPersonOfflinePhone(String inText, List<String> searchPeridxs, Connection conn){
		
		// Compares the last 8 characters in lowercase, but unlike the blind index it keeps spaces
		// and punctuation. Query errors are swallowed, leaving the list unchanged.
		String text = PosUtils.StringToSqlString(inText.toLowerCase().substring(Math.max(0, inText.length() - 8), inText.length()));
		
		try(SqlQuery sql = new SqlQuery(conn, " SELECT PERIDX FROM PERSON_OFFLINE "
				+ "WHERE RIGHT(lower(MAIN_PHONE),8) = " +  text + " ")){
		
			while(sql.next()){
				String peridx = sql.getString("peridx");
				
				// Skips ids already found so the IN list holds no duplicates.
				if(!searchPeridxs.contains(peridx)){
					searchPeridxs.add(peridx);
				}
			}
			
		} catch (Exception e) {
		}
		
		
	}
	
	private void searchPersonOfflineEmail(String inText, List<String> searchPeridxs, Connection conn){
		
		// Compares the local part before '@' of the input with the local part of the stored EMAIL.
		String text = PosUtils.StringToSqlString(EMAIL_TRANSFORM_NO_DOMAIN.transform(inText.toLowerCase()));
		
		try(SqlQuery sql = new SqlQuery(conn, " SELECT PERIDX FROM PERSON_OFFLINE "
				+ "WHERE LEFT(lower(EMAIL),position('@', lower(EMAIL)) - 1) = "
				+ text + " ")){
		
			while(sql.next()){
				String peridx = sql.getString("peridx");
				
				if(!searchPeridxs.contains(peridx)){
					searchPeridxs.add(peridx);
				}
			}
			
		} catch (Exception e) {
		}
		
	}
	
	public List<String> searchEmail(Connection conn, String inputEmail) {
		return searchBlindIndex(conn, inputEmail, EMAIL_INDEX_NAME, EMAIL_TRANSFORMS);
	}

	public List<String> searchPhone(Connection conn, String inputPhone) {
		return searchBlindIndex(conn, inputPhone, PHONE_INDEX_NAME, PHONE_TRANSFORMS);
	}
	
	public List<String> searchEmail(Connection conn, String inputEmail, StringTransform transformation) {
		return searchBlindIndex(conn, inputEmail, EMAIL_INDEX_NAME, new StringTransform[] {transformation});
	}
	
	public List<String> searchPhone(Connection conn, String inputPhone, StringTransform transformation) {
		return searchBlindIndex(conn, inputPhone, PHONE_INDEX_NAME, new StringTransform[] {transformation});
	}
	
	/**
	 * Tries the transforms in order and returns the rows of the first one that matches. Empty
	 * input or no auth key returns an empty list. SQL or crypto errors are logged, and the next
	 * transform is tried.
	 */
	private List<String> searchBlindIndex(Connection conn, String input, String indexName, StringTransform[] transformations) {
		List<String> results = new ArrayList<>();
		// Must be cleaned the same way as in generateBlindIndexes, or the hashes will never match.
		input = cleanIndexInput(input);
		if(StringUtils.isNullOrEmpty(input)) {
			return results;
		}
		if (key == null || key.getAuthKey() == null) {
			PosUtils.logError("No key available to search blind indexes");
			return results;
		}

		for (StringTransform transform : transformations) {
			String transformed = transform.transform(input);
			// if the search input transforms to an empty string, don't continue with this search.
			if (StringUtils.isNullOrEmpty(transformed))
				continue;
			try (SqlQuery query = new SqlQuery(conn, "SELECT IDX FROM BLIND_INDEX WHERE HASH = ? AND INDEX_NAME = ? AND TRANSFORM = ?", generateIndexHash(transformed), indexName, transform.getName())) {
				while (query.next()) {
					results.add(query.getString("IDX"));
				}
			} catch (SQLException | GeneralSecurityException e) {
				PosUtils.logError(e);
			}
			if (!results.isEmpty())
				break;
		}
		return results;
	}
	
	/**
	 * Keeps at most one hash row per (IDX, INDEX_NAME, TRANSFORM). Empty data deletes every row
	 * for this index name, and a transform that yields empty text deletes only its own row. Needs
	 * the key, since hashing uses its auth key.
	 */
	public void generateBlindIndexes(Connection conn, String indexName, long indexKey, String decryptedData, StringTransform... transformations) throws SQLException, GeneralSecurityException {
		String value = cleanIndexInput(decryptedData);
		
		if (StringUtils.isNullOrEmpty(value)) {
			// If the data is empty, delete any blind indexes that exist.
			SqlQuery.executeUpdate(conn, "DELETE FROM BLIND_INDEX WHERE IDX = ? AND INDEX_NAME = ?",
					indexKey, indexName);
			return;
		}

		// Create blind indexes for each transformation...
		for (int i = 0; i < transformations.length; i++) {
			StringTransform transform = transformations[i];
			String transformed = transform.transform(value);

			// Update the blind index for this transformation, or delete it if the transformation yields nothing.
			if(!StringUtils.isNullOrEmpty(transformed)) {
				String hash = generateIndexHash(transformed);
				SqlQuery.executeUpdate(conn, "UPDATE OR INSERT INTO BLIND_INDEX(HASH, IDX, INDEX_NAME, TRANSFORM) VALUES (?, ?, ?, ?) MATCHING (IDX, INDEX_NAME, TRANSFORM)",
						hash, indexKey, indexName, transform.getName());
			} else {
				SqlQuery.executeUpdate(conn, "DELETE FROM BLIND_INDEX WHERE IDX = ? AND INDEX_NAME = ? AND TRANSFORM = ?",
						indexKey, indexName, transform.getName());
			}
		}
	}

	private String cleanIndexInput(String input) {
		// Null becomes empty. Trimming and root-locale lowercasing make hashes independent of the
		// default locale.
		return StringUtils.nullToEmpty(input).trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * A 32-byte HMAC-SHA256 value encodes to a 44-character Base64 string. Requires key to be set.
	 */
	private String generateIndexHash(String input) throws GeneralSecurityException {
		Mac hmac = Mac.getInstance(HASH_HMAC_ALGORITHM);
		hmac.init(new SecretKeySpec(key.getAuthKey(), HASH_HMAC_ALGORITHM));
		return Base64.getEncoder().encodeToString(hmac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
	}
	
	public byte[] encryptValue(String value) throws GeneralSecurityException {
		if (!keyExists())
			throw new GeneralSecurityException("Key does not exist.");
		return CryptoUtils.encryptAES(value.getBytes(StandardCharsets.UTF_8), key);
	}
	
	public String decryptValue(byte[] value) throws GeneralSecurityException {
		if (!keyExists())
			throw new GeneralSecurityException("Key does not exist.");

		return new String(CryptoUtils.decryptAES(value, key), StandardCharsets.UTF_8);
	}
	
	// Runnable actions that execute when acquired keys
	// Dont execute anything time consuming in this method, depending where this function will be used.
	// Sometimes this method will be called on touch interface.
	public void SetAcquiredAction(Object key, Runnable action){
		if(action != null){
			acquiredActions.put(key, action);
		}
		else {
			acquiredActions.remove(key);
		}
	}
	
	/**
	 * Each action's exception is logged so the remaining actions still run. Hashtable iteration
	 * order is unspecified.
	 */
	private void doAcquiredActions(){
		for(Runnable action : acquiredActions.values()){
			if(action != null){
				try{
					action.run();
				}
				catch(Exception e){
					PosUtils.logError(e);
				}
			}
		}
	}
	
	// Getter for instance
	public static PersonCrypt getInstance(){
		// Created on first use. After clearInstance, a fresh instance starts with
		// requestOfflineKey true again.
		if(instance == null){
			instance = new PersonCrypt();
		}
		return instance;
	}
	
	/**
	 * Disposes the key and drops all acquired actions before forgetting the instance.
	 */
	public static void clearInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	@Override
	public void close() {
		if (keyExists()) {
			key.dispose();
			key = null;
		}
		acquiredActions.clear();
	}
}
