/*
 * Static helpers that check for the configured card-fee SKU and load every active card fee from
 * reference group 434, sorted by name.
 */
package jpos.cardfee;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class CardFeeUtils {

  public static boolean isCardFee(long skuidx) {
    return SP.sParams.getCreditCardFeeSku() == skuidx;
  }

  public static List<CardFee> getCardFees() {
    ArrayList<CardFee> cardFees = new ArrayList<CardFee>();
    try(SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT R.RCIDX FROM REFCODE R WHERE R.RGIDX = 434 AND R.\"ACTIVE\" = 1 ORDER BY R.NAME")) {
      while(sql.next()) {
        cardFees.add(new CardFee(sql.getLong(1)));
      }
    } catch (SQLException e) {
      // On a query error the fees read so far are still returned, so the result is never null.
      PosUtils.logError(e);
    }
    return cardFees;
  }

}
