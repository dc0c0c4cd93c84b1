/*
 * Wraps a reference row as a card fee whose display text adds the percentage parsed from the row's
 * extended value to the base reference text.
 */
package jpos.cardfee;

import java.text.MessageFormat;

import jpos.PosDouble;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;

public class CardFee extends Reference {

  public CardFee(final long prcidx) {
    super(prcidx);
    setShowName(true);
  }

  @Override
  public String toString() {
    return MessageFormat.format(SP.getRS("card_fee_display"), super.toString(), new PosDouble(getFeePercent()).toString());
  }

  public double getFeePercent() {
    return PosUtils.doubleValInternal(getExtend());
  }

}
