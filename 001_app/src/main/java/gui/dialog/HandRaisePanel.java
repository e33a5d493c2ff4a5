/*
 * Builds a side panel that lists participants, plus a small strip of controls for passing or
 * lowering a raised hand. Entries are stacked by hand in a null-layout list, and each is a
 * bordered pane of five labels. addEntry appends a pane at the running y offset, updateEntry
 * rewrites one in place by index, and clear empties the list. Each strip button sends a named
 * command with a parameter through a new CommandProcessor on the controller's document.
 */
package gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import app2.AppState;
import app2.Messages;
import app.editor.CommandProcessor;
import app.editor.Accessor;
import app.format.StringUtil;
import app.format.MathElement;
import gui.LayoutMetrics;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;
import rules.ImageLoader;

public class HandRaisePanel
		extends BasePanel {
	public ArrayList entries;
	/**
	 * Holds the entry panes in insertion order with no layout manager, so their positions come
	 * only from setBounds. updateEntry's listIndex therefore follows the order of addEntry calls
	 * since the last clear.
	 */
	private JPanel listPanel = null;
	public JPanel panel = null;
	private TranslatedButton raiseHandButton;
	private TranslatedButton raiseHandOffButton;
	private TranslatedButton lowerHandButton;
	private TranslatedButton lowerAllHandsButton;
	private TranslatedLabel raiseHandLabel;
	private TranslatedLabel interruptLabel;
	private TranslatedLabel lowerHandLabel;
	private Accessor controller;
	private Insets buttonMargin;
	private int nextY = 0;
	private ImageIcon mainIcon;

	private ImageIcon redacteurIcon;
	private ImageIcon animateurIcon;

	/**
	 * Loads the icons from the classpath and lays out the three-row control strip at fixed bounds.
	 * listPanel goes in the centre of this border layout, and each strip button reports to this
	 * panel's actionPerformed.
	 */
	public HandRaisePanel(Accessor controller, JScrollPane scroller) {
		setBackground(Color.MAGENTA);
		BorderLayout contentLayout = new BorderLayout(0, 0);
		setLayout(contentLayout);

		JScrollPane handScroller = new JScrollPane();
		handScroller.setVisible(true);

		ImageIcon raiseHandOnIcon = new ImageIcon(getClass().getResource("/ressources/appicons/go-next.png"));

		this.mainIcon = new ImageIcon(getClass().getResource("/ressources/appicons/main.png"));

		this.redacteurIcon = new ImageIcon(getClass().getResource("/ressources/appicons/redacteur.png"));

		this.animateurIcon = new ImageIcon(getClass().getResource("/ressources/appicons/animateur.png"));

		this.panel = new JPanel();
		this.controller = controller;

		this.panel.setLayout(null);
		this.panel.setSize(200, 69);
		this.panel.setPreferredSize(new Dimension(200, 69));
		this.panel.setFocusable(false);

		((JPanel) this.panel).setBorder(BorderFactory.createBevelBorder(0));

		this.buttonMargin = new Insets(2, 1, 2, 1);

		this.raiseHandLabel = new TranslatedLabel("donner_la_main");
		this.raiseHandLabel.setBounds(4, 0, 156, 22);
		this.panel.add(this.raiseHandLabel);

		this.interruptLabel = new TranslatedLabel("interrompre");
		this.interruptLabel.setBounds(4, 23, 156, 22);
		this.panel.add(this.interruptLabel);

		this.lowerHandLabel = new TranslatedLabel("baisser_la_main_de");
		this.lowerHandLabel.setBounds(4, 46, 156, 22);
		this.panel.add(this.lowerHandLabel);

		this.raiseHandButton = new TranslatedButton("");
		this.raiseHandButton.setBounds(160, 0, 20, 20);

		this.raiseHandButton.setMargin(this.buttonMargin);
		this.raiseHandButton.setIcon(raiseHandOnIcon);
		this.raiseHandButton.setFocusable(false);
		this.raiseHandButton.setOpaque(false);
		this.raiseHandButton.setBorder(null);

		this.raiseHandButton.addActionListener(this);

		this.panel.add(this.raiseHandButton);

		this.raiseHandOffButton = new TranslatedButton("");
		this.raiseHandOffButton.setBounds(160, 23, 20, 20);

		this.raiseHandOffButton.setMargin(this.buttonMargin);
		this.raiseHandOffButton.setIcon(raiseHandOnIcon);
		this.raiseHandOffButton.setFocusable(false);
		this.raiseHandOffButton.setOpaque(false);

		this.raiseHandOffButton.addActionListener(this);

		this.raiseHandOffButton.setBorder(BorderFactory.createEmptyBorder());
		this.panel.add(this.raiseHandOffButton);

		this.lowerHandButton = new TranslatedButton("");
		this.lowerHandButton.setBounds(160, 46, 20, 20);
		this.lowerHandButton.setOpaque(false);
		this.lowerHandButton.setMargin(this.buttonMargin);

		this.lowerHandButton.setBorder(BorderFactory.createEmptyBorder());
		this.lowerHandButton.setIcon(raiseHandOnIcon);
		this.lowerHandButton.setFocusable(false);
		this.lowerHandButton.addActionListener(this);
		this.panel.add(this.lowerHandButton);

		this.listPanel = new JPanel();

		add(this.listPanel, "Center");

		setSize(200, 500);

		this.listPanel.setSize(200, getHeight());
		this.listPanel.setLayout(null);

		setVisible(true);
	}

	/**
	 * Creates one entry pane and appends it below the last one. The labels are added in the order
	 * name, icon, colour, role icon, status, and updateEntry reads them back by exactly those
	 * indices 0 to 4, so this order must not change.
	 */
	public void addEntry(ImageIcon userIcon, String userName, Color userColor, String role, boolean isMain, boolean isRedacteur, boolean insert) {
		Image colorImage = createColorImage(userColor);

		int lNextY = 0;

		JPanel entryPane = new JPanel();
		entryPane.setLayout(null);

		JLabel iconLabel = new JLabel("");
		JLabel nameLabel = new JLabel(userName);
		JLabel colorLabel = new JLabel("");
		JLabel roleIconLabel = new JLabel("");
		JLabel roleLabel = new JLabel("");

		if (AppState.macOs) {
			Font f = new Font("SansSerif", Font.PLAIN, 10);

			nameLabel.setFont(f);
			roleLabel.setFont(f);
		}

		iconLabel.setIcon(userIcon);
		iconLabel.setBounds(0, 0, LayoutMetrics.entryWidth, LayoutMetrics.entryHeight);

		entryPane.add(nameLabel);
		entryPane.add(iconLabel);

		nameLabel.setBounds(ImageLoader.iconHeight, 0, LayoutMetrics.entryWidth, LayoutMetrics.entryHeight - 10);
		entryPane.add(colorLabel);
		entryPane.add(roleIconLabel);
		entryPane.add(roleLabel);

		colorLabel.setBounds(ImageLoader.iconHeight, LayoutMetrics.entryHeight - 14, 10, 10);
		roleIconLabel.setBounds(ImageLoader.iconHeight + 16, LayoutMetrics.entryHeight - 18, 40, 16);

		roleIconLabel.setIconTextGap(1);
		roleIconLabel.setFont(new Font("SansSerif", 1, 12));
		// w is 44 when a role is shown and 0 otherwise; it is how far the status text is pushed
		// right of the role icon label.
		int w = applyNameLabel(roleIconLabel, role, lNextY);

		roleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		roleLabel.setText(buildRoleText(roleLabel, isMain, isRedacteur, insert));

		// For example, if iconHeight is 32 the role icon label sits at x 48. A non-empty role
		// gives w 44, so the status text starts at 92 and is entryWidth - 94 wide.
		int roleLabelX = roleIconLabel.getX() + w;
		roleLabel.setBounds(roleLabelX, LayoutMetrics.entryHeight - 18, LayoutMetrics.entryWidth - roleLabelX - 2, 16);

		entryPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		colorLabel.setIcon(new ImageIcon(colorImage));

		this.listPanel.setLayout(null);

		this.listPanel.add(entryPane);

		entryPane.setVisible(true);
		entryPane.setBounds(0, this.nextY, LayoutMetrics.entryWidth, LayoutMetrics.entryHeight);

		// Panes are separated by a one-pixel gap. With entryHeight 40 they land at y 0, 41 and 82;
		// after three entries nextY is 123, and the preferred height of 164 leaves one extra row.
		this.nextY = this.nextY + LayoutMetrics.entryHeight + 1;
		setPreferredSize(new Dimension(getWidth(), this.nextY + LayoutMetrics.entryHeight + 1));
	}

	/**
	 * Removes every entry pane and resets nextY, so the next addEntry starts at the top again. The
	 * preferred size set by addEntry keeps its last value.
	 */
	public void clear() {
		this.entries = null;
		this.listPanel.removeAll();
		this.listPanel.repaint();
		this.nextY = 0;
	}

	/**
	 * Paints a solid 10 by 10 swatch of c. Image type 1 is BufferedImage.TYPE_INT_RGB, which has
	 * no alpha channel.
	 */
	public Image createColorImage(Color c) {
		BufferedImage image = new BufferedImage(10, 10, 1);
		Graphics2D g2 = (Graphics2D) image.getGraphics();

		g2.setColor(c);
		g2.fillRect(0, 0, 10, 10);

		return image;
	}

	/**
	 * Maps the clicked strip button to a command. The first row sends donner_la_main with 1, the
	 * second sends donner_la_main with 0, and the third sends baisser_la_main with 1; a new
	 * CommandProcessor is built and run for every click.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();

		Object entry = null;
		String actionName = "";
		String parameters = "";

		if (source == this.raiseHandButton) {
			actionName = "donner_la_main";
			parameters = "1";
		} else if (source == this.raiseHandOffButton) {
			actionName = "donner_la_main";
			parameters = "0";
		} else if (source == this.lowerHandButton) {
			actionName = "baisser_la_main";
			parameters = "1";
		} else if (source == this.lowerAllHandsButton) {
			actionName = "baisser_la_main";
			parameters = "all";
		} else {
			StringUtil.warn("actionevt inconnu");
		}
		CommandProcessor processor = new CommandProcessor(this.controller.getDocument(), actionName, parameters, "", 0, 0);

		processor.process();
	}

	/**
	 * When hidden, the strip's preferred height is set to 0 so a layout that honours preferred
	 * sizes gives it no space. When shown, it asks for 344 by 69.
	 */
	public void setHandRaiseVisible(boolean visible) {
		this.panel.setVisible(visible);
		if (visible)
			this.panel.setPreferredSize(new Dimension(344, 69));
		else {
			this.panel.setPreferredSize(new Dimension(344, 0));
		}
	}

	/**
	 * Rewrites the pane at listIndex in place, reading its labels by the indices addEntry gave
	 * them. It returns at once on an empty list; listIndex must be below the pane count, or
	 * getComponent throws.
	 */
	public void updateEntry(MathElement sender, ImageIcon userIcon, String userName, Color userColor, int listIndex, String role, boolean isMain, boolean isRedacteur, boolean insert) {
		if (this.listPanel.getComponentCount() <= 0) {
			return;
		}

		Image colorImage = createColorImage(userColor);

		int w = 0;

		JPanel entryPanel = (JPanel) this.listPanel.getComponent(listIndex);

		JLabel nameLabel = (JLabel) entryPanel.getComponent(0);

		nameLabel.setText(userName);

		JLabel iconLabel = (JLabel) entryPanel.getComponent(1);

		iconLabel.setIcon(userIcon);

		JLabel colorLabel = (JLabel) entryPanel.getComponent(2);
		JLabel roleIconLabel = (JLabel) entryPanel.getComponent(3);

		w = applyNameLabel(roleIconLabel, role, w);

		JLabel roleLabel = (JLabel) entryPanel.getComponent(4);

		roleLabel.setText(buildRoleText(roleLabel, isMain, isRedacteur, insert));

		int roleLabelX = roleIconLabel.getX() + w;
		roleLabel.setBounds(roleIconLabel.getX() + w, LayoutMetrics.entryHeight - 18, LayoutMetrics.entryWidth - roleLabelX - 2, 16);

		colorLabel.setIcon(new ImageIcon(colorImage));
	}

	/**
	 * Builds the status text in the fixed order redacteur, moi, animateur, each translated and
	 * preceded by a space. For example, isRedacteur and isMain together give " <redacteur>
	 * <animateur>", with a leading space. The label passed in gets the animateur icon only when
	 * isMain is true.
	 */
	public String buildRoleText(JLabel roleIconLabel, boolean isMain, boolean isRedacteur, boolean insert) {
		String labelText = "";
		String insertText = Messages.translate("moi");
		String mainText = Messages.translate("animateur");

		String redacteurText = Messages.translate("redacteur");

		if (isMain) {
			roleIconLabel.setIcon(this.animateurIcon);
			roleIconLabel.setIconTextGap(1);
		} else {
			roleIconLabel.setIcon(null);
		}

		if (isRedacteur) {
			labelText = labelText + " " + redacteurText;
		}

		if (insert) {
			labelText = labelText + " " + insertText;
		}

		if (isMain) {
			labelText = labelText + " " + mainText;
		}
		return labelText;
	}

	/**
	 * A non-empty role puts the main icon and the role text on the label and reserves 44 pixels.
	 * An empty role clears both and reserves 0; role must not be null, because its length is read.
	 */
	public int applyNameLabel(JLabel roleIconLabel, String role, int nextX) {
		int w;
		if (role.length() > 0) {
			roleIconLabel.setIcon(this.mainIcon);
			roleIconLabel.setText(role);
			w = 44;
		} else {
			roleIconLabel.setIcon(null);
			roleIconLabel.setText("");
			w = 0;
		}
		return w;
	}
}
