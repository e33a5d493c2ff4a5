/*
 * Shows a message in a read-only, non-focusable yellow text area and sizes the panel to fit the
 * widest line and the number of lines.
 */
package gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class TextBubblePanel extends JPanel {

	public JTextArea textArea;

	private FontMetrics metrics;

	public TextBubblePanel() {
		setLayout(new BorderLayout(0, 0));
		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setLocation(0, 0);
		textArea.setBorder(new CompoundBorder(new LineBorder(Color.black),
				BorderFactory.createEmptyBorder(1, 5, 1, 1)));
		textArea.setFont(new Font("SansSerif", Font.PLAIN, 11));
		// Metrics are taken once, after setFont, and reused for every later measurement.
		metrics = textArea.getFontMetrics(textArea.getFont());
		textArea.setText("initial");
		textArea.setBackground(new Color(255, 255, 204));
		add(textArea, null);
		setBounds(0, 0, textArea.getWidth(), textArea.getHeight());
	}

	public void setMessage(String message) {
		textArea.setText(message);
		resizeToText(message);
		setSize(textArea.getWidth(), textArea.getHeight());
	}

	/**
	 * Resizes the text area to the widest line of the text.
	 */
	private void resizeToText(String message) {
		int myWidth = 0;
		int endIndex;
		String remainingText = message;
		// Each pass measures the text up to the next newline and drops it, and the last pass
		// measures what remains. For example, "ab\ncdef" gives two passes and keeps the wider of
		// "ab" and "cdef".
		for (int i = 0; i < textArea.getLineCount(); i++) {
			endIndex = remainingText.indexOf("\n");
			if (endIndex > -1) {
				myWidth = Math.max(myWidth, metrics.stringWidth(remainingText
						.substring(0, endIndex)));
				remainingText = remainingText.substring(endIndex + 1);
			} else {
				myWidth = Math.max(myWidth, metrics
						.stringWidth(remainingText));
			}
		}
		// Height grows with the line count, so a three-line message is three times as tall as a
		// one-line one.
		textArea.setSize(myWidth + 13,
				(metrics.getHeight() + 2) * textArea.getLineCount());
	}

}
