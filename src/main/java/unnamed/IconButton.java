/*
 * Close icon for the exit window that behaves like a button. Mouse events set the hovered and
 * pressed flags, and updateIcon swaps between the owner's three images, with pressed taking
 * priority over hover. Releasing the button while the pointer is still over the icon ends the
 * process.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class IconButton extends BaseLabel implements MouseListener {

	private ExitWindow owner;
	private boolean hovered, pressed;

	public IconButton(ExitWindow parent) {
		// Sits in the left corner on Mac and in the right corner elsewhere.
		super((SynchUtil.isMac() ? 45 : 585),
		        parent.closeIcon
		        );

		this.owner = parent;

		addMouseListener(this);
	}

	@Override public final void mouseEntered(MouseEvent e) {
		hovered = true;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateIcon();
	}

	@Override public final void mouseExited(MouseEvent e) {
		hovered = false;
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		updateIcon();
	}

	@Override public final void mousePressed(MouseEvent e) {
		pressed = true;
		updateIcon();
	}

	@Override public final void mouseReleased(MouseEvent e) {
		pressed = false;
		updateIcon();

		// Dragging off the icon before releasing clears hovered, so the exit is abandoned.
		if (hovered) {
			System.exit(0);
		}
	}

	@Override public final void mouseClicked(MouseEvent e) {
	}

	private void updateIcon() {
		if (pressed) {
			setIcon(owner.closePressedIcon);
		} else if (hovered) {
			setIcon(owner.closeOverIcon);
		} else {
			setIcon(owner.closeIcon);
		}
	}
}
