/*
 * Holds a rewards program's id, name, currency and three behaviour flags, all fixed at
 * construction and read through getters. getAllPrograms reads the active programs from the
 * REWARDS_PROGRAM table, ordered by name, over the store's database connection.
 */
package jpos.rewards;

import java.util.Vector;

import jpos.Currency;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class RewardsProgram {
	private long id;
	private String name;
	private Currency currency;
	private boolean preventPrepopAmtFlag = false;
	private boolean reissueRewards = false;
	private boolean immediatelyIssueRewards = false;

	public RewardsProgram(long id, String name,
			Currency currency, boolean preventPrepopAmtFlag, boolean reissueRewards, boolean immediateRewards) 
	{
		this.id = id;
		this.name = name;
		this.currency = currency;
		this.preventPrepopAmtFlag = preventPrepopAmtFlag;
		this.reissueRewards = reissueRewards;
		this.immediatelyIssueRewards = immediateRewards;
	}

	public long getId()
	{
		return this.id;
	}
	
	public String getName() 
	{
		return name;
	}

	public Currency getCurrency() 
	{
		return currency;
	}
	
	public boolean getPreventPrepopAmtFlag() 
	{
		return this.preventPrepopAmtFlag;
	}
	
	public boolean getReissueRewards()
	{
		return this.reissueRewards;
	}
	
	public boolean getImmediatelyIssueRewards()
	{
		return this.immediatelyIssueRewards;
	}

	/**
	 * Returns the name, so lists that render items with toString show the program name.
	 */
	public String toString()
	{
		return this.name;
	}
	
	public static Vector<RewardsProgram> getAllPrograms() {
		Vector<RewardsProgram> rewardsPrograms = new Vector<RewardsProgram>();
		
		// COALESCE turns a null immediate-processing flag into 0, so such programs load as not
		// issuing rewards immediately.
		String query = "SELECT P.PROGRAM_IDX, P.PROGRAM_NAME, P.REISSUE_REWARDS_ON_RETURN, "
				+ "COALESCE(P.IMMEDIATE_PROCESSING_FLAG, 0) AS IMMEDIATE_PROCESSING_FLAG "
				+ "FROM REWARDS_PROGRAM P WHERE P.\"ACTIVE\" = 1 ORDER BY P.PROGRAM_NAME";
		
		try (SqlQuery q = new SqlQuery(SP.sParams.conn, query)) {
			while (q.next()) {
				// Each program gets the store currency and a false prevent-prepopulate flag, since
				// neither comes from the query.
				RewardsProgram program = new RewardsProgram(q.getLong("PROGRAM_IDX"), 
						q.getString("PROGRAM_NAME"), SP.sParams.storeCurrency, false, 
						q.getBoolean("REISSUE_REWARDS_ON_RETURN"), 
						q.getBoolean("IMMEDIATE_PROCESSING_FLAG"));
				
				rewardsPrograms.add(program);
			}	
		} catch (Exception ex) {
			// Any failure is logged and the programs read so far are returned, so callers get a
			// possibly empty vector, never null.
			PosUtils.logError(ex);
		}
		
		return rewardsPrograms;
	}
}
