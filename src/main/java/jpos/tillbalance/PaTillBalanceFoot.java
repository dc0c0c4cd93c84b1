/*
 * Footer of the till balance screen, holding a Recount button, a Complete button and a status bar.
 * Complete calls the frame's completeTrans after a login check. Recount asks for confirmation and
 * then calls voidTrans(true). The frame reads the enabled state of both buttons as its editable
 * flag and writes status text into statusBar.
 */
package jpos.tillbalance;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.StatusBar;
import jpos.StoreParams;
import jpos.ui.FormButton;

public class PaTillBalanceFoot extends JPanel {
	GridBagLayout gridBagLayout = new GridBagLayout();
	FormButton bComplete = new FormButton(StoreParams.res.getString("Complete_the_till"));
	FrTillBalance parent;
	FormButton bRecount = new FormButton(StoreParams.res.getString("Reset_entered_figures"));
	StatusBar statusBar = new StatusBar();

	public PaTillBalanceFoot(PosFrame pparent) {
		try {
			// A parent that is not an FrTillBalance throws here. The exception is logged, and
			// jbInit never runs, so the buttons are not laid out.
			parent = (FrTillBalance)pparent;
			jbInit();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout);
		bComplete.setText(StoreParams.res.getString("F9_Complete"));
		bComplete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bComplete_actionPerformed(e);
			}
		});
		bRecount.setText(StoreParams.res.getString("F3_Recount"));
		bRecount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bRecount_actionPerformed(e);
			}
		});
		// Recount sits in column 0 aligned east, Complete in column 3 aligned west, and the status
		// bar spans all four columns on the second row.
		this.add(bRecount, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.add(bComplete, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.add(statusBar, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
	}

	protected void bComplete_actionPerformed(ActionEvent e) {
		if (parent.isLoggedIn(true))
			parent.completeTrans();
	}

	protected void bRecount_actionPerformed(ActionEvent e) {
		// The recount goes ahead only when the dialog returns 0, the confirm answer. It passes
		// logout true, so voidTrans checks the login again.
		if (parent.isLoggedIn(true) && DlgMessage.showMessage(parent, StoreParams.res.getString("void_till_balance"), StoreParams.res.getString("Warning"), 0, 2) == 0)
			parent.voidTrans(true);
	}
}
