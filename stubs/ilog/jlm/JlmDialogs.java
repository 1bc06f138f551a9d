/*
 * Stand-in for the licence manager library's dialogs interface, which no registry serves:
 * the members that the Eclipse plug-in implements and calls, and a plain-text keys file
 * reader for the keys table. It checks and grants no licence.
 */
package ilog.jlm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public abstract class JlmDialogs {

    public abstract boolean isEventThread();

    public abstract void invokeLater(Runnable r);

    public abstract void showExpiresWarning(int daysLeft, String[] warningMessages,
                                            ExpiresWarningSettings settings, int daysSinceEpoch,
                                            String dialogTitle);

    public abstract void showFailureDialog(String[] messages, boolean allowDetails, String title);

    public abstract void showErrorDialog(String message, String title);

    /**
     * The English text is its own key, so it comes back as it is.
     */
    public static String getString(String key) {
        return key;
    }

    /**
     * The "do not alert me again" choices of the expiry warning, kept in a properties file.
     */
    public static class ExpiresWarningSettings {
        private final File preferencesFile;
        private final Properties properties = new Properties();

        /**
         * @param preferencesFile where the choices are kept, or null when there is nowhere
         */
        public ExpiresWarningSettings(File preferencesFile) {
            this.preferencesFile = preferencesFile;
            if (preferencesFile != null && preferencesFile.isFile()) {
                try (InputStream in = new FileInputStream(preferencesFile)) {
                    properties.load(in);
                } catch (IOException e) {
                    // unreadable: starts from no choice
                }
            }
        }

        public File getPreferencesFile() {
            return preferencesFile;
        }

        public boolean getHideExpireWarning1() {
            return Boolean.parseBoolean(properties.getProperty("HideExpireWarning1"));
        }

        public void setHideExpireWarning1(boolean hide) {
            properties.setProperty("HideExpireWarning1", String.valueOf(hide));
        }

        public boolean getHideExpireWarning7() {
            return Boolean.parseBoolean(properties.getProperty("HideExpireWarning7"));
        }

        public void setHideExpireWarning7(boolean hide) {
            properties.setProperty("HideExpireWarning7", String.valueOf(hide));
        }

        /**
         * Stores both choices and the day the dialog was answered.
         */
        public void dialogDone(int daysSinceEpoch) {
            properties.setProperty("DialogDoneDay", String.valueOf(daysSinceEpoch));
            try (OutputStream out = new FileOutputStream(preferencesFile)) {
                properties.store(out, null);
            } catch (IOException e) {
                throw new RuntimeException("Failed to store " + preferencesFile, e);
            }
        }
    }

    /**
     * Gives the rows of the keys table, each an Object[16]: 1 site name, 2 licence type,
     * 3 product, 4 version, 6 expiry Date, 7 not expired, 9 banner, 10 maintenance expiry
     * Date, 11 maintenance not expired, 12 host ID, 13 this host, 14 licence ID,
     * 15 application; the other slots stay null.
     */
    public interface KeysProducer {
        List<Object[]> getKeys();
    }

    /**
     * The well-formed keys of the file that {@link Jlm#getPropertiesFile()} names, none
     * without a file. The stand-in's format (not the real library's) is a properties file
     * with one entry a key:
     * <pre>
     * licenceID = product;version;licence type;expires;maintenance expires;site name;application;host ID;banner
     * </pre>
     * Dates are yyyy-MM-dd, banner is true or false. Other entries are malformed and skipped.
     * A date is valid up to its day included; the host ID must be this machine's host name.
     */
    public static class WellFormedKeys implements KeysProducer {
        public List<Object[]> getKeys() {
            final List<Object[]> rows = new ArrayList<Object[]>();
            final URL url = Jlm.getPropertiesFile();
            if (url == null) {
                return rows;
            }
            final Properties keys = new Properties();
            try (InputStream in = url.openStream()) {
                keys.load(in);
            } catch (IOException e) {
                return rows;
            }
            String hostName;
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                hostName = null;
            }
            final LocalDate today = LocalDate.now();
            for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(keys).entrySet()) {
                final String[] fields = ((String)entry.getValue()).split(";", -1);
                if (fields.length != 9 || !fields[8].matches("true|false")) {
                    continue;
                }
                final LocalDate expires;
                final LocalDate maintenanceExpires;
                try {
                    expires = LocalDate.parse(fields[3].trim());
                    maintenanceExpires = LocalDate.parse(fields[4].trim());
                } catch (DateTimeParseException e) {
                    continue;
                }
                final Object[] row = new Object[16];
                row[1] = fields[5];
                row[2] = fields[2];
                row[3] = fields[0];
                row[4] = fields[1];
                row[6] = toDate(expires);
                row[7] = Boolean.valueOf(!expires.isBefore(today));
                row[9] = Boolean.valueOf(fields[8]);
                row[10] = toDate(maintenanceExpires);
                row[11] = Boolean.valueOf(!maintenanceExpires.isBefore(today));
                row[12] = fields[7];
                row[13] = Boolean.valueOf(fields[7].equalsIgnoreCase(hostName));
                row[14] = entry.getKey();
                row[15] = fields[6];
                rows.add(row);
            }
            return rows;
        }

        private static Date toDate(LocalDate date) {
            return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
    }
}
