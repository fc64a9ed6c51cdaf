/*
 * Builds immutable log entries and renders each as one JSON object. A Builder gathers the type,
 * the level (DEBUG unless set), the message and user fields, and build() copies them. toString()
 * writes them out with org.json, and Logger prints that text behind its prefix.
 */
package com.cynovio.android.logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log entry: type, level, message and user fields.
 */
public class LogEntry {

    private final String logType;
    private final LogLevel logLevel;
    private final String logMessage;
    private final Map<String, Object> userFields;

    private LogEntry(Builder builder) {
        this.logType = builder.logType;
        this.logLevel = builder.logLevel;
        this.logMessage = builder.logMessage;
        // A fresh LinkedHashMap keeps the fields in insertion order and detaches the entry from
        // the builder, so fields set on the builder after build() do not change this entry.
        this.userFields = new LinkedHashMap<String, Object>(builder.userFields);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * The entry as one JSON object; the user fields sit beside logType, logLevel and logMessage.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null key or value, so an unset type or message is left out rather
            // than written as null.
            json.putOpt("logType", logType);
            json.putOpt("logLevel", logLevel == null ? null : logLevel.name());
            json.putOpt("logMessage", logMessage);
            // User fields go in after the fixed ones, so a user field named logType, logLevel or
            // logMessage replaces that value.
            for (Map.Entry<String, Object> field : userFields.entrySet()) {
                json.putOpt(field.getKey(), field.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static class Builder {
        private String logType;
        /**
         * Logger.log reads this level's priority, so an entry passed to it needs a non-null level.
         */
        private LogLevel logLevel = LogLevel.DEBUG;
        private String logMessage;
        private final Map<String, Object> userFields = new LinkedHashMap<String, Object>();

        public Builder setLogType(String logType) {
            this.logType = logType;
            return this;
        }

        public Builder setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLogMessage(String logMessage) {
            this.logMessage = logMessage;
            return this;
        }

        public Builder setUserField(String key, Object value) {
            userFields.put(key, value);
            return this;
        }

        /**
         * Adds every field of the map; a key already set is replaced.
         */
        public Builder setUserFields(Map<String, Object> fields) {
            userFields.putAll(fields);
            return this;
        }

        public LogEntry build() {
            return new LogEntry(this);
        }
    }
}
