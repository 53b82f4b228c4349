/*
 * Shows an upper-cased grey title from the resource bundle in which braces mark a green span, e.g.
 * "a {b}" becomes A <font color=#2db62f>B</font>; upper-casing first leaves the braces in place
 * for the replacement.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.Font;

final class CancelTitleLabel extends BaseLabel {
	public CancelTitleLabel() {
		super(250, 100, 333, 160, "<font color=#666666>"
		        + SynchUtil.getResourceBundle()
		                .getString("cancelWindowTitle").toUpperCase()
		                .replace("{", "<font color=#2db62f>").replace("}", "</font>")
		        + "</font>");

		setFont(new Font(SynchUtil.boldFontName,
		        Font.BOLD, 26));
	}
}
