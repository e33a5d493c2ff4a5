/*
 * Draws one tab of a TabBar. The constructor takes apart the label text, which may carry an
 * embedded "(~name-size~)" icon spec and the prefixes "&L#" and "!#", then chooses a background
 * colour and adds buttons. Clicking the tab body, its title or its select button makes this tab's
 * index the selected one, calls submit while AppState.waitingForHint is true, and then calls
 * setLocked(true). The save and close buttons call start and raiseHand on the TabBar. The icons
 * are static and shared by every tab; loadIcons fills them, and tabs built before it runs get null
 * icons.
 */
package gui.dialog;

import app.editor.ChatSortState;
import app.format.ImageNode;
import app.format.StringUtil;
import app2.AppState;
import rules.ImageLoader;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConversationTab
        extends JPanel
        implements ActionListener, MouseListener {

    private JLabel titleLabel;
    private JButton saveButton;
    private JButton selectButton;
    private JButton closeButton;
    private TabBar tabs;
    private int index = 0;
    /**
     * Which colour is used: activeColor for the selected tab, alertColor for a link tab whose
     * label went on with "!#", and normalColor otherwise. paintComponent fades each one from
     * white.
     */
    private Color normalColor = new Color(230, 230, 230);
    private Color activeColor = new Color(51, 213, 11);
    private Color alertColor = new Color(252, 222, 105);
    private static ImageIcon   conversationIcon,
                               saveIcon,
                               savePressedIcon,
                               saveOverIcon,
                               closeIcon,
                               closePressedIcon,
                               closeOverIcon;
    public static ImageIcon    homeIcon,
                               homeNewIcon,
                               addIcon,
                               doc1Icon,
                               doc2Icon,
                               doc3Icon,
                               doc4Icon;

    /**
     * index is this tab's position, and selectedIndex is the position currently selected in the
     * TabBar; the two are compared to decide whether this tab is drawn as selected.
     */
    public ConversationTab(TabBar tabBar, String label, int index, int selectedIndex, int width) {

        boolean isLink = false, hasAlert = false;

        setSize(width, 32);
        setBorder(BorderFactory.createBevelBorder(0));
        setFocusable(false);
        setLayout(null);

        tabs = tabBar;

        String iconName = "X", iconSize = "";
        int i1, i2;

        // an icon spec may be embedded in the label as "(~name-size~)"
        i1 = label.indexOf("(~");
        // Worked example: for "Notes(~book-32~)", i1 is 5 and i2 is 14, so iconName becomes
        // "book-32" and label becomes "Notes". The split at "-" then gives iconName "book" and
        // iconSize "32". Only the first "(~" and the first "~)" are looked at.
        i2 = label.indexOf("~)");

        // When there is no spec, iconName stays "X" and iconSize stays empty, which later selects
        // the shared conversation icon.
        if ( (i1 >= 0) && (i2 > i1) ) {

            iconName = label.substring(i1 + 2, i2);
            label = label.substring(0, i1) + label.substring(i2 + 2);

            i1 = iconName.indexOf("-");
            if (i1 >= 0) {
                iconSize = iconName.substring(i1 + 1);
                iconName = iconName.substring(0, i1);
            }
        }

        // Only labels that start with "&L#" become link tabs, which get a select button and can
        // carry the "!#" alert marker. Link labels are passed through cleanLabel only when they
        // start with http: or https:, while every other label always is.
        if (label.startsWith("&L#") == true) {

            isLink = true;
            label = label.substring(3);

            if (label.startsWith("!#") == true) {
                hasAlert = true;
                label = label.substring(2);
            }

            if ( (label.startsWith("http:") == true) || (label.startsWith("https:") == true) ) {
                label = StringUtil.cleanLabel(label);
            }
        }
        else {
            label = StringUtil.cleanLabel(label);
        }

        titleLabel = new JLabel(" " + label);
        titleLabel.setBounds(38, 11, 250, 14);
        titleLabel.addMouseListener(this);
        add(titleLabel);

        if (index == selectedIndex) {

            setBackground(activeColor);

            saveButton = null;
            selectButton = null;

            if (tabBar.mode == 0) {

                saveButton = new JButton("");
                saveButton.setIcon(saveIcon);
                saveButton.setPressedIcon(savePressedIcon);
                saveButton.setRolloverIcon(saveOverIcon);
                saveButton.setBounds(2, 3, 16, 16);
                saveButton.setFocusable(false);
                saveButton.addActionListener(this);
                add(saveButton);
            }

            closeButton = new JButton("");
            closeButton.setIcon(closeIcon);
            closeButton.setPressedIcon(closePressedIcon);
            closeButton.setRolloverIcon(closeOverIcon);
            // The close button is placed against the right edge using getWidth(), which relies on
            // the setSize call made at the start of the constructor.
            closeButton.setBounds(getWidth() - 17, 3, 14, 14);
            closeButton.setFocusable(false);
            closeButton.addActionListener(this);
            add(closeButton);

        }
        else if (hasAlert == true) {
            setBackground(alertColor);

        }
        else {
            setBackground(normalColor);
        }

        this.index = index;

        if (isLink == true) {

            ImageIcon icon = null;

            // An icon name starting with 'D' and given without a size is looked up by the rest of
            // its name in AppState.bookTree; for example, "Dalbum" looks up "album". A name with a
            // size loads an icon through iconPath, and a name without a size uses
            // conversationIcon.
            if ( (iconName.charAt(0) == 'D') && (iconSize.equals("")) ) {
                icon = ImageLoader.loadPhotoIcon(ChatSortState.findByName(AppState.bookTree, iconName.substring(1)));
            }
            else {

                if (iconSize.equals("")) {
                    icon = ConversationTab.conversationIcon;
                }
                else {
                    icon = loadIcon(StringUtil.iconPath(iconSize, 0, 1));
                }
            }

            selectButton = new JButton("");
            selectButton.setIcon(icon);
            selectButton.setBounds(2, 3, 26, 26);
            selectButton.setFocusable(false);
            selectButton.addActionListener(this);
            add(selectButton);
        }

        addMouseListener(this);
        setVisible(true);
        setOpaque(false);
    }

    public void actionPerformed(ActionEvent event) {

        Object sender = event.getSource();

        // saveButton and selectButton can be null on tabs that did not create them, and a null
        // never matches a real event source.
        if (sender == saveButton) {
            tabs.start();
        }
        else if (sender == closeButton) {
            tabs.raiseHand();
        }
        else if (sender == selectButton) {

            // The select button does the same thing as a mouse press on the tab: it re-selects and
            // submits only when the index changes, but it always locks.
            if (tabs.selectedIndex != index) {

                tabs.setSelectedIndex(index);

                if (AppState.waitingForHint == true) {
                    tabs.submit();
                }
            }

            tabs.setLocked(true);
        }
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    /**
     * Both the tab panel and its title label send presses here, so a click on either one selects
     * the tab.
     */
    public void mousePressed(MouseEvent event) {

        if (tabs.selectedIndex != index) {
            tabs.setSelectedIndex(index);

            if (AppState.waitingForHint == true) {
                tabs.submit();
            }
        }

        tabs.setLocked(true);
    }

    public void mouseReleased(MouseEvent e) {}

    /**
     * Fills a copy of the Graphics with a vertical gradient, from white at the top to the
     * background colour two thirds of the way down. Because the tab is not opaque, the super call
     * that follows does not paint the background over it.
     */
    public void paintComponent(Graphics g) {

        Graphics2D g2D = (Graphics2D) g.create();
        Rectangle rect = this.getBounds();

        GradientPaint paintStyle = new GradientPaint(rect.x, rect.y, Color.WHITE,
                rect.x, rect.y + 2 * this.getHeight() / 3, this.getBackground());

        g2D.setPaint(paintStyle);
        g2D.fillRect(0, 0, rect.width, rect.height);
        g2D.dispose();

        super.paintComponent(g);
    }

    /**
     * Returns null when readImage finds no image, so callers may end up setting a null icon.
     */
    private static ImageIcon loadIcon(String path) {

        Image image;
        image = ImageNode.readImage(path, true);

        if (image == null) {
            return null;
        }

        return new ImageIcon(image);
    }

    public static void loadIcons() {
        conversationIcon = loadIcon("/ressources/appicons/conversation.png");
        saveIcon = loadIcon("/ressources/appicons/save.png");
        savePressedIcon = loadIcon("/ressources/appicons/save_pressed.png");
        saveOverIcon = loadIcon("/ressources/appicons/save_over.png");
        closeIcon = loadIcon("/ressources/appicons/process-stop.png");
        closePressedIcon = loadIcon("/ressources/appicons/process-stop_pressed.png");
        closeOverIcon = loadIcon("/ressources/appicons/process-stop_over.png");
        homeIcon = loadIcon("/ressources/appicons/go-home.png");
        homeNewIcon = loadIcon("/ressources/appicons/go-home-new.png");
        addIcon = loadIcon("/ressources/appicons/list-add.png");
        doc1Icon = loadIcon("/ressources/appicons/doc1.png");
        doc2Icon = loadIcon("/ressources/appicons/doc2.png");
        doc3Icon = loadIcon("/ressources/appicons/doc3.png");
        doc4Icon = loadIcon("/ressources/appicons/doc4.png");
    }

    /**
     * Every number other than 1, 2 or 3, including 0 and negative values, returns doc4Icon.
     */
    public static ImageIcon docIcon(int number) {

        if (number == 1) {
            return doc1Icon;
        }

        if (number == 2) {
            return doc2Icon;
        }

        if (number == 3) {
            return doc3Icon;
        }

        return doc4Icon;
    }
}
