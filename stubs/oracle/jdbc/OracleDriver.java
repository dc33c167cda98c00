// Stand-in for Oracle's JDBC driver class of this name: loading it registers the driver in
// oracle.jdbc.driver.OracleDriver, which hands the SQL on to MariaDB.
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
