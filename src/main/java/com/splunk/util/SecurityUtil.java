/*
 * Logs the process into Kerberos from a keytab, once, when the Hadoop configuration selects
 * kerberos authentication. The static loggedIn flag makes later calls return at once; it is set
 * after a successful login and also when authentication is not kerberos, so the first
 * configuration passed in decides for the whole process. Configured config-file and keytab paths
 * must exist before login is tried, and every failure is reported as IllegalArgumentException.
 */
package com.splunk.util;

import com.splunk.mr.SplunkMR;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityUtil {
	private static Logger gLogger = LogManager.getLogger(SecurityUtil.class);

	private static boolean loggedIn = false;

	public static void ensureLogin(Configuration conf) throws IllegalArgumentException {
		if (loggedIn)
			return;

		if ("kerberos".equals(conf.get("hadoop.security.authentication"))) {

			if (conf.get(SplunkMR.CONF_KERBEROS_CONFFILE)!= null) {
				// Each path is checked only when it is set, so an unset config file passes.
				if (!new File(conf.get(SplunkMR.CONF_KERBEROS_CONFFILE)).exists()) {
					throw new IllegalArgumentException("File is not found: " + conf.get(SplunkMR.CONF_KERBEROS_CONFFILE));
				}
			}

			if (conf.get(SplunkMR.CONF_KERBEROS_KEYTAB)!= null) {
				if (!new File(conf.get(SplunkMR.CONF_KERBEROS_KEYTAB)).exists()) {
					throw new IllegalArgumentException("File is not found: " + conf.get(SplunkMR.CONF_KERBEROS_KEYTAB));
				}
			}

			try {
				// The configuration is installed first so that the login uses its security
				// settings.
				UserGroupInformation.setConfiguration(conf);
				// String.valueOf turns an unset principal or keytab into the text "null", so the
				// failure shows up at login instead of as a NullPointerException.
				UserGroupInformation.loginUserFromKeytab(
						String.valueOf(conf.get(SplunkMR.CONF_KERBEROS_PRINCIPAL)),
						String.valueOf(conf.get(SplunkMR.CONF_KERBEROS_KEYTAB)));
			} catch (Exception e) {
				gLogger.error("Failed to login using keytab.", e);
				// loggedIn stays false after a failure, so a later call tries the login again.
				throw new IllegalArgumentException("Failed to login using keytab, please ensure "
						+ SplunkMR.CONF_KERBEROS_PRINCIPAL
						+ " and "
						+ SplunkMR.CONF_KERBEROS_KEYTAB
						+ " are set correctly. "
						+ "And either set both "
						+ SplunkMR.CONF_JAVA_SYSTEM_PROPERTIES_PREFIX 
						+ SplunkMR.CONF_KERBEROS_KDC
						+ " and "
						+ SplunkMR.CONF_JAVA_SYSTEM_PROPERTIES_PREFIX 
						+ SplunkMR.CONF_KERBEROS_REALM
						+ " or "
						+ SplunkMR.CONF_JAVA_SYSTEM_PROPERTIES_PREFIX 
						+ SplunkMR.CONF_KERBEROS_CONFFILE
						+ " alone, but not all three together: "
						+ e.getMessage());
			}
		}

		loggedIn = true;
	}
}
