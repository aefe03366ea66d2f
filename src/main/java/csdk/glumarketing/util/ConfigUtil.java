package csdk.glumarketing.util;

import java.util.Map;

/**
 * Typed reads from a config map. A key may be a dotted path through nested maps
 * ("debug.all" reads "all" in the map under "debug"); a null map, a missing key or a value of
 * another type gives the default.
 */
public class ConfigUtil
{
    private ConfigUtil()
    {
    }

    public static String getString(Map<String, Object> map, String key, String def)
    {
        Object value = get(map, key);
        return (value instanceof String) ? (String) value : def;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key, Map<String, Object> def)
    {
        Object value = get(map, key);
        return (value instanceof Map) ? (Map<String, Object>) value : def;
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean def)
    {
        Object value = get(map, key);
        return (value instanceof Boolean) ? (Boolean) value : def;
    }

    @SuppressWarnings("unchecked")
    private static Object get(Map<String, Object> map, String key)
    {
        if (map == null || key == null) return null;
        if (map.containsKey(key)) return map.get(key);
        int dot = key.indexOf('.');
        while (dot > 0)
        {
            Object child = map.get(key.substring(0, dot));
            if (child instanceof Map)
            {
                Object value = get((Map<String, Object>) child, key.substring(dot + 1));
                if (value != null) return value;
            }
            dot = key.indexOf('.', dot + 1);
        }
        return null;
    }
}
