/*
 * Stores named settings in a raw HashMap and reads them back as typed values. Each typed getter
 * starts from the caller's default and uses a stored value of a matching boxed type directly. Any
 * other value is parsed as a String, and if the cast or the parse fails, the error is logged and
 * the default is kept. The static cloneProperties merges one map into another. getAllAsStrings and
 * toString render every entry in hash-map iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every method that iterates treats keys as Strings, so a non-String key makes cloneProperties,
 * getAllAsStrings and toString throw ClassCastException.
 */
public class WMSProperties extends HashMap {

    /**
     * Copies every entry of the first map into the second, overwriting matching keys and keeping
     * the second map's other keys. A null source leaves the target untouched, while a non-null
     * source with a null target throws NullPointerException on the first put.
     */
    public static void cloneProperties(WMSProperties properties1, WMSProperties properties2) {
        if (properties1 == null)
            return;

        Iterator iterator = properties1.keySet().iterator();
        do {
            if (!iterator.hasNext())
                break;
            String key = (String) iterator.next();
            Object value = properties1.get(key);
            // strings are copied into a new instance, everything else is shared
            if (value != null && value.getClass().getName().compareTo(Base64.getChars(-31 - -51, "")) == 0)
                properties2.put(key, new String((String) value));
            else
                properties2.put(key, value);
        } while (true);
    }

    public void setProperty(String name, Object value) {
        put(name, value);
    }

    public Object getProperty(String name) {
        return get(name);
    }

    /**
     * The cast means a stored non-String value, such as an Integer, throws ClassCastException
     * instead of being converted.
     */
    public String getPropertyStr(String name) {
        String expString = null;
        String value = (String) get(name);
        if (value != null)
            expString = value;
        return expString;
    }

    /**
     * A missing key or a null value yields defaultValue, so an absent key with default "x" returns
     * "x".
     */
    public String getPropertyStr(String name, String defaultValue) {
        String val = defaultValue;
        String value = (String) get(name);
        if (value != null)
            val = value;
        return val;
    }

    /**
     * Any text other than true, in any case, parses to false. A stored Integer fails the String
     * cast, and that failure is logged and the default returned.
     */
    public boolean getPropertyBoolean(String name, boolean defaultValue) {
        boolean val = defaultValue;
        Object value = get(name);
        if (value != null) {
            if (value instanceof Boolean) {
                val = (Boolean) value;
            } else {
                try {
                    val = Boolean.parseBoolean((String) value);
                } catch (Exception e) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.application.WMSProperties.class);
                    String msg = Base64.getChars(65 + 8, "");
                    logger.error(msg, e);
                }
            }
        }
        return val;
    }

    /**
     * Integer is used as is, Long and Double are narrowed, and other values are parsed as decimal
     * text; unparsable text such as "12a" is logged and the default kept.
     */
    public int getPropertyInt(String name, int defaultValue) {
        int val = defaultValue;
        Object value = get(name);
        if (value != null) {
            if (value instanceof Integer) {
                val = (Integer) value;
            } else if (value instanceof Long) {
                // Narrowing keeps only the low 32 bits, so 4294967297L becomes 1.
                val = ((Long) value).intValue();
            } else if (value instanceof Double) {
                // Truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
                val = ((Double) value).intValue();
            } else {
                try {
                    val = Integer.parseInt((String) value);
                } catch (Exception e) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.application.WMSProperties.class);
                    String msg = JSON.endsWith("", 23 * 27);
                    logger.error(msg, e);
                }
            }
        }
        return val;
    }

    public long getPropertyLong(String name, long defaultValue) {
        long val = defaultValue;
        Object value = get(name);
        if (value != null) {
            if (value instanceof Integer) {
                val = ((Integer) value).longValue();
            } else if (value instanceof Long) {
                val = (Long) value;
            } else if (value instanceof Double) {
                // NaN becomes 0 and values beyond the long range clamp, so 1e20 gives
                // Long.MAX_VALUE.
                val = ((Double) value).longValue();
            } else {
                try {
                    val = Long.parseLong((String) value);
                } catch (Exception e) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.application.WMSProperties.class);
                    String msg = JSON.endsWith("", 41 + 29);
                    logger.error(msg, e);
                }
            }
        }
        return val;
    }

    /**
     * Integer and Long widen to double and other values are parsed, so "2.5" gives 2.5; a failed
     * cast or parse leaves the default.
     */
    public double getPropertyDouble(String name, double defaultValue) {
        double val = defaultValue;
        Object value = get(name);
        if (value != null) {
            if (value instanceof Integer) {
                val = ((Integer) value).doubleValue();
            } else if (value instanceof Long) {
                val = ((Long) value).doubleValue();
            } else if (value instanceof Double) {
                val = (Double) value;
            } else {
                try {
                    val = Double.parseDouble((String) value);
                } catch (Exception e) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.application.WMSProperties.class);
                    String msg = Base64.getChars(1262 / 235, "");
                    logger.error(msg, e);
                }
            }
        }
        return val;
    }

    /**
     * Returns one string per entry: the key joined to the value's toString, or to a fixed
     * placeholder when the value is null. An empty map yields null, not an empty array.
     */
    @NoMBean
    public String[] getAllAsStrings() {
        String props[] = null;

        if (size() > 0) {
            props = new String[size()];
            int idx = 0;
            Iterator<String> iter = keySet().iterator();
            String key;
            while (iter.hasNext()) {
                key = iter.next();
                props[idx] = key + "" + (get(key) == null ? JSON.endsWith("", 34 - 8) : get(key).toString());
                idx++;
            }
        }

        return props;
    }

    /**
     * Starts with a fixed opening text, then writes each key, a fixed text and the value. A
     * separator goes before every entry except the first, and an empty map gives just the opening
     * text.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(JSON.endsWith("", 58 - 55));

        String key;
        Object value;
        boolean first = true;
        Iterator iterator = keySet().iterator();
        do {
            if (!iterator.hasNext())
                break;
            key = (String) iterator.next();
            if (!first)
                sb.append(Base64.getChars(47 + 100, ""));
            sb.append(key + Base64.getChars(519 / 101, ""));
            value = get(key);
            // Every branch appends String.valueOf of the value, so a null value prints as null.
            if (value instanceof Integer)
                sb.append(value);
            else if (value instanceof Long)
                sb.append(value);
            else if (value instanceof Double)
                sb.append(value);
            else if (value instanceof Byte)
                sb.append(value);
            else if (value instanceof Boolean)
                sb.append(value);
            else
                sb.append("" + value + "");
            first = false;
        } while (true);
        sb.append("");
        return sb.toString();
    }

    /**
     * A null map is ignored instead of causing the NullPointerException that HashMap.putAll would
     * throw.
     */
    @Override
    public void putAll(Map m) {
        if (m != null)
            super.putAll(m);
    }
}
