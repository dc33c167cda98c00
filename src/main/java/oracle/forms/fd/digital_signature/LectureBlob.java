/*
 * Reads an image stored in a database BLOB and writes a new row that holds binary data plus a CLOB
 * text value, using Oracle JDBC. The public static fields hold the connection URL, credentials and
 * the table, column and key names that go into the SQL text, so they must be set before either
 * method is called. Lecture leaves the BLOB it read in blobImage, and Ecriture inserts that BLOB
 * instead of its stream when it is set. Messages reach standard output only when bLog is true.
 */
package oracle.forms.fd.digital_signature;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

public class LectureBlob {
    /**
     * Lecture overwrites this on each call and closes it before returning; Ecriture uses its own
     * local connection.
     */
    public static Connection conn = null;
    /**
     * Stays set after Lecture's connection closes and is never cleared here, so every later
     * Ecriture call binds it.
     */
    public static Blob blobImage = null;
    public static boolean bLog = false;
    public static String sConn = "";
    public static String sUser = "";
    public static String sPwd = "";
    public static String sTable = "";
    public static String sColumn = "";
    public static String sLookup = "";

    /**
     * Returns null when no row matches or the stored length is zero; the connection is closed in
     * the finally block on every path after connecting.
     */
    public static Image Lecture(long iDentifiant) throws Exception {
        DriverManager.registerDriver(new oracle.jdbc.OracleDriver());

        String           req     = "";
        byte[]           buffer  = null;
        int              iLength = 0;
        Image            img = null;
        log("Read() : Connect to database");
        try {
            log("Cred 1 -- " + sConn + " -- " + sUser);
            conn = DriverManager.getConnection(sConn, sUser, sPwd);
        }
        catch(Exception e) {
            log("Error connection database : " + e.toString());
            throw e;
        }

        try {
        conn.setAutoCommit(false);
        Statement stmt = conn.createStatement();

        // The query also fetches LENGTH of the column so the byte buffer can be sized before
        // reading.
        req = "select " + sColumn + ", LENGTH(" + sColumn + ") ";
        req = req + "from " + sTable + " where " + sLookup + "=" + iDentifiant;
        log("Read() : execute query=" + req);

        ResultSet rset = stmt.executeQuery(req);

        // When several rows match the key, the BLOB and length from the last row win.
        while (rset.next()) {
            blobImage = ((OracleResultSet)rset).getBLOB(1);
            iLength = rset.getInt(2);
        }

        rset.close();
        stmt.close();

        log("Read() : transform the BLOB length=" + iLength);
        if(iLength > 0) {
            InputStream instream = blobImage.getBinaryStream();

            buffer = new byte[iLength];

            int length = 0;
            int offset = 0;
            // fill the buffer chunk by chunk until the whole BLOB has been read
            while ((length = instream.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += length;
                log("Read() : Read " + length + " bytes: ");
            }
            instream.close();
            log("Read() : createImage()");
            // The Toolkit decodes the bytes as an image in a format it recognises, such as GIF,
            // JPEG or PNG.
            img = Toolkit.getDefaultToolkit().createImage(buffer);
        }
        } finally {
            conn.close();
        }
        return (img);
    } // end Lecture

    /**
     * Returns false if connecting or the insert fails. Other exceptions propagate after the
     * connection is closed, and true means both steps were committed.
     */
    public static boolean Ecriture(long iDentifiant,ByteArrayInputStream inStream,int iSize,String clobData) throws Exception {
        Connection       conn    = null;
        String           req     = "";
        log("Write() : Connect to database");

        try {
            log("Cred 2 -- " + sConn + " -- " + sUser);


            Class.forName("oracle.jdbc.driver.OracleDriver");
            log("Driver Reg");
            conn = DriverManager.getConnection(sConn, sUser, sPwd);
        }
        catch(Exception e) {
            log("Write() : error connecting to the database " + e.toString());
            return false;
        }
        PreparedStatement pstmt = null;
        try {
        conn.setAutoCommit(false);

        // The third column is inserted as an empty CLOB so that it can be locked and filled in the
        // next step.
        req = "INSERT INTO " + sTable + " ( " + sColumn + "," + sLookup + ", ets_signature_in_decimal )" +
            "VALUES (?, " + iDentifiant + ", empty_clob())";
        
        log("Write() : execute query=" + req);
        
        pstmt = conn.prepareStatement(req);
        log("after pstmt");
        // reuse the BLOB loaded by Lecture when there is one, otherwise take the given stream
        if(blobImage==null)
            pstmt.setBinaryStream(1, inStream, inStream.available());
        else
            pstmt.setBlob(1, blobImage);
        
        try{
            pstmt.execute();
        }catch(Exception e){
            log("Write() : error in executing SQL " + e.toString());
            pstmt.close();
            conn.close();
            return false;
        }
        log("Finished executing sql");
        
        // FOR UPDATE locks the newly inserted row. This query names its table and columns directly
        // instead of using the static fields.
        String selectSql = "select  ETS_SIGNATURE_IN_DECIMAL from epos_transaction_signature where ets_transaction_id= " + iDentifiant +" for update";
        Statement stmt = conn.createStatement();
        ResultSet rss = stmt.executeQuery(selectSql);
        // If no row is found, the CLOB update is skipped, but the insert is still committed below.
        if(rss.next()) {
            CLOB clob = (CLOB)rss.getClob("ETS_SIGNATURE_IN_DECIMAL");
            clob.setString(1, clobData);
            String updateSql = "update epos_transaction_signature set ETS_SIGNATURE_IN_DECIMAL=? where ets_transaction_id = " + iDentifiant;
            pstmt.close();
            pstmt  = conn.prepareStatement( updateSql);
            pstmt.setClob(1,clob);
           
             pstmt.executeUpdate();
          }
        rss.close();
        stmt.close();
        pstmt.close();
        // Auto-commit was turned off at the start, so the insert and the CLOB update become
        // visible together here.
        conn.commit();
        } finally {
            conn.close();
        }

        return true;
    } // end Ecriture
    
    public static void log(String sMessage) {
        if(LectureBlob.bLog) {
            System.out.println(sMessage);
        }
    } // end log
    
    
    public static void workWitFtp(){
    }


} // end class LectureBlob
