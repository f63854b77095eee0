/*
 * Configures the Proxool pools once in the constructor, then serves each call with a pooled
 * connection fetched through DriverManager by alias. Every execute method follows one pattern:
 * take a connection, prepare the SQL, let a callback bind the parameters (and read the results),
 * run it, and close everything in finally, wrapping SQLException in DBException. proxoolName is
 * shared instance state, so setProxoolName redirects every later call made on this helper.
 */
package com.hp.hpl.helper.db;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

/**
 * Runs SQL through a Proxool connection pool. The pools are defined in a Proxool XML file on the
 * class path; connections are taken from the pool named by the current alias.
 */
public class ProxoolPoolHelper {
	private static final Log log = LogFactory.getLog(ProxoolPoolHelper.class);

	private String proxoolName;

	public interface QueryCallbackFunc {
		void setParameters(PreparedStatement stmt) throws SQLException;

		/**
		 * Runs while the result set is still open, so everything needed must be copied out here:
		 * executeQueryInternal closes it right after and returns this value.
		 */
		Object processResultSet(ResultSet rs) throws SQLException;
	}

	public interface UpdateCallbackFunc {
		void setParameters(PreparedStatement stmt) throws SQLException;
	}

	public interface AddCallbackFunc {
		/**
		 * Called once per value on the same statement, so each call must bind every parameter; a
		 * parameter left unset keeps the binding from the previous value.
		 */
		void setParameters(PreparedStatement stmt, Object value) throws SQLException;
	}

	/**
	 * @param proxoolXml class path resource holding the Proxool pool definitions
	 * @param proxoolName default pool alias
	 * @param props the settings the pool belongs to (not needed by the XML configuration)
	 */
	public ProxoolPoolHelper(String proxoolXml, String proxoolName, Properties props) {
		this.proxoolName = proxoolName;
		try {
			// The false argument turns off XML validation; a ProxoolException is only logged, so a
			// bad file shows up later as a DBException from getConnection.
			JAXPConfigurator.configure(new InputStreamReader(ProxoolPoolHelper.class.getResourceAsStream("/" + proxoolXml)), false);
		} catch (ProxoolException e) {
			log.error(":::[ProxoolPoolHelper]fail to configure the pool from " + proxoolXml, e);
		}
	}

	public Connection getConnection() throws DBException {
		return getConnection(proxoolName);
	}

	public Connection getConnection(String proxoolName) throws DBException {
		try {
			// The proxool. prefix makes DriverManager hand the URL to the Proxool driver, which
			// returns a connection from the pool with that alias.
			return DriverManager.getConnection("proxool." + proxoolName);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		}
	}

	public void setProxoolName(String proxoolName) {
		this.proxoolName = proxoolName;
	}

	/**
	 * Closes in reverse order of opening and skips nulls, so callers pass null for any part they
	 * never created; closing conn returns it to the pool.
	 */
	public void close(ResultSet rs, Statement stmt, Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.error(":::[close]" + e.getMessage(), e);
		}
	}

	public Object executeQueryInternal(String sql, QueryCallbackFunc callbackFunc) throws DBException {
		// Taken outside the try: if this fails there is nothing to close, and the DBException goes
		// straight to the caller.
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			callbackFunc.setParameters(stmt);
			rs = stmt.executeQuery();
			return callbackFunc.processResultSet(rs);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			close(rs, stmt, conn);
		}
	}

	public int executeUpdateInternal(String sql, UpdateCallbackFunc callbackFunc) throws DBException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			callbackFunc.setParameters(stmt);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			close(null, stmt, conn);
		}
	}

	/**
	 * Inserts one row per value in a single batch and returns the number of rows added.
	 */
	public int executeAddInternal(String sql, Collection values, AddCallbackFunc callbackFunc) throws DBException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			for (Object value : values) {
				callbackFunc.setParameters(stmt, value);
				stmt.addBatch();
			}
			int count = 0;
			// Sums the per-statement counts; three values that each insert one row give [1, 1, 1]
			// and so 3.
			for (int n : stmt.executeBatch()) {
				count += n;
			}
			return count;
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			close(null, stmt, conn);
		}
	}
}
