// Stand-in for Oracle's result set type: the result sets of the stand-in driver
// (oracle.jdbc.driver.OracleDriver) implement it.
package oracle.jdbc;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleResultSet extends ResultSet {
    /**
     * Here this returns java.sql.Blob; Oracle's getBLOB returns oracle.sql.BLOB.
     */
    Blob getBLOB(int columnIndex) throws SQLException;
}
