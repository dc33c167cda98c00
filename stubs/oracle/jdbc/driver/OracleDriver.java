// Stand-in for Oracle's JDBC driver and its server, which cannot run here: a URL jdbc:oracle:REST
// is handed on to jdbc:REST (MariaDB Connector/J), and what the connection returns is wrapped so
// that result sets are OracleResultSets and CLOBs are oracle.sql.CLOBs.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Connection conn = new org.mariadb.jdbc.Driver().connect("jdbc:" + url.substring(PREFIX.length()), info);
        return (Connection) wrap(conn, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        // A fixed version, unlike Oracle's driver, which reports its own release numbers.
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static Object wrap(Object target, Class type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {type}, new Wrapper(target));
    }

    // Hands each call on to the MariaDB object and wraps what comes back.
    private static class Wrapper implements InvocationHandler {
        private final Object target;

        Wrapper(Object target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getBLOB"))
                return ((ResultSet) target).getBlob((Integer) args[0]);
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof ResultSet)
                return wrap(result, OracleResultSet.class);
            if (result instanceof PreparedStatement)
                return wrap(result, PreparedStatement.class);
            if (result instanceof Statement)
                return wrap(result, Statement.class);
            if (result instanceof Clob)
                return new CLOB((Clob) result);
            return result;
        }
    }
}
