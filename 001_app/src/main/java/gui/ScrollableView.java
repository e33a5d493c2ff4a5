/*
 * Hosts a DocumentPanel with vertical and horizontal scroll bars, and turns bar movements into
 * "scroll" commands run through CommandProcessor on the canvas's current document. vValue and
 * hValue hold the bar positions at the last command, so each adjustment becomes a delta. Unit and
 * block steps become named commands, and other moves become absolute value/maximum strings. Bar
 * ranges set from the document side detach this listener first, so they are not sent back as
 * commands. A mouse press stops step commands until release, and drags send absolute positions
 * instead.
 */
package gui;

import app.editor.CommandProcessor;
import app.editor.Accessor;
import app.format.ConsList;
import app.format.MathElement;
import app2.AppState;
import gui.dialog.ItemSelectorPanel;
import gui.palette.PalettePane;
import render.ExpressionPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * A component that hosts the display panel and sets properly the scroll bars.
 */
public class ScrollableView extends JPanel implements ViewHost, AdjustmentListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Vertical and horizontal scroll bars
     */
    public JScrollBar v = null;
    /**
     * Baselines that adjustment deltas are measured from; sendScrollCommand resyncs them after
     * every command.
     */
    private int vValue, hValue;
    public DocumentPanel canvas;
    /**
     * Cleared by press and drag so adjustment events during a drag send no step commands.
     */
    private boolean scroll = true;
    public JScrollBar h = null;
    private FocusManager controller;
    private Accessor context;
    private ExpressionPainter model;
    private NavigationPanel data;
    private PalettePane palette;

    /**
     * init must run before the canvas listener is added, because it creates the canvas; wheel
     * events on the canvas move the vertical bar.
     */
    public ScrollableView(Accessor o , FocusManager ex , ExpressionPainter a , int w , int h , String samples) {
        model = a;
        controller = ex;
        context = o;
        setSize(w , h);
        setPreferredSize(new Dimension(w , h));
        init(samples);
        canvas.addMouseWheelListener(this);
        addComponentListener(this);
    }

    /**
     * Constructs the display panel.
     */
    private void init(String samples) {
        setLayout(new BorderLayout());
        add(createCanvas(samples) , BorderLayout.CENTER);
        add(getVerticalBar() , BorderLayout.EAST);
        add(getHorizontalBar() , BorderLayout.SOUTH);
        addMouseListener(this);
    }

    /**
     * Creates the canvas (display panel).
     */
    public DocumentPanel createCanvas(String samples) {
        // Built only once; its initial size comes from getWidth and getHeight, which the
        // constructor has already set.
        if (canvas == null) {
            canvas = new DocumentPanel(context , samples , controller , getWidth() , getHeight());
            canvas.setViewHost(this);
            canvas.setBackground(new Color(255 , 255 , 255));
            canvas.setBorder(BorderFactory.createLineBorder(new Color(51 , 153 , 255) , 2));
            canvas.setVisible(true);
        }
        return canvas;
    }

    @Override
    public PalettePane getPalette() {
        return palette;
    }

    @Override
    public void refreshTools() {
        if (palette != null) {
            ItemSelectorPanel tp = palette.getOwner();
            if (tp != null)
                tp.refresh();
        }
    }

    @Override
    public void setCanvas(DocumentPanel c) {
        canvas = c;
    }

    @Override
    public void mouseMoved(MouseEvent e) {}

    public JScrollBar getVerticalBar() {
        if (v == null) {
            v = new JScrollBar();
            v.setOrientation(JScrollBar.VERTICAL);
            v.addAdjustmentListener(this);
            v.addMouseWheelListener(this);
            v.addMouseListener(this);
            v.addMouseMotionListener(this);
            // Starts the baseline at the bar's initial value so the first delta is correct.
            vValue = v.getValue();
        }
        return v;
    }

    public JScrollBar getHorizontalBar() {
        if (h == null) {
            h = new JScrollBar();
            h.setOrientation(JScrollBar.HORIZONTAL);
            h.addAdjustmentListener(this);
            h.addMouseWheelListener(this);
            h.addMouseListener(this);
            h.addMouseMotionListener(this);
            hValue = h.getValue();
        }
        return h;
    }

    @Override
    public void mouseClicked(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent arg0) {
        // Also hides the controller's panel.
        scroll = false;
        controller.setPanelVisible(false);
    }

    @Override
    public void mouseReleased(MouseEvent arg0) {
        scroll = true;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        int nx = 0;
        // Example: the vertical bar moves from 10 to 11 with unit increment 1, so nx is 1 and
        // scrollCommand returns "down".
        if (e.getSource() == v) nx = v.getValue() - vValue;
        else nx = h.getValue() - hValue;
        if (nx != 0 && scroll) sendScrollCommand(scrollCommand(nx , (JScrollBar) e.getSource()));
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent arg0) {
        // Example: scroll amount 3 and rotation 1 move the bar 3 past vValue. setValue fires
        // adjustmentValueChanged, which may send a command before vValue is updated here.
        v.setValue(vValue + arg0.getScrollAmount() * arg0.getWheelRotation());
        vValue = v.getValue();
    }

    public void sendScrollCommand(String sc) {
        // The result is applied only if process succeeds, but the baselines are reset either way
        // so the next delta starts from the current positions.
        CommandProcessor rt = new CommandProcessor(canvas.currentDocument , "scroll" , sc , "" , 0 , 0);
        if (rt.process()) canvas.applyCommand(rt);
        vValue = v.getValue();
        hValue = h.getValue();
    }

    @Override
    public void setVerticalValues(MathElement values) {
        // The listener is removed during setValues so the programmatic change does not come back
        // as a user scroll; the list supplies value, extent, minimum and maximum in that order.
        v.removeAdjustmentListener(this);
        v.setValues(ConsList.intAt(values , 0) , ConsList.intAt(values , 1) , ConsList.intAt(values , 2) , ConsList.intAt(values , 3));
        v.addAdjustmentListener(this);
    }

    @Override
    public void setHorizontalValues(MathElement values) {
        h.removeAdjustmentListener(this);
        h.setValues(ConsList.intAt(values , 0) , ConsList.intAt(values , 1) , ConsList.intAt(values , 2) , ConsList.intAt(values , 3));
        h.addAdjustmentListener(this);
    }

    @Override
    public void mouseDragged(MouseEvent arg0) {
        scroll = false;
        String sc = "";
        // A vertical drag fills sc only if the bar moved. A horizontal drag always sends its
        // position, for example "H35/100".
        if (arg0.getSource() == v) {
            if (v.getValue() - vValue != 0) sc = "V" + v.getValue() + "/" + v.getMaximum();
        } else {
            int nx = h.getValue() - hValue;
            sc = "H" + h.getValue() + "/" + h.getMaximum();
        }
        sendScrollCommand(sc);
    }

    @Override
    public void layoutComponents() {
        // Marks the canvas buffer as needing a redraw. Sizes are applied only once the view has a
        // nonzero size.
        canvas.bufferStale = true;
        if (getWidth() > 0 && getHeight() > 0) {
            // Example: a 600x400 view with 17-pixel bars gives a 582x382 canvas, and the document
            // gets 20 less each way, 562x362.
            canvas.setSize(getWidth() - v.getWidth() - 1 , getHeight() - 1 - h.getHeight());
            canvas.setPreferredSize(canvas.getSize());
            canvas.currentDocument.width = canvas.getWidth() - 20;
            canvas.currentDocument.height = canvas.getHeight() - 20;
            // The bars are pinned to the right and bottom edges with a fixed thickness of 17.
            v.setBounds(getWidth() - 17 , 1 , 17 , getHeight() - 17);
            h.setBounds(0 , getHeight() - 17 , getWidth() , 17);
        }
    }

    /**
     * The parameter v shadows the field and is the bar that fired the event. Example: on a
     * horizontal bar with block increment 10, nx of -10 gives "pageleft", and any other delta
     * gives "H" plus value/maximum.
     */
    private String scrollCommand(int nx , JScrollBar v) {
        String sc = "";
        if (v.getOrientation() == JScrollBar.HORIZONTAL) {
            if (nx == v.getUnitIncrement()) sc = "right";
            else if (nx == -v.getUnitIncrement()) sc = "left";
            else if (nx == v.getBlockIncrement()) sc = "pageright";
            else if (nx == -v.getBlockIncrement()) sc = "pageleft";
            else sc = "H" + v.getValue() + "/" + v.getMaximum();
        } else {
            if (nx == v.getUnitIncrement()) sc = "down";
            else if (nx == -v.getUnitIncrement()) sc = "up";
            else if (nx == v.getBlockIncrement()) sc = "pagedown";
            else if (nx == -v.getBlockIncrement()) sc = "pageup";
            else sc = "V" + v.getValue() + "/" + v.getMaximum();
        }
        return sc;
    }

    public void setData(NavigationPanel a) {
        data = a;
        // The palette is taken from the navigation panel; setPalette and attach replace it
        // directly.
        palette = a.getPalettePane();
    }

    public void setPalette(PalettePane p) {
        palette = p;
    }

    public void attach(PalettePane p) {
        setPalette(p);
    }

    public DocumentPanel getCanvas() {
        return canvas;
    }

    @Override
    public void componentHidden(ComponentEvent arg0) {}

    @Override
    public void componentMoved(ComponentEvent arg0) {}

    @Override
    public void componentResized(ComponentEvent arg0) {
        // Only in chat mode and only for the document tagged "principal"; the resize command is
        // forced to redraw.
        if (AppState.isChat() && canvas.currentDocument.tag.equals("principal")) {
            CommandProcessor rt = new CommandProcessor(canvas.currentDocument , "resize" , "" , "" , 0 , 0);
            rt.needsRedraw = true;
            if (rt.process()) canvas.applyCommand(rt);
        }
    }

    @Override
    public void componentShown(ComponentEvent arg0) {}
}
