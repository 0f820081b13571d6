/*
 * Turns an attribute value into display text, with one constant per data type, each overriding
 * format. The constants share the static formatters below; the number formats are called directly,
 * while each date formatter is locked around every call. Each format casts its argument or hands
 * it straight to a formatter, so callers must pass a non-null value of the matching kind, as
 * SensorAttribute.getDisplayValue does by skipping null.
 */
package com.linkedin.healthcheck.pub;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.xeril.util.clock.Timespan;

public enum AttributeDataType {
    INTEGER {
        @Override
        public String format(Object value) {
            return _integerFormat.format(value);
        }
    }, LONG {
        @Override
        public String format(Object value) {
            return _integerFormat.format(value);
        }
    }, DOUBLE {
        @Override
        public String format(Object value) {
            return _decimalFormat.format(value);
        }
    }, PERCENT {
        @Override
        public String format(Object value) {
            return _percentFormat.format(value);
        }
    }, STORAGE {
        @Override
        public String format(Object value) {
            // Scales to the largest binary unit the value reaches: 1536 gives 1.5 in KB, so
            // "1.5KB"; 5368709120 gives "5GB"; 512 stays in bytes as "512B".
            double storage = ((Number) value).doubleValue();
            if (storage >= GIGABYTE) {
                return _storageFormat.format(storage / GIGABYTE) + "GB";
            }
            if (storage >= MEGABYTE) {
                return _storageFormat.format(storage / MEGABYTE) + "MB";
            }
            else if (storage >= KILOBYTE) {
                return _storageFormat.format(storage / KILOBYTE) + "KB";
            }
            else {
                // Below one kilobyte the original argument is formatted, not the double copy.
                return _storageFormat.format(value) + "B";
            }
        }
    }, DURATION {
        @Override
        public String format(Object value) {
            long milliseconds = ((Number) value).longValue();
            // Negative values skip Timespan and print as the raw number, so -1 gives "-1".
            return milliseconds >= 0 ? new Timespan(milliseconds).toString() : String.valueOf(milliseconds);
        }
    }, TIME {
        @Override
        public String format(Object value) {
            synchronized (_timeFormat) {
                return _timeFormat.format(value);
            }
        }
    }, DATE {
        @Override
        public String format(Object value) {
            synchronized (_dateFormat) {
                return _dateFormat.format(value);
            }
        }
    }, DATETIME {
        @Override
        public String format(Object value) {
            synchronized (_dateTimeFormat) {
                return _dateTimeFormat.format(value);
            }
        }
    }, STRING {
        @Override
        public String format(Object value) {
            return value.toString();
        }
    }, BOOLEAN {
        @Override
        public String format(Object value) {
            // The cast unboxes, so the argument must be a Boolean.
            return ((Boolean) value) ? "true" : "false";
        }
    };
    public abstract String format(Object value);
    /**
     * Shared by INTEGER and LONG; drops fraction digits and groups digits by the default locale.
     */
    private static final NumberFormat _integerFormat = NumberFormat.getIntegerInstance();
    /**
     * Keeps up to two fraction digits with grouping: 1234.567 gives "1,234.57".
     */
    private static final DecimalFormat _decimalFormat = new DecimalFormat("#,###.##");
    /**
     * The percent pattern multiplies by 100 and keeps one fraction digit: 0.1234 gives "12.3%".
     */
    private static final NumberFormat _percentFormat = new DecimalFormat("#,###.#%");
    /**
     * Used only by STORAGE, keeping up to three fraction digits of the scaled size.
     */
    private static final DecimalFormat _storageFormat = new DecimalFormat("#,###.###");
    /**
     * Time and date formats take the JVM default locale when the class loads. A DateFormat keeps
     * state while it formats, so each one is used under its own lock.
     */
    private static final DateFormat _timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    private static final DateFormat _dateFormat = DateFormat.getDateInstance();
    private static final DateFormat _dateTimeFormat = DateFormat.getDateTimeInstance();

    // byte storage representation
    private static final long BYTE = 1;
    /**
     * Units are powers of 1024, so MEGABYTE is 1048576 bytes and GIGABYTE is 1073741824 bytes.
     */
    private static final long KILOBYTE = 1024 * BYTE;
    private static final long MEGABYTE = 1024 * KILOBYTE;
    private static final long GIGABYTE = 1024 * MEGABYTE;
}
