/*
 * Provides a chat input strip with two parts: an editable formula document in the centre, and a
 * button panel with a fixed layout on the east side. The button panel holds a stop button, a send
 * button and sixteen image buttons, and all of them report to this panel's actionPerformed. Send
 * takes the chat document's root node and passes it to an "ecrire_chat" command on the owner's
 * document. It then resets the chat document to a fresh empty box and passes a "bidon" command to
 * processAction. Stop runs the same command with another mode and sets stopRequested. Image
 * buttons instead run "importImage" on the chat document itself.
 */
package gui.dialog;

import app.editor.CommandProcessor;
import app.editor.EditorCell;
import app.editor.Accessor;
import app.format.MathElement;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.LayoutBox;
import app.format.TagKeys;
import app2.Messages;
import gui.DocumentPanel;
import gui.FocusManager;
import gui.ScrollableView;
import gui.palette.PalettePane;
import gui.palette.ToolButton;
import gui.palette.TranslatedButton;
import gui.palette.PaletteHolder;
import render.ExpressionPainter;
import rules.MessageDialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Serves as a PaletteHolder by handing out the palette given to the constructor.
 */
public class ChatInputPanel extends BasePanel implements PaletteHolder, ActionListener {

    /**
     * Both chatArea and chatView are public and set once, by the getChatArea call in the
     * constructor; chatView is the area's canvas.
     */
    public ScrollableView chatArea = null;
    private Accessor connection;
    private FocusManager desktop;
    private ExpressionPainter settings;
    private PalettePane palette;
    private ToolButton sendButton = null;
    private TranslatedButton stopButton = null;
    public DocumentPanel chatView;
    private DocumentPanel owner;
    private JPanel buttonPanel;
    /**
     * Set to true only by the stop branch of actionPerformed; nothing in this class sets it back
     * to false.
     */
    public boolean stopRequested = false;

    public ChatInputPanel(Accessor connection, FocusManager desktop, DocumentPanel owner,
            ExpressionPainter settings, PalettePane palette) {

        setFocusable(false);
        setLayout(new BorderLayout());
        setOpaque(false);

        this.connection = connection;
        this.desktop = desktop;
        this.settings = settings;
        this.palette = palette;
        this.owner = owner;

        // The chat area is built first so that chatView is already set before any image button can
        // fire, because actionPerformed uses chatView without a null check.
        add(getChatArea(), BorderLayout.CENTER);
        add(getButtonPanel(), BorderLayout.EAST);
    }

    private ScrollableView getChatArea() {

        if (chatArea == null) {
            chatArea = new ScrollableView(connection, desktop, settings, 400, 120, "chat");
            chatArea.setPalette(palette);
            chatView = chatArea.getCanvas();

            // Seeds the chat document with an empty subsection sized from its own width and size,
            // then places the start cursor in that box; actionPerformed repeats the same reset
            // after each send.
            MathElement emptyBox = LayoutBox.makeSubsection(new ConsList(chatView.currentDocument.width, chatView.currentDocument.size), "");

            chatView.currentDocument.spanValue = CellLookup.startCursor(chatView.currentDocument, emptyBox);
            chatView.currentDocument.currentValue = emptyBox;
            chatView.currentDocument.container = connection;

            // Registering the canvas as a page and setting the desktop as its focusHandler ties
            // the chat view to the shared FocusManager.
            desktop.addPage(chatView);
            chatView.focusHandler = desktop;
        }
        return chatArea;
    }

    private ToolButton getSendButton() {

        if (sendButton == null) {

            sendButton = new ToolButton("envoyer");
            sendButton.setBounds(2, 23, 60, 22);
            sendButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
            sendButton.setFocusable(false);
        }
        return sendButton;
    }

    private TranslatedButton getStopButton() {

        if (stopButton == null) {

            // The loop in getButtonPanel runs after this setup and sets this button to non-opaque
            // with no border, so those later values are the ones that stay.
            stopButton = new TranslatedButton("");
            stopButton.setIcon(new ImageIcon(ChatInputPanel.class.getResource("/ressources/appicons/process-stop.png")));
            stopButton.setBounds(78, 0, 16, 16);
            stopButton.setFocusable(false);
            stopButton.setBorder(null);
            stopButton.setMinimumSize(new Dimension(18, 18));
            stopButton.setOpaque(true);
            stopButton.setBackground(new Color(0, 102, 102));
        }
        return stopButton;
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        String mode = "";
        Object sender = event.getSource();

        if (sender == sendButton) {

            mode = "E";

            EditorCell cell = owner.currentDocument.container.lastSheet();

            // The signature check runs only when the owner's last sheet has a cursorOrder of at
            // least 1 and is not locked; if the signature is invalid, a "pas_main" message is
            // shown and nothing is sent.
            if ( (cell.cursorOrder >= 1) && (cell.locked == false) ) {

                if (cell.isSignatureValid() == false) {
                    MessageDialogs.showMessage(Messages.translate("pas_main"));
                    return;
                }
            }
        }
        else if (sender == stopButton) {
            mode = "X";
            stopRequested = true;
        }
        else {
            // emote buttons insert their image
            String suffix = ((TranslatedButton) sender).getSuffix();
            // The button's suffix is given to the command with a "%" prefix, and the result
            // reaches the view only when process() returns true.
            CommandProcessor command = new CommandProcessor(chatView.currentDocument, "importImage", "%" + suffix, "", 0, 0);

            if (command.process()) {
                chatView.processAction(command);
            }
            return;
        }

        MathElement content = chatView.getRootNode();

        // Only send checks for a blank document; stop goes on to run the command even when the
        // chat document is empty.
        if ( (sender == sendButton) && (LayoutBox.isBlank(content) == true) ) {
            return;
        }

        // The command runs against the owner's document, not the chat document, and carries the
        // chat root node wrapped in a ConsList.
        CommandProcessor command = new CommandProcessor(owner.currentDocument,
                "ecrire_chat",
                mode,
                "",
                0,
                0,
                false,
                new ConsList(content, null, null));

        // If the command fails, the method returns here and the typed content stays in the chat
        // view.
        if (command.process() == false) {
            return;
        }

        // Stop leaves the chat content as it is; only a successful send clears it.
        if (sender == stopButton) {
            return;
        }

        // This reset box is sized from the owner's document width and size, whereas the one made
        // in getChatArea uses the chat document's own values.
        MathElement emptyBox = LayoutBox.makeSubsection(new ConsList(owner.currentDocument.width, owner.currentDocument.size), "");

        chatView.currentDocument.currentValue = emptyBox;
        chatView.currentDocument.spanValue = CellLookup.startCursor(chatView.currentDocument, emptyBox);
        chatView.currentDocument.selection = TagKeys.tagRien;

        // Unlike the emote branch, this command goes straight to processAction with redrawMode 'T'
        // and no call to process().
        command = new CommandProcessor(chatView.currentDocument, "bidon", "", "", 0, 0);
        command.redrawMode = 'T';

        chatView.processAction(command);
    }

    /**
     * The same resource path is given to the button's constructor and used to load its icon.
     */
    private TranslatedButton createEmoteButton(String path) {

        TranslatedButton button = new TranslatedButton("", "", path);
        button.setIcon(new ImageIcon(ChatInputPanel.class.getResource(path)));
        return button;
    }

    private JPanel getButtonPanel() {

        if (buttonPanel == null) {

            buttonPanel = new JPanel();
            buttonPanel.setMinimumSize(new Dimension(100, 20));
            buttonPanel.setPreferredSize(new Dimension(100, 20));
            buttonPanel.setLayout(null);
            buttonPanel.add(getStopButton());
            buttonPanel.add(getSendButton());

            buttonPanel.setFocusable(false);
            buttonPanel.setOpaque(false);

            // Worked grid: the row counter starts one row above the first emote row, so the first
            // emote lands at y = 36 + 4 + 20 = 60, and each later row is 24 pixels lower.
            int startX = 2, startY = 36, buttonWidth = 20, buttonHeight = 20, gapX = 4, gapY = 4;
            int x = startX, y = startY;

            TranslatedButton smile = createEmoteButton("/ressources/emotes/face-smile.png");
            buttonPanel.add(smile);
            TranslatedButton wink = createEmoteButton("/ressources/emotes/face-wink.png");
            buttonPanel.add(wink);
            TranslatedButton warning = createEmoteButton("/ressources/appicons/dialog-warning.png");
            buttonPanel.add(warning);
            TranslatedButton info = createEmoteButton("/ressources/appicons/dialog-information.png");
            buttonPanel.add(info);
            TranslatedButton error = createEmoteButton("/ressources/appicons/dialog-error.png");
            buttonPanel.add(error);
            TranslatedButton astonished = createEmoteButton("/ressources/emotes/face-surprise.png");
            buttonPanel.add(astonished);
            TranslatedButton sad = createEmoteButton("/ressources/emotes/face-sad.png");
            buttonPanel.add(sad);
            TranslatedButton widesmile = createEmoteButton("/ressources/emotes/face-smile-big.png");
            buttonPanel.add(widesmile);
            TranslatedButton glasses = createEmoteButton("/ressources/emotes/face-glasses.png");
            buttonPanel.add(glasses);
            TranslatedButton angel = createEmoteButton("/ressources/emotes/face-angel.png");
            buttonPanel.add(angel);
            TranslatedButton crying = createEmoteButton("/ressources/emotes/face-crying.png");
            buttonPanel.add(crying);
            TranslatedButton devilish = createEmoteButton("/ressources/emotes/face-devilish.png");
            buttonPanel.add(devilish);
            TranslatedButton grin = createEmoteButton("/ressources/emotes/face-grin.png");
            buttonPanel.add(grin);
            TranslatedButton kiss = createEmoteButton("/ressources/emotes/face-kiss.png");
            buttonPanel.add(kiss);
            TranslatedButton monkey = createEmoteButton("/ressources/emotes/face-monkey.png");
            buttonPanel.add(monkey);
            TranslatedButton plain = createEmoteButton("/ressources/emotes/face-plain.png");
            buttonPanel.add(plain);

            // the first two components are the stop and send buttons; the emotes go in a grid of four per row
            for (int i = 0; i < buttonPanel.getComponentCount(); i++) {

                JButton button = (JButton) buttonPanel.getComponent(i);

                button.setFocusable(false);
                button.addActionListener(this);

                button.setOpaque(false);
                button.setBorder(null);

                if (i > 1) {
                    // A new row starts when (i - 2) is a multiple of 4. For example, i=2 gives
                    // x=2, y=60; i=5 gives x=74; i=6 moves to x=2, y=84; and the last emote, i=17,
                    // lands at x=74, y=132.
                    if ((i - 2) % 4 == 0) {
                        x = startX;
                        y = y + gapY + buttonHeight;
                    }

                    button.setBounds(x, y, buttonWidth, buttonHeight);
                    x = x + gapX + buttonWidth;
                }
            }
        }
        return buttonPanel;
    }

    @Override
    public PalettePane getPalette() {
        return palette;
    }

    public void pressStop() {
        // doClick sends an event with stopButton as its source through actionPerformed. stopButton
        // is never null here, because the constructor built the button panel.
        stopButton.doClick();
    }
}
