/*
 * Shows right-aligned grey message text from the resource bundle in a 200-by-107 box of the exit
 * window, in the regular font at 13 points.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.Font;

final class CancelMessageLabel extends BaseLabel {
	public CancelMessageLabel() {
		super(240, 262, 200, 107, "<div align=right><font color=424242>"
		        + SynchUtil
		                .getResourceBundle()
		                .getString("cancelWindowMessage") + "</font></div>");

		setFont(new Font(SynchUtil.regularFontName,
		        Font.PLAIN, 13));
	}
}
