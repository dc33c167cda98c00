/*
 * Checks LectureBlob's writing and reading of a signature row against a live database, and
 * verifies the written row through a direct MariaDB connection that bypasses LectureBlob.
 * LectureBlob is configured through static fields, so each test resets them and deletes the row
 * for ID first. This keeps the tests independent of their order and of rows left by earlier runs.
 */
package oracle.forms.fd.digital_signature;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Needs the MariaDB server that stubs/setup.sh readies.
class LectureBlobTest {
    static final long ID = 4711;

    @BeforeEach
    void settings() throws Exception {
        // A driver accepting the jdbc:oracle: prefix, such as the stub
        // oracle.jdbc.driver.OracleDriver, turns this into the same MariaDB URL that mariadb()
        // uses.
        LectureBlob.sConn = "jdbc:oracle:mariadb://localhost:3306/desksign";
        LectureBlob.sUser = "desksign";
        LectureBlob.sPwd = "desksign";
        LectureBlob.sTable = "epos_transaction_signature";
        LectureBlob.sColumn = "ets_signature_image";
        LectureBlob.sLookup = "ets_transaction_id";
        LectureBlob.blobImage = null;
        try (Connection conn = mariadb();
             PreparedStatement delete = conn.prepareStatement("delete from epos_transaction_signature where ets_transaction_id = ?")) {
            delete.setLong(1, ID);
            delete.executeUpdate();
        }
    }

    static Connection mariadb() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/desksign", "desksign", "desksign");
    }

    @Test
    void writesTheImageAndTextThenReadsTheImageBack() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 45, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = png.toByteArray();

        assertTrue(LectureBlob.Ecriture(ID, new ByteArrayInputStream(bytes), bytes.length, "0A1B2C"));

        try (Connection conn = mariadb();
             PreparedStatement select = conn.prepareStatement(
                 "select ets_signature_image, ets_signature_in_decimal from epos_transaction_signature where ets_transaction_id = ?")) {
            select.setLong(1, ID);
            ResultSet row = select.executeQuery();
            assertTrue(row.next());
            assertArrayEquals(bytes, row.getBytes(1));
            assertEquals("0A1B2C", row.getString(2));
        }
        Image image = LectureBlob.Lecture(ID);
        // ImageIcon waits for the image to finish loading, so the size is known here and not -1,
        // as Image.getWidth can report while loading.
        ImageIcon loaded = new ImageIcon(image);
        assertEquals(120, loaded.getIconWidth());
        assertEquals(45, loaded.getIconHeight());
    }

    @Test
    void readsNullForAnIdWithNoRow() throws Exception {
        assertNull(LectureBlob.Lecture(ID));
        // Lecture must close its static connection even when no row is found.
        assertTrue(LectureBlob.conn.isClosed());
    }

    @Test
    void refusesToWriteWithAWrongPassword() throws Exception {
        LectureBlob.sPwd = "wrong";
        // A failed login is expected to give false rather than an exception.
        assertFalse(LectureBlob.Ecriture(ID, new ByteArrayInputStream(new byte[1]), 1, "0A"));
    }
}
