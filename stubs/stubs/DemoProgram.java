/*
 * STAND-IN for the program the launcher starts; not part of the launcher. It shows that it ran,
 * with its arguments.
 */
package stubs;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class DemoProgram {

	public static void main(String[] args) {
		String text = "DemoProgram ran with " + Arrays.toString(args);
		System.out.println(text);
		JFrame frame = new JFrame(text);
		frame.add(new JLabel(text, JLabel.CENTER));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(420, 120);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
