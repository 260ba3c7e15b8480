/*
 * Classifies attribute values by type. Each constant's isApplicable decides whether a string value
 * fits that type, and of maps a type name, ignoring case, to a constant or null. The private parse
 * helpers treat any exception, including one caused by null input, as a non-match.
 */
package com.brisavio.utils;

public enum SimpleAttributeType {

    NUMBER {
        // Anything Long.parseLong or Double.parseDouble accepts counts, so "42", "-3.5", "1e3" and
        // "NaN" are all numbers.
        public boolean isApplicable(String value) {
            return isInteger(value) || isFloat(value);
        }
    },
    BOOLEAN {
        public boolean isApplicable(String value) {
            // Only "true" or "false" match, in any letter case; null never does.
            return Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value);
        }
    },
    INTEGER {
        public boolean isApplicable(String value) {
            return isInteger(value);
        }
    },
    FLOAT {
        public boolean isApplicable(String value) {
            return isFloat(value);
        }
    },
    TIME {
        // TIME and DATE use the same check, so a value that fits one also fits the other.
        public boolean isApplicable(String value) {
            return isDate(value);
        }
    },
    DATE {
        public boolean isApplicable(String value) {
            return isDate(value);
        }
    },
    STRING {
        public boolean isApplicable(String value) {
            return true;
        }
    };

    public abstract boolean isApplicable(String value);

    public boolean isNumberType() {
        return NUMBER == this;
    }

    public boolean isIntegerType() {
        return INTEGER == this;
    }

    public boolean isBooleanType() {
        return BOOLEAN == this;
    }

    public boolean isFloatingPointType() {
        return FLOAT == this;
    }

    public boolean isDateType() {
        return DATE == this;
    }

    public boolean isTimeType() {
        return TIME == this;
    }

    /**
     * Several names share one constant: "LONG" and "dollar" both give INTEGER, and "timestamp"
     * gives TIME. Unknown names and null give null, so callers must check the result.
     */
    public static SimpleAttributeType of(String type) {
        if (type == null) {
            return null;
        }
        switch (type.toLowerCase()) {
        case "number" : return NUMBER;
        case "boolean" : return BOOLEAN;
        case "dollar" :
        case "long" :
        case "int" :
        case "integer" : return INTEGER;
        case "float" :
        case "double" : return FLOAT;
        case "date" : return DATE;
        case "time" :
        case "timestamp" : return TIME;
        case "string" : return STRING;
        default : return null;
        }
    }

    /**
     * parseLong rejects decimals, surrounding spaces and values outside the long range, so "7.0"
     * is not an integer.
     */
    private static boolean isInteger(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * parseDouble trims surrounding whitespace and accepts type suffixes, so " 2f " passes this
     * check.
     */
    private static boolean isFloat(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isDate(String value) {
        try {
            DateTimeUtils.parseDate(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

}
