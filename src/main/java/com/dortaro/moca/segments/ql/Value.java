/*
 * Models the typed runtime values of a small query language (boolean, null, long, double, string
 * and array), each a private subclass reached through the create factories. Operators are instance
 * methods that dispatch on the left operand's class and inspect the right operand through its
 * isLong, isDouble and isBool flags, or convert it with asLong, asDouble or asString. Comparisons
 * return the shared TRUE and FALSE instances, while arithmetic builds new values. Any operator or
 * conversion a subclass does not override falls back to the base class, which throws
 * UnsupportedOperation naming the type.
 */
package com.dortaro.moca.segments.ql;

import java.util.Arrays;

public abstract class Value {
  /**
   * Comparison methods return these shared instances, but create(boolean) builds a fresh
   * BoolValue, so test results with isTrue rather than by identity.
   */
  public static Value FALSE = new BoolValue(false);
  public static Value TRUE = new BoolValue(true);
  /**
   * NULL counts as false in isFalse and equals only another null value.
   */
  public static Value NULL = new NullValue();

  public static Value create(String s) {
    return new StringValue(s);
  }
  public static Value create(boolean b) {
    return new BoolValue(b);
  }
  /**
   * An int widens to a LongValue, so create(3) and create(3L) behave alike.
   */
  public static Value create(int value) {
    return new LongValue(value);
  }
  public static Value create(long value) {
    return new LongValue(value);
  }
  /**
   * A float widens to double before storing, so create(0.1f) holds 0.10000000149011612 rather than
   * 0.1.
   */
  public static Value create(float value) {
    return new DoubleValue(value);
  }
  public static Value create(double value) {
    return new DoubleValue(value);
  }
  public static Value create(Value[] value) {
    return new ArrayValue(value);
  }
  /**
   * Dispatches on the boxed runtime class in the order listed; a null argument or any other class,
   * such as Short, Character or an array, returns Java null rather than Value.NULL.
   */
  public static Value create(Object obj) {
    if (obj instanceof String) return create((String)obj);
    if (obj instanceof Boolean) return create((boolean)((Boolean)obj));
    if (obj instanceof Integer) return create((int)((Integer)obj));
    if (obj instanceof Long) return create((long)((Long)obj));
    if (obj instanceof Float) return create((float)((Float)obj));
    if (obj instanceof Double) return create((double)((Double)obj));
    return null;
  }


  /**
   * Tag stored in every value and reported by getType, which the UnsupportedOperation messages
   * include.
   */
  public static enum Type {
    Long,
    String,
    Double,
    Bool,
    Null,
    Array
  }


  private static class BoolValue extends Value {
    private boolean _b;

    public BoolValue(boolean b) {
      super(Type.Bool);
      _b = b;
    }

    @Override
    public boolean isFalse() {
      return !_b;
    }

    @Override
    public boolean isTrue() {
      return _b;
    }

    @Override
    public boolean isBool() {
      return true;
    }

    /**
     * Compares truthiness rather than type: true equals any operand whose isTrue holds, such as
     * Long 5, and false equals Null or Long 0. A String or Array operand throws, since neither
     * overrides isTrue or isFalse.
     */
    @Override
    public Value isEqualTo(Value v) {
      if (_b && v.isTrue()) {
        return TRUE;
      }
      if (!_b && v.isFalse()) {
        return TRUE;
      }
      return FALSE;
    }

    @Override
    public Value isNotEqualTo(Value v) {
      if (!_b && v.isTrue()) {
        return TRUE;
      }
      if (_b && v.isFalse()) {
        return TRUE;
      }
      return FALSE;
    }
    /**
     * True maps to 1 and false to 0, which lets Long and Double arithmetic treat a Bool operand as
     * a number, e.g. Long 4 plus true gives 5.
     */
    @Override
    public long asLong() {
      return _b ? 1 : 0;
    }
    @Override
    public double asDouble() {
      return _b ? 1 : 0;
    }
    @Override
    public String asString() {
      return _b ? "true" : "false";
    }
    @Override
    public String toString() {
      return asString();
    }
  }

  /**
   * Only equality is defined; toString gives "null" but asString, asLong and asDouble throw, so a
   * String compared with NULL throws too.
   */
  private static class NullValue extends Value {
    public NullValue() {
      super(Type.Null);
    }
    @Override
    public boolean isFalse() {
      return true;
    }
    @Override
    public boolean isTrue() {
      return false;
    }
    @Override
    public boolean isNull() {
      return true;
    }

    @Override
    public Value isEqualTo(Value v) {
      return v.isNull() ? TRUE : FALSE;
    }

    @Override
    public Value isNotEqualTo(Value v) {
      return v.isNull() ? FALSE : TRUE;
    }

    @Override
    public String toString() {
      return "null";
    }
  }

  private static class LongValue extends Value {
    private long _val;
    public LongValue(long val) {
      super(Type.Long);
      this._val = val;
    }
    @Override
    public boolean isFalse() {
      return _val == 0;
    }
    @Override
    public boolean isTrue() {
      return _val != 0;
    }
    @Override
    public boolean isLong() {
      return true;
    }
    @Override
    public Value isEqualTo(Value v) {
      // A Double compares as double, so Long 2 does not equal Double 2.9. Other operands are
      // converted with asLong; String, Null and Array operands throw.
      if (v.isDouble()) {
        return (_val == v.asDouble()) ? Value.TRUE : Value.FALSE;
      }
      long otherVal = v.asLong();
      return (_val == otherVal) ? Value.TRUE : Value.FALSE;
    }
    @Override
    public Value isNotEqualTo(Value v) {
      if (v.isDouble()) {
        return (_val == v.asDouble()) ? Value.FALSE : Value.TRUE;
      }
      long otherVal = v.asLong();
      return (_val == otherVal) ? Value.FALSE : Value.TRUE;
    }

    /**
     * A Bool operand compares as 0 or 1 and a Double compares in double precision, so Long 2 is
     * less than Double 2.5; String, Null and Array operands throw UnsupportedOperation.
     */
    @Override
    public Value isLessThan(Value v) {
      if (v.isLong() || v.isBool()) {
        long other = v.asLong();
        return _val < other ? Value.TRUE : Value.FALSE;
      }
      if (v.isDouble()) {
        double other = v.asDouble();
        return _val < other ? Value.TRUE : Value.FALSE;
      }
      throw new UnsupportedOperation("lt operator not support with " + v.getType() + " value");
    }
    @Override
    public Value isLessOrEqualTo(Value v) {
      if (v.isLong() || v.isBool()) {
        long other = v.asLong();
        return _val <= other ? Value.TRUE : Value.FALSE;
      }
      if (v.isDouble()) {
        double other = v.asDouble();
        return _val <= other ? Value.TRUE : Value.FALSE;
      }
      throw new UnsupportedOperation("lteq operator not support with " + v.getType() + " value");
    }
    @Override
    public Value isGreaterThan(Value v) {
      if (v.isLong() || v.isBool()) {
        long other = v.asLong();
        return _val > other ? Value.TRUE : Value.FALSE;
      }
      if (v.isDouble()) {
        double other = v.asDouble();
        return _val > other ? Value.TRUE : Value.FALSE;
      }
      throw new UnsupportedOperation("gt operator not support with " + v.getType() + " value");
    }

    @Override
    public Value isGreaterOrEqualTo(Value v) {
      if (v.isLong() || v.isBool()) {
        long other = v.asLong();
        return _val >= other ? Value.TRUE : Value.FALSE;
      }
      if (v.isDouble()) {
        double other = v.asDouble();
        return _val >= other ? Value.TRUE : Value.FALSE;
      }
      throw new UnsupportedOperation("gteq operator not support with " + v.getType() + " value");
    }

    @Override
    public long asLong() {
      return _val;
    }
    @Override
    public double asDouble() {
      return _val;
    }

    /**
     * Long with Long or Bool stays long and wraps on overflow per Java arithmetic; a Double
     * operand promotes the result to a DoubleValue.
     */
    @Override
    public Value multBy(Value other) {
      if (other.isLong() || other.isBool()) {
        return new LongValue(_val * other.asLong());
      }
      if (other.isDouble()) {
        return new DoubleValue(_val * other.asDouble());
      }
      throw new UnsupportedOperation("cannot multiply long value by " + other.getType() + " value");
    }

    @Override
    public Value add(Value other) {
      if (other.isLong() || other.isBool()) {
        return new LongValue(_val + other.asLong());
      }
      if (other.isDouble()) {
        return new DoubleValue(_val + other.asDouble());
      }
      throw new UnsupportedOperation("cannot add long value to " + other.getType() + " value");
    }
    @Override
    public Value subtract(Value other) {
      if (other.isLong() || other.isBool()) {
        return new LongValue(_val - other.asLong());
      }
      if (other.isDouble()) {
        return new DoubleValue(_val - other.asDouble());
      }
      throw new UnsupportedOperation("cannot subtract long value from " + other.getType() + " value");
    }
    /**
     * Long by Long is integer division truncating toward zero, so 7 / 2 gives 3 and -7 / 2 gives
     * -3, and a zero divisor (including Bool false) throws ArithmeticException; 7 / 2.0 gives 3.5.
     */
    @Override
    public Value divideBy(Value other) {
      if (other.isLong() || other.isBool()) {
        return new LongValue(_val / other.asLong());
      }
      if (other.isDouble()) {
        return new DoubleValue(_val / other.asDouble());
      }
      throw new UnsupportedOperation("cannot divide long value by " + other.getType() + " value");
    }

    @Override
    public String asString() {
      return String.valueOf(_val);
    }
    @Override
    public String toString() {
      return asString();
    }
  }



  private static class DoubleValue extends Value {
    private double _val;
    public DoubleValue(double val) {
      super(Type.Double);
      this._val = val;
    }
    @Override
    public boolean isFalse() {
      return _val == 0.0;
    }
    @Override
    public boolean isTrue() {
      return _val != 0.0;
    }
    @Override
    public boolean isDouble() {
      return true;
    }
    /**
     * Every operand is converted with asDouble, so Long and Bool operands compare numerically (2.0
     * equals Long 2, 1.0 equals true) and String, Null or Array operands throw. NaN equals
     * nothing, itself included.
     */
    @Override
    public Value isEqualTo(Value v) {
      double otherVal = v.asDouble();
      return (_val == otherVal) ? Value.TRUE : Value.FALSE;
    }
    @Override
    public Value isNotEqualTo(Value v) {
      double otherVal = v.asDouble();
      return (_val == otherVal) ? Value.FALSE : Value.TRUE;
    }

    @Override
    public Value isLessThan(Value v) {
      double other = v.asDouble();
      return _val < other ? Value.TRUE : Value.FALSE;
    }
    @Override
    public Value isLessOrEqualTo(Value v) {
      double other = v.asDouble();
      return _val <= other ? Value.TRUE : Value.FALSE;
    }
    @Override
    public Value isGreaterThan(Value v) {
      double other = v.asDouble();
      return _val > other ? Value.TRUE : Value.FALSE;
    }
    @Override
    public Value isGreaterOrEqualTo(Value v) {
      double other = v.asDouble();
      return _val >= other ? Value.TRUE : Value.FALSE;
    }
    /**
     * The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2; NaN becomes 0.
     */
    @Override
    public long asLong() {
      return (long)_val;
    }
    @Override
    public double asDouble() {
      return _val;
    }
    /**
     * Always yields a DoubleValue, even when the operand is a Long or Bool.
     */
    @Override
    public Value multBy(Value other) {
      return new DoubleValue(_val * other.asDouble());
    }
    @Override
    public Value add(Value other) {
      return new DoubleValue(_val + other.asDouble());
    }
    @Override
    public Value subtract(Value other) {
      return new DoubleValue(_val - other.asDouble());
    }
    /**
     * A zero divisor gives Infinity or NaN under IEEE double rules instead of throwing, e.g. 1.0 /
     * Long 0 is Infinity.
     */
    @Override
    public Value divideBy(Value other) {
      return new DoubleValue(_val / other.asDouble());
    }

    @Override
    public String asString() {
      return String.valueOf(_val).replace(',', '.');
    }
    @Override
    public String toString() {
      return asString();
    }
  }


  /**
   * Strings support equality and ordering only; they have no truthiness or arithmetic, so isTrue,
   * isFalse, add and the like throw from the base class.
   */
  private static class StringValue extends Value {
    private String _val;
    public StringValue(String val) {
      super(Type.String);
      this._val = val;
    }
    /**
     * Case-insensitive against the operand's asString text, so "TRUE" equals Bool true and "5"
     * equals Long 5, while a Null or Array operand throws.
     */
    @Override
    public Value isEqualTo(Value v) {
      String otherVal = v.asString();
      return _val.equalsIgnoreCase(otherVal) ? TRUE : FALSE;
    }
    @Override
    public Value isNotEqualTo(Value v) {
      String otherVal = v.asString();
      return _val.equalsIgnoreCase(otherVal) ? FALSE : TRUE;
    }

    /**
     * Ordering is lexicographic and case-insensitive, not numeric: "10" is less than "9" because
     * '1' sorts before '9'.
     */
    @Override
    public Value isLessThan(Value v) {
      String otherVal = v.asString();
      int st = _val.compareToIgnoreCase(otherVal);
      return st < 0 ? TRUE : FALSE;
    }
    @Override
    public Value isLessOrEqualTo(Value v) {
      String otherVal = v.asString();
      int st = _val.compareToIgnoreCase(otherVal);
      return st <= 0 ? TRUE : FALSE;
    }
    @Override
    public Value isGreaterThan(Value v) {
      String otherVal = v.asString();
      int st = _val.compareToIgnoreCase(otherVal);
      return st > 0 ? TRUE : FALSE;
    }
    @Override
    public Value isGreaterOrEqualTo(Value v) {
      String otherVal = v.asString();
      int st = _val.compareToIgnoreCase(otherVal);
      return st >= 0 ? TRUE : FALSE;
    }

    @Override
    public String asString() {
      return _val;
    }
    @Override
    public String toString() {
      return _val;
    }
  }

  /**
   * Stores the given array reference; equality throws a plain RuntimeException and there are no
   * ordering, arithmetic or conversion operators.
   */
  private static class ArrayValue extends Value {
    private Value[] _val;
    public ArrayValue(Value[] val) {
      super(Type.Array);
      this._val = val;
    }

    public int length() {
      return _val.length;
    }
    @Override
    public Value isEqualTo(Value v) {
      throw new RuntimeException("Unsupported");
    }
    @Override
    public Value isNotEqualTo(Value v) {
      throw new RuntimeException("Unsupported");
    }
    @Override
    public String toString() {
      // Delegates to Arrays.toString, which calls each element's toString, e.g. "[1, abc]".
      return Arrays.toString(_val);
    }
  }


  /**
   * Private, so code outside Value cannot catch it by name and must catch RuntimeException.
   */
  private static class UnsupportedOperation extends RuntimeException {
    public UnsupportedOperation(String msg) {
      super(msg);
    }
  }

  /**
   * Set once by each subclass constructor and never changed.
   */
  private final Type _type;
  protected Value(Type t) {
    _type = t;
  }


  public Type getType() {
    return _type;
  }

  public boolean isFalse() {
    throw new UnsupportedOperation("isFalse operator for type " + getType());
  }
  public boolean isTrue() {
    throw new UnsupportedOperation("isTrue operator for type " + getType());
  }
  /**
   * Type probes default to false; each subclass overrides only its own, and the Long operators use
   * them to pick the long or double path.
   */
  public boolean isNull() {
    return false;
  }
  public boolean isLong() {
    return false;
  }
  public boolean isDouble() {
    return false;
  }
  public boolean isBool() {
    return false;
  }
  public Value multBy(Value other) {
    throw new UnsupportedOperation("multBy operator for type " + getType());
  }
  public Value add(Value other) {
    throw new UnsupportedOperation("add operator for type " + getType());
  }
  public Value divideBy(Value other) {
    throw new UnsupportedOperation("divide operator for type " + getType());
  }
  public Value subtract(Value other) {
    throw new UnsupportedOperation("subtract operator for type " + getType());
  }
  /**
   * Every subclass must define equality and inequality, unlike the other operators, which default
   * to throwing.
   */
  public abstract Value isEqualTo(Value v);
  public abstract Value isNotEqualTo(Value v);
  public Value isLessThan(Value v) {
    throw new UnsupportedOperation("lt operator for type " + getType());
  }
  public Value isLessOrEqualTo(Value v) {
    throw new UnsupportedOperation("lteq operator for type " + getType());
  }
  public Value isGreaterThan(Value v) {
    throw new UnsupportedOperation("gt operator for type " + getType());
  }
  public Value isGreaterOrEqualTo(Value v) {
    throw new UnsupportedOperation("gteq operator for type " + getType());
  }
  public long asLong() {
    throw new UnsupportedOperation("unsupported conversion from type " + getType() + " to long type");
  }
  public double asDouble() {
    throw new UnsupportedOperation("unsupported conversion from type " + getType() + " to double type");
  }
  public String asString() {
    throw new UnsupportedOperation("unsupported conversion from type " + getType() + " to string");
  }
}
