package jpos.rewards;

import java.util.Vector;

import jpos.StyleLine;
import jpos.User;

public interface IRewardsApiManager
{
    public boolean requestBalance(String cardNo, long perIdx);

    /**
     * @return whether there is an uncommitted redemption request with awaiting commit where the
     * called RewardsApiManager object is the source of the request.
     */
    public boolean hasUncommittedRedemption();

    /**
     * @return whether the called RewardsApiManager instance has successfully requested a transaction
     * successfully. A false return value indicates that no transaction has been requested by the 
     * called RewardsApiManager instance.
     */
    public boolean hasRequestedRedemption();

    public void setCardNo(String cardNo);

    public void setPerIdx(long perIdx);

    public void setRequestAmount(double requestAmount);
    
    public void setRequestGifts(Vector<StyleLine> requestGifts);
    
    public double getBalance();

    /**
     * Text of the last failure. The gift panel shows it as an error when loading an account fails.
     */
    public String getLastError();

    public double getTierMinimumSpend();

    public boolean redeem(User user);

    public boolean reverseTransaction();

    public boolean commitTransaction(long transactionIdx);

    public void reverseAllIncompleteRedemptions();
    
    /**
     * Loads the rewards account of the person with this peridx. The result of getAccount is meant
     * to be read after this returns true.
     */
    public boolean loadAccount(long peridx);
    
    public long getAccountId();
    
    public boolean signUp(long peridx, long programIdx, User user);
    
    public RewardsAccount getAccount();
}
