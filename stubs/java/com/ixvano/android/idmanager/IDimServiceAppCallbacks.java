// Stand-in for the ID manager app's callback interface (AIDL): hand-written Binder stub for
// in-process use, no Parcel marshalling.
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppCallbacks extends IInterface {

    void onCompleteCheckService(int requestId, int result, String name, String value) throws RemoteException;

    void onCompleteGetAuthToken(int requestId, int result, String name, String value1, String value2) throws RemoteException;

    void onCompleteGetIdStatus(int requestId, int result, String name, boolean value1, boolean value2, boolean value3)
            throws RemoteException;

    void onCompleteGetOneTimePassword(int requestId, int result, String otp, String otpSerial, String name)
            throws RemoteException;

    void onCompleteRegistService(int requestId, int result) throws RemoteException;

    void onCompleteResetDefaultUserSetting(int requestId, int result) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, this one attaches no descriptor and lacks asInterface, so
     * queryLocalInterface gives null.
     */
    abstract class Stub extends Binder implements IDimServiceAppCallbacks {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
