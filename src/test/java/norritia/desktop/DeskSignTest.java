/*
 * Runs DeskSign end to end against a real AWT dialog: each test starts signNow on a worker thread,
 * waits for the modal dialog to show, drives it with synthetic mouse and button events, then
 * checks the properties and the byte record, partly by rendering it through SaveImage. The helpers
 * find components by walking the dialog's tree, so they depend on the layout DeskSign builds: a
 * single Canvas as the pad, TextFields in the order name, designation, organisation, address,
 * reason, comments, and buttons found by caption.
 */
package norritia.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import norritia.IDocInfo;
import norritia.IGrabber;

import org.junit.jupiter.api.Test;

// Drives the real sign dialog: run under xvfb-run.
class DeskSignTest {
    /**
     * Feeds the content as the document's only chunk, so the digest is the MD5 of
     * content.getBytes(), and the docID is "DOC-" plus the content.
     */
    static IDocInfo doc(String content) {
        return new IDocInfo() {
            public void feedGrabber(IGrabber grabber) {
                grabber.grabBytes(content.getBytes());
                grabber.finishGrab();
            }
            public byte getVersion() {
                return 3;
            }
            public String getDocID() {
                return "DOC-" + content;
            }
        };
    }

    /**
     * Shows every field; commentsRequired decides whether OK is refused while comments are blank.
     */
    static DeskSignConfig config(boolean commentsRequired) {
        return new DeskSignConfig("Sign", "OK", "Cancel", "Clear", "Options", "Reason", true, true, commentsRequired, true, true, 10, 10);
    }

    // signNow on a thread of its own
    static FutureTask<Void> start(DeskSign deskSign, String content, boolean commentsRequired) {
        // signNow blocks in the modal dialog, so it runs on its own thread; the FutureTask keeps
        // any ValidationException and hands it back wrapped in an ExecutionException from get.
        FutureTask<Void> task = new FutureTask<>(() -> {
            deskSign.signNow(doc(content), config(commentsRequired));
            return null;
        });
        new Thread(task).start();
        return task;
    }

    static Dialog openDialog() throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about ten seconds, for the first showing
        // Dialog.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Window window : Window.getWindows())
                if (window instanceof Dialog && window.isShowing())
                    return (Dialog) window;
        return fail("no sign dialog showed");
    }

    /**
     * Depth-first, in component order, so TextFields come back in the order they were added.
     */
    static Vector<Component> components(Container container, Class type) {
        Vector<Component> found = new Vector<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(c);
            if (c instanceof Container)
                found.addAll(components((Container) c, type));
        }
        return found;
    }

    static void mouse(Dialog dialog, int id, int x, int y) {
        // The event goes straight to the pad with dispatchEvent; the adapter there ignores the
        // modifiers, so pressed, dragged and released ids are all that matter.
        Component pad = components(dialog, Canvas.class).get(0);
        pad.dispatchEvent(new MouseEvent(pad, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    // one stroke through the points
    static void stroke(Dialog dialog, int... xy) {
        // Press adds two points, each drag one and release one, so a stroke through n points adds
        // n + 2 samples.
        mouse(dialog, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            mouse(dialog, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
        mouse(dialog, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static void press(Dialog dialog, String caption) {
        // Fires the action event on every button whose label matches the caption.
        for (Component c : components(dialog, Button.class))
            if (((Button) c).getLabel().equals(caption))
                c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, caption));
    }

    // name, designation, organisation, address, reason, comments
    static void fill(Dialog dialog, String... values) {
        Vector<Component> fields = components(dialog, TextField.class);
        // Fills fields from the first on; fewer values leave the rest unchanged.
        for (int i = 0; i < values.length; i++)
            ((TextField) fields.get(i)).setText(values[i]);
    }

    static Void finish(FutureTask<Void> task) throws Exception {
        // A ten-second limit keeps a dialog that never closes from hanging the test.
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Draws a stroke, clears it, draws two more and checks the properties, the hex string against
     * String.format, the trace length and where ink lands in the rendered image.
     */
    @Test
    void signsWithTheMouse() throws Exception {
        Frame frame = new Frame();
        Panel form = new Panel();
        frame.add(form);
        DeskSign deskSign = new DeskSign(form);
        assertNull(deskSign.getBytes());
        assertNull(deskSign.getString());
        FutureTask<Void> task = start(deskSign, "order", false);
        Dialog dialog = openDialog();
        // Walking up from the panel reaches this frame, which then owns the dialog.
        assertEquals(frame, dialog.getOwner());
        assertEquals("Sign", dialog.getTitle());
        stroke(dialog, 300, 180, 390, 190);
        press(dialog, "Clear");
        stroke(dialog, 40, 40, 100, 40, 160, 40, 160, 160);
        stroke(dialog, 240, 100, 360, 100);
        fill(dialog, "Ann", "Clerk", "Shop", "Street 1", "Approval", "Checked");
        press(dialog, "OK");
        finish(task);

        assertTrue(deskSign.isSigned());
        assertEquals("DOC-order", deskSign.getDocID());
        assertEquals("Ann", deskSign.getSignerName());
        assertEquals("Clerk", deskSign.getSignerDesignation());
        assertEquals("Shop", deskSign.getSignerOrganisation());
        assertEquals("Street 1", deskSign.getSignerAddress());
        assertEquals("Approval", deskSign.getIntentOfSigning());
        assertEquals("Checked", deskSign.getSignerRemarks());
        assertEquals("Mouse", deskSign.getInutDeviceInfo());
        assertNotNull(deskSign.getsignDate());
        byte[] bytes = deskSign.getBytes();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), deskSign.getString());
        // the cleared stroke is gone: 10 samples of 7 bytes, a pen-up point before and after each stroke
        assertEquals(10 * 7 - 1, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(82));
        // the samples span 40..360 and 40..160 as in SignatureData, so they land as its basic trace does;
        // ink from the first press on
        BufferedImage image = SaveImageTest.png(new SaveImage(), bytes);
        assertTrue(SaveImageTest.ink(image, 80, 55) && SaveImageTest.ink(image, 150, 55) && SaveImageTest.ink(image, 180, 120)
            && SaveImageTest.ink(image, 331, 119));
        assertFalse(SaveImageTest.ink(image, 115, 150) || SaveImageTest.ink(image, 370, 190));
    }

    @Test
    void padSamplesAddExtendedPoints() throws Exception {
        DeskSign deskSign = new DeskSign(new Panel());
        FutureTask<Void> task = start(deskSign, "order", false);
        Dialog dialog = openDialog();
        int[][] strokes = SignatureData.STROKES;
        for (int i = 0; i < strokes.length; i++)
            deskSign.onHandleData(strokes[i][0], strokes[i][1], strokes[i][2] * (50 + i), i + 1);
        fill(dialog, "Ann");
        press(dialog, "OK");
        finish(task);

        assertEquals("Pad", deskSign.getInutDeviceInfo());
        byte[] bytes = deskSign.getBytes();
        // ISO-8859-1 maps each byte to one character, so the string index equals the byte offset
        // of the marker.
        int at = new String(bytes, "ISO-8859-1").indexOf("EXTPOINTS");
        // Skips the nine marker letters and the zero byte after them, leaving the size field at
        // offset 0.
        ByteBuffer ext = ByteBuffer.wrap(bytes, at + 10, bytes.length - at - 10).slice().order(ByteOrder.LITTLE_ENDIAN);
        // Point i starts at 37 + 16 * i, its pressure at +8 and its sequence number at +12.
        assertEquals(37 + strokes.length * 16, ext.getInt(0));
        for (int i = 0; i < strokes.length; i++) {
            assertEquals(strokes[i][2] * (50 + i), ext.getInt(37 + i * 16 + 8));
            assertEquals(i + 1, ext.getInt(37 + i * 16 + 12));
        }
        SaveImageTest.assertDrawsTheStrokes(SaveImageTest.png(new SaveImage(), bytes));
    }

    static void assertRefused(DeskSign deskSign, FutureTask<Void> task) {
        // The ValidationException reaches the test wrapped by FutureTask, and a refusal must leave
        // no result behind.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> finish(task));
        assertTrue(refused.getCause() instanceof ValidationException);
        assertFalse(deskSign.isSigned());
        assertNull(deskSign.getBytes());
    }

    /**
     * Reuses one DeskSign for three rounds: OK with no ink, OK with required comments blank, then
     * Cancel, which completes without an exception.
     */
    @Test
    void emptyPadEmptyRequiredCommentsAndCancelLeaveItUnsigned() throws Exception {
        DeskSign deskSign = new DeskSign(new Panel());
        FutureTask<Void> empty = start(deskSign, "order", false);
        Dialog dialog = openDialog();
        fill(dialog, "Ann");
        press(dialog, "OK");
        assertRefused(deskSign, empty);

        FutureTask<Void> task = start(deskSign, "order", true);
        dialog = openDialog();
        stroke(dialog, 40, 40, 160, 40);
        // All six fields are set, comments left empty, so only the comments rule can refuse this
        // round.
        fill(dialog, "Ann", "", "", "", "", "");
        press(dialog, "OK");
        assertRefused(deskSign, task);

        FutureTask<Void> cancelled = start(deskSign, "order", false);
        dialog = openDialog();
        stroke(dialog, 40, 40, 160, 40);
        press(dialog, "Cancel");
        finish(cancelled);
        assertFalse(deskSign.isSigned());
        assertFalse(dialog.isShowing());
    }

    /**
     * One two-point stroke and OK, without filling any field.
     */
    static byte[] signed(DeskSign deskSign, String content) throws Exception {
        FutureTask<Void> task = start(deskSign, content, false);
        Dialog dialog = openDialog();
        stroke(dialog, 40, 40, 160, 40);
        press(dialog, "OK");
        finish(task);
        return deskSign.getBytes();
    }

    @Test
    void dataCarriesTheDocumentDigestAndTheClaimer() throws Exception {
        DeskSign deskSign = new DeskSign(new Panel());
        byte[] first = signed(deskSign, "order 1");
        byte[] second = signed(deskSign, "order 2");
        // The digest sits at bytes 28..43, after 1 + 6 + 2 + 1 + 18 header bytes, and changes with
        // the content.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("order 1".getBytes()), Arrays.copyOfRange(first, 28, 44));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("order 2".getBytes()), Arrays.copyOfRange(second, 28, 44));

        // Thirty-two hex digits exactly fill the 16-byte claimer field; the rendered data is
        // expected to give back the same string.
        deskSign.setClaimerID("0123456789abcdef0123456789abcdef");
        SaveImage saveImage = new SaveImage();
        assertNotNull(saveImage.getPngImageBytes(signed(deskSign, "order 1"), 400, 200, false));
        assertEquals("0123456789abcdef0123456789abcdef", saveImage.m_managerUID);
    }

    @Test
    void beanInfoDescribesTheProperties() {
        // DeskSign has 15 getters; only claimerID and signerUID also have setters.
        PropertyDescriptor[] properties = new DeskSignBeanInfo().getPropertyDescriptors();
        assertEquals(15, properties.length);
        for (PropertyDescriptor property : properties) {
            assertEquals(DeskSign.class, property.getReadMethod().getDeclaringClass());
            boolean settable = property.getName().equals("claimerID") || property.getName().equals("signerUID");
            assertEquals(settable, property.getWriteMethod() != null, property.getName());
        }
    }
}
