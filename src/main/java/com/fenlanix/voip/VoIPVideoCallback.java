/*
 * Defines a Binder interface that declares no calls of its own and offers only the conversion from
 * an IBinder: asInterface returns a local object registered under the descriptor when it
 * implements this interface, and otherwise wraps the binder in a proxy whose only behaviour is to
 * return that binder from asBinder.
 */
package com.fenlanix.voip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface VoIPVideoCallback extends IInterface {

    public static abstract class VoIPVideoCallbackStub extends Binder implements VoIPVideoCallback {
        private static final String DESCRIPTOR = "com.fenlanix.voip.IVoIPVideoCallback";

        private static class VoIPVideoCallbackProxy implements VoIPVideoCallback {
            private IBinder remote;

            VoIPVideoCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * A null binder yields null.
         */
        public static VoIPVideoCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof VoIPVideoCallback)) {
                return new VoIPVideoCallbackProxy(iBinder);
            }
            return (VoIPVideoCallback) queryLocalInterface;
        }
    }
}
