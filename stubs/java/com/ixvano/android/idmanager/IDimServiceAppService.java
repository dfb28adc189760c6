// Stand-in for the ID manager app's service interface (an AIDL interface of another app on the
// device): hand-written Binder stub for in-process use, no Parcel marshalling.
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppService extends IInterface {

    void getOneTimePassword(int requestId, String id, String clientId, int option, String extra,
            IDimServiceAppCallbacks callbacks) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppService {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDimServiceAppService asInterface(IBinder binder) {
            return binder == null ? null : (IDimServiceAppService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
