/*
 * Serializes field values into a Parcel as tagged fields. Fixed-size values get one header int
 * from writeHeader, holding the field id in the low 16 bits and the byte size in the high 16 bits,
 * followed by the value. Variable-size values go through startHeader, which writes the id with an
 * all-ones high half plus a zero length placeholder, and endHeader, which seeks back to patch the
 * real length once the payload is written. A null value writes nothing unless splat is true, in
 * which case a header with size 0 records the field as present but empty.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Utility class for writing field values to a SafeParcel.
 */
public abstract class ParcelWriter {

  /**
   * Writes the element count, then each element as its data size followed by its raw bytes copied
   * from offset 0; a null element becomes a size of 0 with no bytes. Every non-null element must
   * be a Parcel, or the cast throws ClassCastException.
   */
  public static void writeParcelList(final Parcel out, final int csId, final List val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    final int size = val.size();
    out.writeInt(size);
    for (int i = 0; i < size; ++i) {
      final Parcel item = (Parcel) val.get(i);
      if (item != null) {
        out.writeInt(item.dataSize());
        out.appendFrom(item, 0, item.dataSize());
      } else {
        out.writeInt(0);
      }
    }
    endHeader(out, pos);
  }

  public static void writeParcelable(final Parcel out, final int csId, final Parcelable val, final int flags, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    // The payload is whatever val writes with the given flags; its length is only known
    // afterwards, which is why the extended header is used.
    val.writeToParcel(out, flags);
    endHeader(out, pos);
  }

  /**
   * Write a short
   */
  public static void writeShort(final Parcel out, final int csId, final short val) {
    // A short is widened to a full 4-byte int, so the header declares size 4.
    writeHeader(out, csId, 4);
    out.writeInt(val);
  }

  /**
   * Write a String
   */
  public static void writeString(final Parcel out, final int csId, final String val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    // Parcel.writeString does its own length encoding inside the block; the outer length still
    // lets a reader skip the whole field.
    out.writeString(val);
    endHeader(out, pos);
  }

  public static void writeStringArray(final Parcel out, final int csId, final String[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeStringArray(val);
    endHeader(out, pos);
  }

  public static void writeStringList(final Parcel out, final int csId, final List val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeStringList(val);
    endHeader(out, pos);
  }

  public static void writeParcelableArray(final Parcel out, final int csId, final Parcelable[] val, final int flags, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    final int k = val.length;
    out.writeInt(k);
    // Each non-null element is prefixed by its own byte length via writeNestedParcelable; a null
    // element is a lone 0 int.
    for (int j = 0; j < k; j++) {
      final Parcelable parcelable = val[j];
      if (parcelable != null) {
        writeNestedParcelable(out, parcelable, flags);
      } else {
        out.writeInt(0);
      }
    }
    endHeader(out, pos);
  }

  public static void writeParcelableList(final Parcel out, final int csId, final List val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    final int k = val.size();
    out.writeInt(k);
    for (int j = 0; j < k; j++) {
      final Parcelable parcelable = (Parcelable) val.get(j);
      if (parcelable != null) {
        // Elements are written with flags 0, as this method takes no flags argument.
        writeNestedParcelable(out, parcelable, 0);
      } else {
        out.writeInt(0);
      }
    }
    endHeader(out, pos);
  }

  private static int startHeader(final Parcel out, final int value) {
    // For csId 5 this writes 0xffff0005; the all-ones high half tells a reader the length is in
    // the next int rather than in the header.
    out.writeInt(0xffff0000 | value); // field id with extended-size marker
    out.writeInt(0); // 4 byte length, fill in later
    // The returned position is the first payload byte, directly after the placeholder, so
    // endHeader finds the placeholder at pos - 4.
    return out.dataPosition();
  }

  private static void endHeader(final Parcel out, final int pos) {
    final int dataPosition = out.dataPosition();
    // Example: pos 8 and 20 payload bytes leave dataPosition at 28, so 20 is written over the
    // placeholder at offset 4, then the position returns to 28 so later writes append after the
    // field.
    out.setDataPosition(pos - 4);
    out.writeInt(dataPosition - pos);
    out.setDataPosition(dataPosition);
  }

  private static void writeHeader(final Parcel out, final int val, final int siz) {
    // Shift binds tighter than OR, so id 3 with size 8 gives 0x00080003; sizes must fit in 16 bits
    // and ids below 0x10000 to keep the two halves apart.
    out.writeInt(val | siz << 16);
  }

  private static void writeNestedParcelable(final Parcel out, final Parcelable val, final int flags) {
    final int pos2 = out.dataPosition();
    // The 1 only reserves the slot; it is overwritten below with the byte count of what
    // writeToParcel produced, which excludes this prefix int.
    out.writeInt(1);
    final int pos = out.dataPosition();
    val.writeToParcel(out, flags);
    final int dataPosition2 = out.dataPosition();
    out.setDataPosition(pos2);
    out.writeInt(dataPosition2 - pos);
    out.setDataPosition(dataPosition2);
  }

  public static int beginObjectHeader(final Parcel out) {
    // Opens a length-prefixed block for a whole object under a fixed id; the caller writes its
    // fields, then passes the returned position to finishHeader so the block's length gets
    // patched.
    return startHeader(out, 0x4f45);
  }

  public static void finishHeader(final Parcel out, final int pos) {
    endHeader(out, pos);
  }

  public static void writeBigDecimal(final Parcel out, final int csId, final BigDecimal val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    // Stored as the two's-complement bytes of the unscaled value, then the scale: 12.34 becomes
    // the bytes 0x04 0xD2 (1234) and scale 2.
    out.writeByteArray(val.unscaledValue().toByteArray());
    out.writeInt(val.scale());
    endHeader(out, pos);
  }

  public static void writeBigDecimalArray(final Parcel out, final int csId, final BigDecimal[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    final int length = val.length;
    // Count first, then for each element the same unscaled-bytes and scale pair as
    // writeBigDecimal.
    out.writeInt(length);
    for (int i = 0; i < length; ++i) {
      out.writeByteArray(val[i].unscaledValue().toByteArray());
      out.writeInt(val[i].scale());
    }
    endHeader(out, pos);
  }

  /**
   * Write a BigInteger as its two's-complement bytes.
   */
  public static void writeBigInteger(final Parcel out, final int csId, final BigInteger val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeByteArray(val.toByteArray());
    endHeader(out, pos);
  }

  /**
   * Write a BigInteger array by writing the bytes of each element.
   *
   * @see #writeBigInteger(Parcel, int, BigInteger, boolean)
   */
  public static void writeBigIntegerArray(final Parcel out, final int csId, final BigInteger[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    final int length = val.length;
    // Count first, then each element's two's-complement bytes as its own byte array.
    out.writeInt(length);
    for (int i = 0; i < length; ++i) {
      out.writeByteArray(val[i].toByteArray());
    }
    endHeader(out, pos);
  }

  /**
   * Write a Boolean
   */
  public static void writeBoolean(final Parcel out, final int csId, final boolean b1) {
    writeHeader(out, csId, 4);
    // Stored as a full int, 1 for true and 0 for false, under a fixed 4-byte header.
    out.writeInt(b1 ? 1 : 0);
  }

  /**
   * Write a boolean array
   */
  public static void writeBooleanArray(final Parcel out, final int csId, final boolean[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    // The outer length covers everything writeBooleanArray emits, including the array's own count.
    out.writeBooleanArray(val);
    endHeader(out, pos);
  }

  public static void writeBooleanObject(final Parcel out, final int csId, final Boolean val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    // A present Boolean uses the same fixed 4-byte layout as writeBoolean, so a reader cannot tell
    // them apart.
    writeHeader(out, csId, 4);
    out.writeInt(val.booleanValue() ? 1 : 0);
  }

  public static void writeBundle(final Parcel out, final int csId, final Bundle val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeBundle(val);
    endHeader(out, pos);
  }

  public static void writeByteArray(final Parcel out, final int csId, final byte[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeByteArray(val);
    endHeader(out, pos);
  }

  public static void writeByteArrayArray(final Parcel out, final int csId, final byte[][] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    final int k = val.length;
    // Count first, then each inner array through Parcel.writeByteArray, which records its own
    // length.
    out.writeInt(k);
    for (int j = 0; j < k; j++) {
      out.writeByteArray(val[j]);
    }
    endHeader(out, pos);
  }

  /**
   * Write a double
   */
  public static void writeDouble(final Parcel out, final int csId, final double val) {
    // Doubles take the fixed 8-byte header with no length placeholder.
    writeHeader(out, csId, 8);
    out.writeDouble(val);
  }

  /**
   * Write a double array
   */
  public static void writeDoubleArray(final Parcel out, final int csId, final double[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeDoubleArray(val);
    endHeader(out, pos);
  }

  /**
   * Write a Double
   */
  public static void writeDoubleObject(final Parcel out, final int csId, final Double val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    // The Double is unboxed here, after the null check above.
    writeHeader(out, csId, 8);
    out.writeDouble(val);
  }

  /**
   * Write a float
   */
  public static void writeFloat(final Parcel out, final int csId, final float val) {
    writeHeader(out, csId, 4);
    out.writeFloat(val);
  }

  /**
   * Write a float array
   */
  public static void writeFloatArray(final Parcel out, final int csId, final float[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeFloatArray(val);
    endHeader(out, pos);
  }

  /**
   * Write a Float
   */
  public static void writeFloatObject(final Parcel out, final int csId, final Float val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    writeHeader(out, csId, 4);
    out.writeFloat(val);
  }

  /**
   * Write an IBinder as a strong binder reference.
   */
  public static void writeIBinder(final Parcel out, final int csId, final IBinder val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    // The binder reference goes inside a length-prefixed block like other variable-size values.
    out.writeStrongBinder(val);
    endHeader(out, pos);
  }

  /**
   * Write an integer value to the parcel at the given offset
   */
  public static void writeInt(final Parcel out, final int csId, final int val) {
    writeHeader(out, csId, 4);
    out.writeInt(val);
  }

  /**
   * Write an int array
   */
  public static void writeIntArray(final Parcel out, final int csId, final int[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeIntArray(val);
    endHeader(out, pos);
  }

  /**
   * Write an Integer value to the parcel at the given offset
   */
  public static void writeIntegerObject(final Parcel out, final int csId, final Integer val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    writeHeader(out, csId, 4);
    out.writeInt(val.intValue());
  }

  /**
   * Write a long
   */
  public static void writeLong(final Parcel out, final int csId, final long val) {
    writeHeader(out, csId, 8);
    out.writeLong(val);
  }

  public static void writeLongArray(final Parcel out, final int csId, final long[] val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    out.writeLongArray(val);
    endHeader(out, pos);
  }

  /**
   * Write a Long
   */
  public static void writeLongObject(final Parcel out, final int csId, final Long val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    writeHeader(out, csId, 8);
    // Same 8-byte layout as writeLong once unboxed.
    out.writeLong(val.longValue());
  }

  public static void writeParcel(final Parcel out, final int csId, final Parcel val, final boolean splat) {
    if (val == null) {
      if (splat) {
        writeHeader(out, csId, 0);
      }
      return;
    }

    final int pos = startHeader(out, csId);
    // Copies all of val from offset 0 to its dataSize, regardless of val's current read position.
    out.appendFrom(val, 0, val.dataSize());
    endHeader(out, pos);
  }
}
