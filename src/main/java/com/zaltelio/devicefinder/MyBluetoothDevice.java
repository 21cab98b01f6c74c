/*
 * Holds a Bluetooth device with its display name and last-seen time, and can travel between
 * screens inside an Intent as a Parcelable. writeToParcel and CREATOR must keep the same order
 * (device, then name, then time in milliseconds), because a parcel is read back by position and
 * any change to one side must be made to the other.
 */
package com.zaltelio.devicefinder;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MyBluetoothDevice implements Parcelable {

    private final BluetoothDevice mDevice;
    private final String mName;
    /**
     * Must not be null once the object is parcelled, since writeToParcel calls getTime on it.
     */
    private final Date mLastSeen;

    public MyBluetoothDevice(BluetoothDevice device, String name, Date lastSeen) {
        mDevice = device;
        mName = name;
        mLastSeen = lastSeen;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    public Date getLastSeen() {
        return mLastSeen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeString(mName);
        // Only the millisecond value is written, so the rebuilt Date is a new object equal to the
        // original.
        dest.writeLong(mLastSeen.getTime());
    }

    public static final Parcelable.Creator<MyBluetoothDevice> CREATOR = new Parcelable.Creator<MyBluetoothDevice>() {
        @Override
        public MyBluetoothDevice createFromParcel(Parcel in) {
            // The device's class loader is passed so the nested BluetoothDevice parcelable can be
            // rebuilt.
            BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            return new MyBluetoothDevice(device, in.readString(), new Date(in.readLong()));
        }

        @Override
        public MyBluetoothDevice[] newArray(int size) {
            return new MyBluetoothDevice[size];
        }
    };
}
