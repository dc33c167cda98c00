/*
 * Shows a four-line order in a frame and signs it with DeskSign, feeding the order's text as the
 * document. On an accepted signature it prints the signer properties, renders the signature data
 * to signature.png through SaveImage, stores the PNG through LectureBlob's static settings and
 * reads it back as an Image. A refused signature prints the ValidationException message.
 */
package norritia.example;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import norritia.IDocInfo;
import norritia.IGrabber;
import norritia.desktop.DeskSign;
import norritia.desktop.DeskSignConfig;
import norritia.desktop.SaveImage;
import norritia.desktop.ValidationException;
import oracle.forms.fd.digital_signature.LectureBlob;

/**
 * The README example: signs a small order form, saves the signature as signature.png, stores it
 * in the database and reads it back. Needs the MariaDB server that stubs/setup.sh readies.
 */
public class SignDocument {
    /**
     * These lines are both what the frame shows and, joined by newlines, the bytes that are
     * hashed.
     */
    static final String[] ORDER = { "Order 1042", "3 x Paper A4, 500 sheets", "1 x Toner, black", "Total: 61.50" };

    public static void main(String[] args) throws Exception {
        Frame frame = new Frame("Order 1042");
        Panel form = new Panel(new GridLayout(0, 1));
        for (int i = 0; i < ORDER.length; i++)
            form.add(new Label(ORDER[i]));
        frame.add(form);
        frame.pack();
        frame.setVisible(true);

        // Calls grabBytes and then finishGrab, so the signature data carries the MD5 of the joined
        // order text.
        IDocInfo order = new IDocInfo() {
            public void feedGrabber(IGrabber grabber) {
                grabber.grabBytes(String.join("\n", ORDER).getBytes());
                grabber.finishGrab();
            }
            public byte getVersion() {
                return 1;
            }
            public String getDocID() {
                return "ORDER-1042";
            }
        };
        // With every flag true, all fields show and OK is refused while comments are blank; the
        // last two numbers place the dialog.
        DeskSignConfig config = new DeskSignConfig("Sign the order", "OK", "Cancel", "Clear", "Options",
            "Reason for signing", true, true, true, true, true, 100, 100);
        // The form sits in the frame, so the dialog is owned by that frame.
        DeskSign deskSign = new DeskSign(form);
        try {
            // Blocks until the dialog closes; Cancel returns normally with isSigned false.
            deskSign.signNow(order, config);
            System.out.println("signed: " + deskSign.isSigned());
            if (deskSign.isSigned()) {
                System.out.println("document: " + deskSign.getDocID() + ", signed on " + deskSign.getsignDate());
                System.out.println("signer: " + deskSign.getSignerName() + ", " + deskSign.getSignerDesignation() + ", "
                    + deskSign.getSignerOrganisation() + ", " + deskSign.getSignerAddress());
                System.out.println("reason: " + deskSign.getIntentOfSigning() + "; comments: " + deskSign.getSignerRemarks()
                    + "; device: " + deskSign.getInutDeviceInfo());
                System.out.println("signature data: " + deskSign.getBytes().length + " bytes");

                // Rendered at 400 by 200, the pad's own size.
                byte[] png = new SaveImage().getPngImageBytes(deskSign.getBytes(), 400, 200, false);
                FileOutputStream file = new FileOutputStream("signature.png");
                file.write(png);
                file.close();
                System.out.println("wrote signature.png");

                // LectureBlob is configured through static fields, which must be set before
                // Ecriture and Lecture are called.
                LectureBlob.sConn = "jdbc:oracle:mariadb://localhost:3306/desksign";
                LectureBlob.sUser = "desksign";
                LectureBlob.sPwd = "desksign";
                LectureBlob.sTable = "epos_transaction_signature";
                LectureBlob.sColumn = "ets_signature_image";
                LectureBlob.sLookup = "ets_transaction_id";
                // The PNG bytes, their length and the hex form of the signature data go to
                // Ecriture under key 1042, and its result is printed.
                System.out.println("stored: " + LectureBlob.Ecriture(1042, new ByteArrayInputStream(png), png.length, deskSign.getString()));
                Image image = LectureBlob.Lecture(1042);
                // The Image may load asynchronously; the tracker waits for it so width and height
                // are not -1.
                MediaTracker tracker = new MediaTracker(new Canvas());
                tracker.addImage(image, 0);
                tracker.waitForAll();
                System.out.println("read back: " + image.getWidth(null) + " x " + image.getHeight(null));
            }
        } catch (ValidationException e) {
            System.out.println("not signed: " + e.getMessage());
        }
        // Exits explicitly because the AWT frame would otherwise keep the JVM running.
        System.exit(0);
    }
}
