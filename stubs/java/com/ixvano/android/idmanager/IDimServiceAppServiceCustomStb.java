// Stand-in for the ID manager app's set-top-box service interface (an AIDL interface of another
// app on the device): hand-written Binder stub for in-process use, no Parcel marshalling.
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppServiceCustomStb extends IInterface {

    void getLocalId(int requestId, String session, String clientId, IDimServiceAppCallbacksCustomStb callbacks)
            throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppServiceCustomStb {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppServiceCustomStb";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDimServiceAppServiceCustomStb asInterface(IBinder binder) {
            return binder == null ? null : (IDimServiceAppServiceCustomStb) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
