package ro.peltador.json;

import org.json.JSONObject;

/**
 * Writes JSON text: arrays of values, one after another, each array a top-level value of its own
 * (e.g. [4,1][12,"x"]).
 */
public class JSONStringer {

  private final StringBuilder text = new StringBuilder();

  // true right after a value, so the next value in the same array needs a comma
  private boolean comma = false;

  public JSONStringer array() {
    if (comma)
      text.append(',');
    text.append('[');
    comma = false;
    return this;
  }

  public JSONStringer endArray() {
    text.append(']');
    comma = false;
    return this;
  }

  public JSONStringer value(long value) {
    return append(Long.toString(value));
  }

  public JSONStringer value(double value) {
    return append(JSONObject.numberToString(value));
  }

  public JSONStringer value(boolean value) {
    return append(Boolean.toString(value));
  }

  public JSONStringer value(Object value) {
    return append(JSONObject.valueToString(value));
  }

  private JSONStringer append(String value) {
    if (comma)
      text.append(',');
    text.append(value);
    comma = true;
    return this;
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
