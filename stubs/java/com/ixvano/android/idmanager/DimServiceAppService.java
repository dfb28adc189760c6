// Stand-in for the ID manager app's service (another app on the device): hands out one-time
// passwords (which the app keeps as its session) and checks a session against those it handed out,
// answering at once through the callbacks it is handed. Nothing binds it by itself: a run or a test
// registers it for the ID manager's component (see the README).
package com.ixvano.android.idmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class DimServiceAppService extends Service {
    private final Set<String> issued = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int serial;

    private final IDimServiceAppService.Stub service = new IDimServiceAppService.Stub() {
        @Override
        public void getOneTimePassword(int requestId, String id, String clientId, int option, String extra,
                IDimServiceAppCallbacks callbacks) throws RemoteException {
            String otp = String.format("%08d", random.nextInt(100000000));
            issued.add(otp);
            callbacks.onCompleteGetOneTimePassword(requestId, 0, otp, Integer.toString(++serial), clientId);
        }
    };

    private final IDimServiceAppServiceCustomStb.Stub customService = new IDimServiceAppServiceCustomStb.Stub() {
        @Override
        public void getLocalId(int requestId, String session, String clientId, IDimServiceAppCallbacksCustomStb callbacks)
                throws RemoteException {
            // result 3: checked; the flag tells whether the session is one this device's ID manager issued
            callbacks.onCompleteGetLocalId(requestId, 3, clientId, issued.contains(session));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return "DimServiceAppServiceCustomStb".equals(intent.getAction()) ? customService : service;
    }
}
