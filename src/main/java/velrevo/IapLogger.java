/*
 * Sends log entries to a CynoVio logger, stamping each with app, device, OS and SDK details
 * captured once when the single shared instance is built. getInstance creates that instance from
 * the first Context it receives. The constructor gets the logger through createLogger and reads
 * the app and device values. log then combines them with the caller's type, level, message and
 * optional extra fields.
 */
package velrevo;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.application.ApplicationInfo;
import com.cynovio.android.device.DeviceInfo;
import com.cynovio.android.logger.LogEntry;
import com.cynovio.android.logger.LogLevel;
import com.cynovio.android.logger.Logger;
import com.cynovio.android.logger.LoggerConfiguration;
import com.cynovio.android.logger.LoggerManager;
import com.cynovio.android.telephony.TelephonyInfo;
import com.cynovio.android.util.LocaleUtil;

import java.util.Map;

public class IapLogger {

    private static final String SECONDARY_APP_KEY = "YOUR_SECONDARY_APP_KEY";
    private static final String LOGGER_APP_KEY = "YOUR_LOGGER_APP_KEY";
    private static final String OS_NAME = "Android";
    /**
     * Read once at class load, so every entry carries the same OS version for the life of the
     * process.
     */
    private static final String osVersion = Build.VERSION.RELEASE;
    private static final String iapSdkVersion = "2.2.0";

    private final String appId;
    private final String appName;
    private final String appVersion;
    private final String deviceId;
    private final String countryCode;
    private final String deviceModel;

    private static IapLogger instance = null;
    private static final Object INSTANCE_LOCK = new Object();

    private Logger logger;

    /**
     * The country code prefers the SIM's ISO code and falls back to the locale country when that
     * is empty or null.
     */
    private IapLogger(Context context) {
        this.logger = createLogger(context);
        this.appId = ApplicationInfo.getPackageName(context);
        this.appName = ApplicationInfo.getLabel(context);
        this.appVersion = ApplicationInfo.getVersionName(context);
        this.deviceId = CynoVioSdk.getDeviceId(context);
        String countryCode = TelephonyInfo.getSimCountryIso(context);
        this.countryCode = TextUtils.isEmpty(countryCode) ? LocaleUtil.getCountry() : countryCode;
        this.deviceModel = DeviceInfo.getDeviceModel();
    }

    /**
     * The first call fixes the instance, and Contexts passed on later calls are ignored. Creation
     * is serialized by INSTANCE_LOCK so two threads cannot build two loggers.
     */
    public static IapLogger getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new IapLogger(context);
            }
        }
        return instance;
    }

    /**
     * Reuses a logger already registered under LOGGER_APP_KEY rather than creating a second one;
     * otherwise builds one for the REAL service zone using the application context. Any exception
     * is printed and yields null, which turns log into a no-op.
     */
    private static Logger createLogger(Context context) {
        Logger logger = null;
        ServiceZone serviceZone = ServiceZone.REAL;
        try {
            if (LoggerManager.getInstance().hasLogger(LOGGER_APP_KEY)) {
                logger = LoggerManager.getInstance().getLogger(LOGGER_APP_KEY);
            } else {
                LoggerConfiguration configuration = new LoggerConfiguration.Builder()
                        .setAppKey(LOGGER_APP_KEY)
                        .setServiceZone(serviceZone)
                        .build();
                logger = LoggerManager.getInstance().newLogger(context.getApplicationContext(), configuration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logger;
    }

    public void log(String logType, LogLevel logLevel, String logMessage, Map<String, Object> userFields) {
        if (logger != null) {
            LogEntry.Builder builder = LogEntry.newBuilder()
                    .setLogType(logType)
                    .setLogLevel(logLevel)
                    .setLogMessage(logMessage)
                    .setUserField("iapSdkVersion", iapSdkVersion)
                    .setUserField("appID", appId)
                    .setUserField("appName", appName)
                    .setUserField("appVersion", appVersion)
                    .setUserField("os", OS_NAME)
                    .setUserField("osVersion", osVersion)
                    .setUserField("deviceID", deviceId)
                    .setUserField("countryCode", countryCode)
                    .setUserField("deviceModel", deviceModel);

            // Caller fields are added after the fixed fields; a null map just sends the fixed set.
            if (userFields !=null) {
                builder.setUserFields(userFields);
            }

            logger.log(builder.build());
        }
    }

}
