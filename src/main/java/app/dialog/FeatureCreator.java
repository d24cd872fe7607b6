package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a Feature from a parcel. Each field is read by its tag, so the order of fields in the
 * parcel does not matter.
 */
public final class FeatureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.L(parcel);
        long j = -1;
        int i = 0;
        String str = null;
        // Tags 1, 2 and 3 fill the string, int and long. Absent fields keep the defaults null, 0
        // and -1, and unknown tags go to K.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            int v = SafeParcelReader.v(header);
            if (v == 1) {
                str = SafeParcelReader.p(parcel, header);
            } else if (v == 2) {
                i = SafeParcelReader.E(parcel, header);
            } else if (v != 3) {
                SafeParcelReader.K(parcel, header);
            } else {
                j = SafeParcelReader.G(parcel, header);
            }
        }
        SafeParcelReader.u(parcel, end);
        return new Feature(str, i, j);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Feature[i];
    }
}
