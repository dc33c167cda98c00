/*
 * Runs one signing round: signNow gathers the document's bytes through grabBytes and finishGrab
 * into an MD5 digest, then opens a modal dialog whose pad takes mouse strokes. If OK is pressed
 * with ink present, the strokes, signer fields and digest are packed into a little-endian byte
 * record, exposed by getBytes and, as hex, by getString. The points vector is shared: the dialog's
 * mouse handler and onHandleData append to it, the pad's paint reads it, and signatureData
 * serialises it after the dialog closes. The dialog field is set only while the dialog is open,
 * which is how onHandleData decides whether to keep a pad sample.
 */
package norritia.desktop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Vector;

import norritia.IDocInfo;
import norritia.IGrabber;
import norritia.IePadInkEventListener;

/**
 * The signature bean. signNow takes in the document through grabBytes, opens the sign dialog and,
 * on OK, builds the signature data that SaveImage renders; the properties are what
 * DeskSignBeanInfo describes.
 */
public class DeskSign implements IGrabber, IePadInkEventListener {
    // The pad's size; the basic trace keeps y in one byte.
    static final int PAD_WIDTH = 400;
    /**
     * Mouse samples are clamped to 0..399 by 0..199, and both sizes are also written into the
     * EXTPOINTS block as the pad's extent.
     */
    static final int PAD_HEIGHT = 200;

    /**
     * Used only to find the Window that owns the dialog, by walking up its parents.
     */
    private Container container;
    /**
     * Accumulates every chunk passed to grabBytes; emptied at the start of each signNow so one
     * document's bytes never mix with the previous one's.
     */
    private ByteArrayOutputStream grabbed = new ByteArrayOutputStream();
    /**
     * MD5 of the grabbed bytes, set by finishGrab; it stays null if the document never calls
     * finishGrab, and then 16 zero bytes take its place in the record.
     */
    private byte[] digest;
    private String docID;
    /**
     * Written into the text section of the record, before the tilde and the device name.
     */
    private byte version;

    private Vector points = new Vector();   // TracePoints of the open pad
    /**
     * Only this flag decides whether signatureData appends the EXTPOINTS block; it is cleared only
     * at the start of signNow.
     */
    private boolean padUsed;                // a sample came through onHandleData
    /**
     * Non-null only while the modal dialog is showing; onHandleData drops samples while it is
     * null.
     */
    private SignDialog dialog;

    /**
     * The result of a round: bytes, signed and signDate are cleared at the start of signNow and
     * set only after an accepted OK, so after a refusal or cancel getBytes is null and isSigned is
     * false.
     */
    private byte[] bytes;
    private boolean signed;
    private Date signDate;
    /**
     * claimerID and signerUID are the only properties with setters and are read when the record is
     * built; both are hex strings packed by uid.
     */
    private String claimerID;
    private String signerUID;
    private String signerName;
    private String signerDesignation;
    private String signerOrganisation;
    private String signerAddress;
    private String signerRemarks;
    private String intentOfSigning;
    private String inutDeviceInfo;

    public DeskSign(Container container) {
        this.container = container;
    }

    public void signNow(IDocInfo doc, DeskSignConfig config) throws ValidationException {
        // Clears the previous result first, so a round that is cancelled or refused leaves nothing
        // signed; the signer text fields keep their old values until the next accepted round.
        bytes = null;
        signed = false;
        signDate = null;
        points.removeAllElements();
        padUsed = false;
        grabbed.reset();
        digest = null;

        docID = doc.getDocID();
        version = doc.getVersion();
        // feedGrabber is expected to call grabBytes and then finishGrab on this object; only then
        // does digest hold the document's MD5.
        doc.feedGrabber(this);

        // Climbs the container's parents to the first Window to own the dialog; with no Window
        // above it the owner is null.
        Container owner = container;
        while (owner != null && !(owner instanceof Window))
            owner = owner.getParent();
        dialog = new SignDialog((Window) owner, config);
        dialog.setVisible(true);    // modal: returns once the dialog is closed
        // Keeps a local reference and clears the field at once, so onHandleData ignores samples
        // that arrive after the dialog has closed.
        SignDialog closed = dialog;
        dialog = null;
        // Cancel, or closing the dialog, returns quietly with isSigned false; only OK goes on to
        // validation.
        if (!closed.accepted)
            return;
        // Pen-up points count too, so a single click, which adds three points, passes this check.
        if (points.size() == 0)
            throw new ValidationException("A signature is required.");
        // Comments made only of spaces are refused as well, because of the trim.
        if (config.CommentsRqd && closed.comments.getText().trim().length() == 0)
            throw new ValidationException("Comments are required.");

        signerName = closed.name.getText();
        signerDesignation = closed.designation.getText();
        signerOrganisation = closed.organisation.getText();
        signerAddress = closed.address.getText();
        signerRemarks = closed.comments.getText();
        intentOfSigning = closed.reason.getText();
        inutDeviceInfo = closed.device.getText();
        // signDate must be set before signatureData, which writes it into the header.
        signDate = new Date();
        bytes = signatureData();
        signed = true;
    }

    /**
     * May be called any number of times; chunks are appended in order and hashed together by
     * finishGrab.
     */
    public void grabBytes(byte[] inputBytes) {
        grabbed.write(inputBytes, 0, inputBytes.length);
    }

    public void finishGrab() {
        try {
            // The digest covers the whole accumulation, e.g. the bytes of "order 1" for a document
            // that feeds that one string.
            digest = MessageDigest.getInstance("MD5").digest(grabbed.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, since finishGrab declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes a sample from an external pad: pen down when Pressure is above zero, stamped with the
     * arrival time and the given sequence number; coordinates are stored as given, not clamped.
     */
    public void onHandleData(int eventX, int eventY, int Pressure, int SequenceNo) {
        // The field is read once, so it cannot turn null between the check and its use.
        SignDialog open = dialog;
        if (open == null)
            return;    // no pad is open
        padUsed = true;
        points.addElement(new TracePoint(new Point(eventX, eventY), Pressure > 0, System.currentTimeMillis(), Pressure, SequenceNo));
        // The device label becomes inutDeviceInfo on OK, so a round with pad samples reports "Pad"
        // instead of "Mouse".
        open.device.setText("Pad");
        open.pad.repaint();
    }

    // The layout of ../shared/signature-format.md: header, basic trace, claimer UID, text, and the
    // extended points when a pad was used.
    private byte[] signatureData() {
        // trace takes 7 bytes a point (x 2, y 1, time 4) and ext takes 16 (x 2, y 2, time 4,
        // pressure 4, sequence 4); width and height end as the largest x and y seen.
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        ByteArrayOutputStream ext = new ByteArrayOutputStream();
        int width = 0;
        int height = 0;
        for (int i = 0; i < points.size(); i++) {
            TracePoint p = (TracePoint) points.elementAt(i);
            // the top bit of the time's last byte is set for pen up
            int time = (p.timer & 0x7FFFFFFF) | (p.mouseStatus ? 0 : 0x80000000);
            writeLE(trace, p.x, 2);
            writeLE(trace, p.y, 1);
            writeLE(trace, time, 4);
            writeLE(ext, p.x, 2);
            writeLE(ext, p.y, 2);
            writeLE(ext, time, 4);
            writeLE(ext, p.Pressure, 4);
            writeLE(ext, p.SequenceNo, 4);
            width = Math.max(width, p.x);
            height = Math.max(height, p.y);
        }

        // Header offsets: pen width 0, zeros 1..6, width 7..8, height 9, signer UID 10..27, digest
        // 28..43, zeros 44..64, date 65..72, zeros 73..81, trace length 82..85, Trace_Info 86,
        // trace from 87.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);                   // pen width
        writeLE(out, 0, 6);             // black, then a byte not read and the locale
        writeLE(out, width, 2);
        // Only the low byte of height is written; mouse y is at most 199.
        out.write(height);
        out.writeBytes(uid(signerUID, 18));
        out.writeBytes(digest == null ? new byte[16] : digest);
        out.writeBytes(new byte[21]);
        // The date is the millisecond time converted to a double, its IEEE bits written least
        // significant byte first.
        writeLE(out, Double.doubleToLongBits(signDate.getTime()), 8);
        out.writeBytes(new byte[9]);
        // Stores the trace length minus one: ten points make 70 bytes and store 69.
        writeLE(out, trace.size() - 1, 4);
        out.write(0);                   // Trace_Info: x in two bytes, time in four
        out.writeBytes(trace.toByteArray());

        // Without a claimer a single zero byte follows the trace; with one, its 16 packed bytes
        // come first, then the zero.
        if (claimerID == null || claimerID.length() == 0)
            out.write(0);
        else {
            out.writeBytes(uid(claimerID, 16));
            out.write(0);
        }
        // Fields are separated by backspace characters: name (a single space if empty),
        // designation, organisation, address, remarks, an empty field, then version, a tilde and
        // the device name, e.g. "3~Mouse", with a final separator.
        String text = (signerName.length() == 0 ? " " : signerName) + "\b" + signerDesignation + "\b"
            + signerOrganisation + "\b" + signerAddress + "\b" + signerRemarks + "\b" + "\b"
            + version + "~" + inutDeviceInfo + "\b";
        // UTF-16LE gives two bytes a character and no byte-order mark.
        out.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));

        if (padUsed) {
            // The nine-letter marker is followed by a zero byte; the size after it counts its own
            // four bytes, the pad width and height and the 25 zero bytes (37 in all) plus 16 a
            // point, so ten samples give 197.
            out.writeBytes("EXTPOINTS".getBytes(StandardCharsets.US_ASCII));
            out.write(0);
            writeLE(out, 37 + ext.size(), 4);
            writeLE(out, PAD_WIDTH, 4);
            writeLE(out, PAD_HEIGHT, 4);
            out.writeBytes(new byte[25]);   // a value not read, the Min values 0, flags 0: all wide
            out.writeBytes(ext.toByteArray());
            // These four closing zero bytes are not included in the size.
            out.writeBytes(new byte[4]);
        }
        return out.toByteArray();
    }

    /**
     * Writes the low count bytes of value, least significant first, dropping the rest:
     * writeLE(out, 0x0190, 2) writes 90 01.
     */
    private static void writeLE(ByteArrayOutputStream out, long value, int count) {
        for (int i = 0; i < count; i++)
            out.write((int) (value >> (8 * i)));
    }

    // Hex digits two a byte, the first in the low nibble.
    private static byte[] uid(String hex, int length) {
        // Unfilled bytes stay zero: a null or short string leaves zeros, an odd last digit is
        // ignored and digits past 2 * length are not read; "1a" gives 0xA1.
        byte[] uid = new byte[length];
        for (int i = 0; hex != null && i < length && 2 * i + 1 < hex.length(); i++)
            uid[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) + (Character.digit(hex.charAt(2 * i + 1), 16) << 4));
        return uid;
    }

    public Container getContainer() {
        return container;
    }

    public String getDocID() {
        return docID;
    }

    public byte[] getBytes() {
        return bytes;
    }

    // two hex digits a byte, high digit first
    public String getString() {
        // Null until a round has been accepted.
        if (bytes == null)
            return null;
        // Byte 0xA1 becomes "a1"; Character.forDigit gives lowercase letters, the same as
        // String.format("%02x").
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(Character.forDigit((bytes[i] >> 4) & 0x0F, 16));
            hex.append(Character.forDigit(bytes[i] & 0x0F, 16));
        }
        return hex.toString();
    }

    public boolean isSigned() {
        return signed;
    }

    public Date getsignDate() {
        return signDate;
    }

    public String getClaimerID() {
        return claimerID;
    }

    public void setClaimerID(String claimerID) {
        this.claimerID = claimerID;
    }

    public String getSignerUID() {
        return signerUID;
    }

    public void setSignerUID(String signerUID) {
        this.signerUID = signerUID;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getSignerDesignation() {
        return signerDesignation;
    }

    public String getSignerOrganisation() {
        return signerOrganisation;
    }

    public String getSignerAddress() {
        return signerAddress;
    }

    public String getSignerRemarks() {
        return signerRemarks;
    }

    public String getIntentOfSigning() {
        return intentOfSigning;
    }

    public String getInutDeviceInfo() {
        return inutDeviceInfo;
    }

    // The modal sign dialog: the pad, the fields the config shows, and OK, Clear and Cancel.
    private class SignDialog extends Dialog implements ActionListener {
        Canvas pad;
        TextField name = new TextField(30);
        TextField designation = new TextField(30);
        TextField organisation = new TextField(30);
        TextField address = new TextField(30);
        TextField reason = new TextField(30);
        TextField comments = new TextField(30);
        Label device = new Label("Mouse");
        Button ok;
        Button clear;
        Button cancel;
        boolean accepted;

        SignDialog(Window owner, DeskSignConfig config) {
            // APPLICATION_MODAL makes setVisible(true) in signNow block until actionPerformed
            // calls dispose.
            super(owner, config.title, Dialog.ModalityType.APPLICATION_MODAL);
            pad = new Canvas() {
                public void paint(Graphics g) {
                    // Each pen-down point draws a line from the previous point if that was pen
                    // down too, otherwise from itself, which leaves a dot at a stroke's start;
                    // pen-up points draw nothing, so strokes stay apart.
                    for (int i = 0; i < points.size(); i++) {
                        TracePoint p = (TracePoint) points.elementAt(i);
                        TracePoint from = i > 0 && ((TracePoint) points.elementAt(i - 1)).mouseStatus ? (TracePoint) points.elementAt(i - 1) : p;
                        if (p.mouseStatus)
                            g.drawLine(from.x, from.y, p.x, p.y);
                    }
                }
            };
            pad.setPreferredSize(new Dimension(PAD_WIDTH, PAD_HEIGHT));
            pad.setBackground(Color.white);
            // One adapter serves as both the mouse and the motion listener, registered twice
            // below.
            MouseAdapter ink = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    addPoint(e, false);     // a stroke starts after a pen-up point
                    addPoint(e, true);
                }
                public void mouseDragged(MouseEvent e) {
                    addPoint(e, true);
                }
                public void mouseReleased(MouseEvent e) {
                    addPoint(e, false);
                }
            };
            pad.addMouseListener(ink);
            pad.addMouseMotionListener(ink);

            // Two columns and as many rows as the added pairs need; a field the config hides is
            // never added but still exists and reads as empty on OK.
            Panel fields = new Panel(new GridLayout(0, 2));
            if (config.showName) {
                fields.add(new Label("Name"));
                fields.add(name);
                fields.add(new Label("Designation"));
                fields.add(designation);
                fields.add(new Label("Organisation"));
                fields.add(organisation);
                fields.add(new Label("Address"));
                fields.add(address);
            }
            if (config.showOptions) {
                // The options caption gets an empty label beside it so the later label and field
                // pairs stay in their columns.
                fields.add(new Label(config.optionscaption));
                fields.add(new Label());
                fields.add(new Label(config.reasonforsigningcaption));
                fields.add(reason);
            }
            if (config.showComments) {
                fields.add(new Label("Comments"));
                fields.add(comments);
            }
            if (config.showDeviceInfo) {
                fields.add(new Label("Input device"));
                fields.add(device);
            }

            Panel buttons = new Panel(new FlowLayout());
            ok = new Button(config.okcaption);
            clear = new Button(config.clearcaption);
            cancel = new Button(config.cancelcaption);
            buttons.add(ok);
            buttons.add(clear);
            buttons.add(cancel);
            ok.addActionListener(this);
            clear.addActionListener(this);
            cancel.addActionListener(this);

            Panel padPanel = new Panel(new FlowLayout());
            padPanel.add(pad);
            add(padPanel, BorderLayout.NORTH);
            add(fields, BorderLayout.CENTER);
            add(buttons, BorderLayout.SOUTH);
            pack();
            // The position is in screen coordinates, taken from the config, not centred on the
            // owner.
            setLocation(config.topleftX, config.topleftY);
        }

        // A mouse sample, kept on the pad; pen down while the button is held.
        private void addPoint(MouseEvent e, boolean down) {
            // Clamped to the pad so x stays in 0..399 and y in 0..199 wherever a drag goes;
            // pressure is 0 and the sequence number is the point's index in the vector.
            Point p = new Point(Math.max(0, Math.min(e.getX(), PAD_WIDTH - 1)), Math.max(0, Math.min(e.getY(), PAD_HEIGHT - 1)));
            points.addElement(new TracePoint(p, down, e.getWhen(), 0, points.size()));
            pad.repaint();
        }

        public void actionPerformed(ActionEvent e) {
            // Clear empties the shared points, pad samples included, repaints and keeps the dialog
            // open.
            if (e.getSource() == clear) {
                points.removeAllElements();
                pad.repaint();
                return;
            }
            // Any other button closes the dialog and only OK marks it accepted; dispose ends the
            // modal wait in signNow.
            accepted = e.getSource() == ok;
            dispose();
        }
    }
}
