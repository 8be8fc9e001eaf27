/*
 * Callback that receives the Stage tapped in the match dialog.
 */
package jp.fenroto.evenhead.tnmnt.view;

import jp.fenroto.evenhead.tnmnt.data.Stage;

public interface NextDlgListener
{
	void nextDlg(Stage stage);
}
