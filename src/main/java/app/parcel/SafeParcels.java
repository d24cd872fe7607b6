package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.util.Base64Utils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Static helpers for converting SafeParcelable objects to and from bytes,
 * intents and encoded strings.
 */
public abstract class SafeParcels {
  /**
   * Reads a SafeParcelable value of the given type from the provided byte array.
   *
   * @param bArr
   *        A byte array containing the marshalled object.
   */
  public static SafeParcelable createFromBytes(final byte[] bArr, final Parcelable.Creator creator) {
    Preconditions.checkNotNull(creator);

    final Parcel obtain = Parcel.obtain();
    // unmarshall leaves the position at the end of the data. Without the rewind, the creator would
    // read nothing.
    obtain.unmarshall(bArr, 0, bArr.length);
    obtain.setDataPosition(0);

    final SafeParcelable safeParcelable = (SafeParcelable) creator.createFromParcel(obtain);

    // Recycled only after createFromParcel returns. An exception thrown there skips this line.
    obtain.recycle();
    return safeParcelable;
  }

  /**
   * Reads a SafeParcelable value of the given type from the byte array extra
   * stored under the given name, or returns null if there is none.
   */
  public static SafeParcelable createFromIntent(final Intent intent, final String name, final Parcelable.Creator creator) {
    // A missing extra returns null rather than being decoded.
    final byte[] bytes = intent.getByteArrayExtra(name);
    if (bytes == null) {
      return null;
    }
    return createFromBytes(bytes, creator);
  }

  /**
   * Reads a SafeParcelable value of the given type from the provided string.
   *
   * @param str
   *        A {@link java.lang.String} containing the encoded object.
   */
  public static SafeParcelable createFromString(final String str, final Parcelable.Creator creator) {
    // The string must be Base64Utils text from toEncodedString. Its decoded bytes go through the
    // same path as createFromBytes.
    return createFromBytes(Base64Utils.decode(str), creator);
  }

  public static byte[] toBytes(final SafeParcelable safeParcelable) {
    final Parcel obtain = Parcel.obtain();
    // Always written with flags 0. The result reads back through createFromBytes with the matching
    // creator.
    safeParcelable.writeToParcel(obtain, 0);

    final byte[] marshall = obtain.marshall();
    obtain.recycle();
    return marshall;
  }

  /**
   * Writes a provided SafeParcelable value to an intent with the provided name.
   *
   * @param val
   *        A SafeParcelable object to be written.
   * @param intent
   *        An Intent in which to store the object.
   * @param name
   *        The key in which to store the object inside of the intent.
   */
  public static void putInIntent(final SafeParcelable val, final Intent intent, final String name) {
    // Stored as a byte-array extra. createFromIntent reads it back with the same name.
    intent.putExtra(name, toBytes(val));
  }

  /**
   * Writes a provided SafeParcelable value to a {@link java.lang.String}.
   *
   * @param safeParcelable
   *        A SafeParcelable object to be written.
   */
  public static String toEncodedString(final SafeParcelable safeParcelable) {
    return Base64Utils.encode(toBytes(safeParcelable));
  }
}
