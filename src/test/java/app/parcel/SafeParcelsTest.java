package app.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.talmelix.test.AppRunner;

import app.dialog.FeatureCreator;

@RunWith(AppRunner.class)
public class SafeParcelsTest {
    @Test
    public void featureWrittenFieldByFieldIsReadBack() {
        final Parcel out = Parcel.obtain();
        final int header = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeLong(out, 3, 4L);
        ParcelWriter.writeString(out, 1, "sms_code", false);
        ParcelWriter.writeInt(out, 2, 1);
        ParcelWriter.finishHeader(out, header);
        final byte[] bytes = out.marshall();
        out.recycle();

        final Feature read = (Feature) SafeParcels.createFromBytes(bytes, new FeatureCreator());
        assertEquals("sms_code", read.getName());
        assertEquals(4L, read.getVersion());

        final Feature old = (Feature) SafeParcels.createFromString(
                SafeParcels.toEncodedString(new Feature("auth", 2, -1L)), new FeatureCreator());
        assertEquals("auth", old.getName());
        assertEquals(2L, old.getVersion());
    }
}
