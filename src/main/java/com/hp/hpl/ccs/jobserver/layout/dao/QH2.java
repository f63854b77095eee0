/*
 * Holds one ProxoolPoolHelper for the whole class loader and forwards every call to it. The helper
 * is built once from config.properties, proxool2.xml and the pool name under proxool.name.2. DAOs
 * call the static executeQuery, executeUpdate and executeAdd, which pass the SQL and the callback
 * to the helper's internal methods. Because the helper is shared, setProxoolName changes the pool
 * used by every later caller.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.IConfigHelper;
import com.hp.hpl.helper.misc.LocalConfigHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QH2 {
	private static final Log log = LogFactory.getLog(QH2.class);
	private static IConfigHelper ch = null;
	private static ProxoolPoolHelper dbHelper = null;

	static {
		// This runs once, on first use. If it throws, the class fails to initialise, and every
		// later use of QH2 throws NoClassDefFoundError.
		ch = new LocalConfigHelper("config.properties");
		dbHelper = new ProxoolPoolHelper("proxool2.xml", QH2.ch.getProperty("proxool.name.2"),QH2.ch.getProperties());
	}

	/**
	 * An instance method, but it returns the same static helper that all the static methods use.
	 */
	public ProxoolPoolHelper getProxoolPoolHelper() {
		return dbHelper;
	}

	/**
	 * Get Connection from default Proxool pool name.
	 * 
	 * @return Connection
	 */
	public static Connection getConnection() throws DBException {
		return dbHelper.getConnection();
	}

	/**
	 * Get Connection from indicated Proxool pool name.
	 * 
	 * @param proxoolName
	 * @return Connection
	 */
	public static Connection getConnection(String proxoolName) throws DBException {
		return dbHelper.getConnection(proxoolName);
	}

	/**
	 * Set the pool proxool name.
	 * 
	 * @param proxoolName
	 */
	public static void setProxoolName(String proxoolName) {
		dbHelper.setProxoolName(proxoolName);
	}

	public static void close(ResultSet rs, Statement stmt, Connection conn) throws DBException {
		dbHelper.close(rs, stmt, conn);
	}

	public static Object executeQuery(String sql, ProxoolPoolHelper.QueryCallbackFunc callbackFunc) throws DBException {
		return dbHelper.executeQueryInternal(sql, callbackFunc);
	}

	public static int executeUpdate(String sql, ProxoolPoolHelper.UpdateCallbackFunc callbackFunc) throws DBException {
		return dbHelper.executeUpdateInternal(sql, callbackFunc);
	}

	public static int executeAdd(String sql, Collection values, ProxoolPoolHelper.AddCallbackFunc callbackFunc) throws DBException {
		return dbHelper.executeAddInternal(sql, values, callbackFunc);
	}
}
