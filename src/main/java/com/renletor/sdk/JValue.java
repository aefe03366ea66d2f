/*
 * A tagged value: the int type picks one of seven kinds, and value holds the matching Java object.
 * parse and table(File) build values from JSON text by walking the JSONTokener result recursively
 * through from, and writeJSON turns them back into text, which save writes to a file. Reads that
 * miss fall back to the one shared UNDEFINED_VALUE, and writes change only lists and tables.
 * Numeric and string access cross over: a table indexed by an int uses the int's text as the key,
 * and a list keyed by a numeric JValue uses that number as an index.
 */
package com.renletor.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dynamic JSON value: undefined, null, boolean, number, string, list or table (string keys, in
 * insertion order). Reads never throw: a missing entry reads as undefined, and reads on undefined
 * stay undefined. Containers hold the very objects put in.
 */
class JValue implements Iterable<JValue>
{
  private static final int UNDEFINED = 0;
  private static final int NULL = 1;
  private static final int BOOLEAN = 2;
  private static final int NUMBER = 3;
  private static final int STRING = 4;
  private static final int LIST = 5;
  private static final int TABLE = 6;

  /**
   * There is only one undefined instance. It is not a container, so writes through it do nothing,
   * and it can be handed out from any read.
   */
  private static final JValue UNDEFINED_VALUE = new JValue(UNDEFINED, null);

  /**
   * Pairs with value as follows: BOOLEAN holds a Boolean, NUMBER a Double, STRING a String, LIST
   * an ArrayList and TABLE a LinkedHashMap, while UNDEFINED and NULL hold null. The casts in the
   * reads rely on this pairing.
   */
  private final int type;
  private Object value;

  private JValue(int type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  static JValue table()
  {
    return new JValue(TABLE, new LinkedHashMap<String, JValue>());
  }

  /**
   * The table saved in file; an empty table when the file is missing or holds no table.
   */
  static JValue table(File file)
  {
    if (file != null)
    {
      byte[] data = AOB.loadBytes(file.getPath());
      if (data != null)
      {
        JValue parsed = parse(new String(data, java.nio.charset.StandardCharsets.UTF_8));
        // A file that holds a list or a scalar, or text that is not JSON, falls through to a fresh
        // empty table.
        if (parsed.isTable())
        {
          return parsed;
        }
      }
    }
    return table();
  }

  static JValue list()
  {
    return new JValue(LIST, new ArrayList<JValue>());
  }

  static JValue nullValue()
  {
    return new JValue(NULL, null);
  }

  /**
   * The value of JSON text; undefined when the text is not JSON.
   */
  static JValue parse(String json)
  {
    if (json == null)
    {
      return UNDEFINED_VALUE;
    }
    try
    {
      JSONTokener tokener = new JSONTokener(json);
      JValue result = from(tokener.nextValue());
      // Text left after the first value makes the whole parse undefined, so "1 2" gives undefined
      // rather than 1.
      return tokener.more() ? UNDEFINED_VALUE : result;
    }
    catch (JSONException e)
    {
      return UNDEFINED_VALUE;
    }
  }

  private static JValue from(Object json) throws JSONException
  {
    if (json == null || json == JSONObject.NULL) return nullValue();
    if (json instanceof Boolean) return of((Boolean) json);
    // Every number is kept as a double, so 3 and 3.0 become equal values.
    if (json instanceof Number) return of(((Number) json).doubleValue());
    if (json instanceof JSONArray)
    {
      JSONArray array = (JSONArray) json;
      JValue list = list();
      for (int i = 0; i < array.length(); i++)
      {
        list.add(from(array.get(i)));
      }
      return list;
    }
    if (json instanceof JSONObject)
    {
      JSONObject object = (JSONObject) json;
      JValue table = table();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); )
      {
        String key = keys.next();
        table.set(key, from(object.get(key)));
      }
      return table;
    }
    // The tokener's remaining values are strings, and they are kept as text.
    return of(json.toString());
  }

  private static JValue of(String s)
  {
    // A null String becomes JSON null, so setting one still stores the key.
    return s == null ? nullValue() : new JValue(STRING, s);
  }

  private static JValue of(double d)
  {
    return new JValue(NUMBER, d);
  }

  private static JValue of(boolean b)
  {
    return new JValue(BOOLEAN, b);
  }

  @SuppressWarnings("unchecked")
  private ArrayList<JValue> items()
  {
    return (ArrayList<JValue>) value;
  }

  @SuppressWarnings("unchecked")
  private LinkedHashMap<String, JValue> entries()
  {
    return (LinkedHashMap<String, JValue>) value;
  }

  /** The text of a key: a number becomes its integer text, so 3 becomes "3" */
  private static String keyOf(JValue key)
  {
    // A null key becomes the text "null", and undefined becomes the empty string.
    return key == null ? "null" : key.toString();
  }

  //
  // Reads
  //

  JValue get(String key)
  {
    if (type != TABLE) return UNDEFINED_VALUE;
    JValue found = entries().get(key);
    return found == null ? UNDEFINED_VALUE : found;
  }

  JValue get(JValue key)
  {
    // A numeric key indexes a list after truncation, so 2.7 reads item 2. Any other key goes
    // through its text.
    if (type == LIST && key != null && key.type == NUMBER) return get(key.toInt());
    return get(keyOf(key));
  }

  JValue get(int index)
  {
    if (type == TABLE) return get("" + index);
    if (type != LIST || index < 0 || index >= items().size()) return UNDEFINED_VALUE;
    return items().get(index);
  }

  boolean contains(String key)
  {
    if (type == TABLE) return entries().containsKey(key);
    // On a string, contains is a substring test, so "abc" contains "b".
    if (type == STRING) return key != null && ((String) value).contains(key);
    return false;
  }

  boolean contains(JValue key)
  {
    return contains(keyOf(key));
  }

  int count()
  {
    if (type == LIST) return items().size();
    if (type == TABLE) return entries().size();
    return 0;
  }

  /**
   * The keys of a table, as a list of strings
   */
  JValue keys()
  {
    JValue keys = list();
    if (type == TABLE)
    {
      for (String key : entries().keySet())
      {
        keys.add(key);
      }
    }
    return keys;
  }

  @Override
  public Iterator<JValue> iterator()
  {
    if (type == LIST) return items().iterator();
    return Collections.<JValue>emptyList().iterator();
  }

  boolean exists()
  {
    return type != UNDEFINED && type != NULL;
  }

  boolean isUndefined()
  {
    return type == UNDEFINED;
  }

  boolean isTable()
  {
    return type == TABLE;
  }

  boolean isString()
  {
    return type == STRING;
  }

  double toDouble()
  {
    switch (type)
    {
      case NUMBER:
        return (Double) value;
      case BOOLEAN:
        return ((Boolean) value) ? 1 : 0;
      case STRING:
        try
        {
          // The text is trimmed before parsing, so " 2.5 " gives 2.5; text that is not a number
          // gives 0.
          return Double.parseDouble(((String) value).trim());
        }
        catch (NumberFormatException e)
        {
          return 0;
        }
      default:
        return 0;
    }
  }

  int toInt()
  {
    // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and values
    // out of range clamp to the int limits.
    return (int) toDouble();
  }

  boolean toLogical()
  {
    switch (type)
    {
      case BOOLEAN:
        return (Boolean) value;
      case NUMBER:
        return (Double) value != 0;
      case STRING:
        // "TRUE" in any case is true, and so is any text whose number is non-zero. "2" is
        // therefore true, while "0" and "abc" are false.
        return ((String) value).equalsIgnoreCase("true") || toDouble() != 0;
      case LIST:
      case TABLE:
        // Containers count as true even when they are empty.
        return true;
      default:
        return false;
    }
  }

  //
  // Writes: each returns this; on anything but a container they do nothing.
  //

  JValue set(String key, JValue v)
  {
    // A null value is stored as JSON null, so the key exists afterwards.
    if (type == TABLE) entries().put(key, v == null ? nullValue() : v);
    return this;
  }

  JValue set(String key, String v)
  {
    return set(key, of(v));
  }

  JValue set(String key, int v)
  {
    return set(key, of(v));
  }

  JValue set(String key, long v)
  {
    return set(key, of((double) v));
  }

  JValue set(String key, double v)
  {
    return set(key, of(v));
  }

  JValue set(String key, boolean v)
  {
    return set(key, of(v));
  }

  JValue set(JValue key, JValue v)
  {
    if (type == LIST && key != null && key.type == NUMBER) return set(key.toInt(), v);
    return set(keyOf(key), v);
  }

  JValue set(JValue key, boolean v)
  {
    return set(key, of(v));
  }

  JValue set(JValue key, double v)
  {
    return set(key, of(v));
  }

  JValue set(int index, JValue v)
  {
    if (type == TABLE) return set("" + index, v);
    // Negative indexes are ignored.
    if (type != LIST || index < 0) return this;
    ArrayList<JValue> items = items();
    // Writing past the end pads the list with NULL values, so set(3, v) on an empty list gives
    // [null,null,null,v].
    while (items.size() <= index)
    {
      items.add(nullValue());
    }
    items.set(index, v == null ? nullValue() : v);
    return this;
  }

  JValue add(JValue v)
  {
    if (type == LIST) items().add(v == null ? nullValue() : v);
    return this;
  }

  JValue add(String v)
  {
    return add(of(v));
  }

  /**
   * Removes a list's element at index; the removed element, or undefined
   */
  JValue remove(int index)
  {
    if (type == TABLE) return remove("" + index);
    if (type != LIST || index < 0 || index >= items().size()) return UNDEFINED_VALUE;
    return items().remove(index);
  }

  /**
   * Removes a table's key, or a list's element (this very object)
   */
  JValue remove(JValue v)
  {
    if (type == LIST)
    {
      for (int i = 0; i < items().size(); i++)
      {
        // The scan stops at the first identical element, so a list holding the same object twice
        // keeps the later copy.
        if (items().get(i) == v) return items().remove(i);
      }
      return UNDEFINED_VALUE;
    }
    return remove(keyOf(v));
  }

  JValue remove(String key)
  {
    if (type != TABLE) return UNDEFINED_VALUE;
    JValue removed = entries().remove(key);
    return removed == null ? UNDEFINED_VALUE : removed;
  }

  JValue clear()
  {
    if (type == LIST) items().clear();
    if (type == TABLE) entries().clear();
    return this;
  }

  /**
   * The table under key, created when absent
   */
  JValue ensureTable(String key)
  {
    JValue child = get(key);
    // An existing non-table under the key is replaced by an empty table. On a receiver that is not
    // a table, the shared undefined comes back, so writes into it are dropped.
    if (!child.isTable() && type == TABLE)
    {
      child = table();
      set(key, child);
    }
    return child;
  }

  /**
   * The list under key, created when absent
   */
  JValue ensureList(String key)
  {
    JValue child = get(key);
    if (child.type != LIST && type == TABLE)
    {
      child = list();
      set(key, child);
    }
    return child;
  }

  /**
   * A deep copy
   */
  JValue cloned()
  {
    if (type == LIST)
    {
      JValue copy = list();
      for (JValue item : items()) copy.add(item.cloned());
      return copy;
    }
    if (type == TABLE)
    {
      JValue copy = table();
      for (Map.Entry<String, JValue> entry : entries().entrySet()) copy.set(entry.getKey(), entry.getValue().cloned());
      return copy;
    }
    // Scalars share their immutable Boolean, Double or String, and undefined is returned as it is.
    return type == UNDEFINED ? this : new JValue(type, value);
  }

  //
  // Text
  //

  private static String numberText(double d)
  {
    // Integral values below 1e15 in magnitude print as long text, so 3.0 gives "3". 1e15 itself
    // falls through to Double.toString and gives "1.0E15".
    if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
    {
      return Long.toString((long) d);
    }
    return Double.toString(d);
  }

  String toJSON()
  {
    StringBuilder out = new StringBuilder();
    writeJSON(out);
    return out.toString();
  }

  private void writeJSON(StringBuilder out)
  {
    switch (type)
    {
      case BOOLEAN:
        out.append(value);
        break;
      case NUMBER:
        double d = (Double) value;
        // JSON has no NaN or infinity, so both are written as null.
        out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : numberText(d));
        break;
      case STRING:
        out.append(JSONObject.quote((String) value));
        break;
      case LIST:
        out.append('[');
        for (int i = 0; i < items().size(); i++)
        {
          if (i > 0) out.append(',');
          items().get(i).writeJSON(out);
        }
        out.append(']');
        break;
      case TABLE:
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, JValue> entry : entries().entrySet())
        {
          // A key that holds undefined is left out of the output. The first flag keeps the commas
          // right around skipped entries.
          if (entry.getValue().type == UNDEFINED) continue;
          if (!first) out.append(',');
          first = false;
          out.append(JSONObject.quote(entry.getKey())).append(':');
          entry.getValue().writeJSON(out);
        }
        out.append('}');
        break;
      default:
        out.append("null");
    }
  }

  boolean save(File file)
  {
    // The file is overwritten. An IOException is logged and reported as false instead of being
    // thrown.
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(toJSON().getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return true;
    }
    catch (IOException e)
    {
      AOB.logError("Unable to save " + file + ": " + e);
      return false;
    }
  }

  /**
   * A string's raw text, a number without ".0" when integral, "" for undefined, JSON otherwise
   */
  @Override
  public String toString()
  {
    switch (type)
    {
      case UNDEFINED:
        return "";
      case STRING:
        return (String) value;
      case NUMBER:
        return numberText((Double) value);
      default:
        return toJSON();
    }
  }

  /**
   * A String equals a string value of the same text; a JValue equals a scalar of the same type
   * and value, or the very same container.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o instanceof String) return type == STRING && value.equals(o);
    if (!(o instanceof JValue)) return false;
    JValue other = (JValue) o;
    // Containers equal only themselves, and that case is already caught by the identity check
    // above.
    if (type != other.type || type == LIST || type == TABLE) return false;
    // NULL has a null value, so any two NULL values are equal.
    return value == null ? other.value == null : value.equals(other.value);
  }

  @Override
  public int hashCode()
  {
    // The identity hash matches identity equality, so changing a container's contents never
    // changes its hash.
    if (type == LIST || type == TABLE) return System.identityHashCode(this);
    return value == null ? type : value.hashCode();
  }
}
