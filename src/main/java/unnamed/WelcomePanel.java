package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Greets the user in the slide area while the slideshow is not running. The download's end
 * completes it, and the frame is then ready.
 */
final class WelcomePanel extends JPanel {

	private volatile boolean complete = false;

	public WelcomePanel(DownloadingFrame frame) {
		super(new BorderLayout());
		setOpaque(false);
		// The slide area, below the progress bar.
		setBounds(2, 134, frame.getWidth() - 4, frame.getHeight() - 136);

		JLabel label = new JLabel(frame.bundle.getString("welcomeNoNick"), JLabel.CENTER);
		label.setFont(new Font(SynchUtil.boldFontName, Font.BOLD, 26));
		label.setForeground(SynchUtil.textColor);
		add(label);
	}

	public final void complete() {
		complete = true;
	}

	public final boolean isComplete() {
		return complete;
	}
}
