// Stand-in for the ID manager app's set-top-box callback interface (AIDL): hand-written Binder
// stub for in-process use, no Parcel marshalling.
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppCallbacksCustomStb extends IInterface {

    void onCompleteGetLocalId(int requestId, int result, String name, boolean value) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppCallbacksCustomStb {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
