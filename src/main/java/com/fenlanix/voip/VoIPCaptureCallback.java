/*
 * Defines a Binder interface of four capture calls, built like the call callback: asInterface
 * returns the in-process stub or wraps a remote binder in a proxy, the proxy parcels the
 * descriptor token and arguments and transacts synchronously, and the stub's onTransact checks the
 * token, unpacks the arguments and calls the abstract method a subclass provides. Codes run 1
 * setCaptureEnabled, 2 onFrame, 3 onCaptureSize, 4 onCaptureStarted, and must match on both ends,
 * as must the order of the written and read values.
 */
package com.fenlanix.voip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VoIPCaptureCallback extends IInterface {

    /**
     * Extend this and implement the four methods to receive capture calls from another process.
     */
    public static abstract class VoIPCaptureCallbackStub extends Binder implements VoIPCaptureCallback {
        private static final String DESCRIPTOR = "com.fenlanix.voip.IVoIPCaptureCallback";
        static final int TRANSACTION_onCaptureSize = 3;
        static final int TRANSACTION_onCaptureStarted = 4;
        static final int TRANSACTION_onFrame = 2;
        static final int TRANSACTION_setCaptureEnabled = 1;

        private static class VoIPCaptureCallbackProxy implements VoIPCaptureCallback {
            /**
             * Static and shared by every proxy; if set, a call whose transact returns false runs
             * on this object instead of reading the reply.
             */
            public static VoIPCaptureCallback defaultImpl;
            private IBinder remote;

            VoIPCaptureCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setCaptureEnabled(int i, boolean z) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCaptureCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    // The flag travels as 1 or 0, and onTransact turns any nonzero int back into
                    // true.
                    data.writeInt(z ? 1 : 0);
                    // Flags 0 makes this synchronous: it returns only after the receiver has
                    // handled code 1, and readException rethrows any exception it reported.
                    if (this.remote.transact(VoIPCaptureCallbackStub.TRANSACTION_setCaptureEnabled, data, reply, 0) || VoIPCaptureCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCaptureCallbackStub.getDefaultImpl().setCaptureEnabled(i, z);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFrame(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCaptureCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    if (this.remote.transact(VoIPCaptureCallbackStub.TRANSACTION_onFrame, data, reply, 0) || VoIPCaptureCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCaptureCallbackStub.getDefaultImpl().onFrame(i);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCaptureSize(int i, int i2, int i3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCaptureCallbackStub.DESCRIPTOR);
                    // Three ints in argument order; onTransact reads them left to right, so the
                    // order here fixes which value lands in which parameter.
                    data.writeInt(i);
                    data.writeInt(i2);
                    data.writeInt(i3);
                    if (this.remote.transact(VoIPCaptureCallbackStub.TRANSACTION_onCaptureSize, data, reply, 0) || VoIPCaptureCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCaptureCallbackStub.getDefaultImpl().onCaptureSize(i, i2, i3);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCaptureStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token is written even with no arguments, since the receiver's
                    // enforceInterface reads it before dispatching code 4.
                    data.writeInterfaceToken(VoIPCaptureCallbackStub.DESCRIPTOR);
                    if (this.remote.transact(VoIPCaptureCallbackStub.TRANSACTION_onCaptureStarted, data, reply, 0) || VoIPCaptureCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCaptureCallbackStub.getDefaultImpl().onCaptureStarted();
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Attaching under the descriptor lets asInterface return this object directly to callers
         * in the same process.
         */
        public VoIPCaptureCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static VoIPCaptureCallback getDefaultImpl() {
            return VoIPCaptureCallbackProxy.defaultImpl;
        }

        /**
         * Null in gives null out; a local stub is returned as is, and any other binder gets a new
         * proxy on each call.
         */
        public static VoIPCaptureCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof VoIPCaptureCallback)) {
                return new VoIPCaptureCallbackProxy(iBinder);
            }
            return (VoIPCaptureCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1598968902 only gets the descriptor string written to the reply; every other
            // code is matched below.
            if (code != 1598968902) {
                // z starts false and becomes true only when the second int read is nonzero; the
                // first readInt is stored beforehand so the two reads keep the proxy's order.
                boolean z = false;
                if (code == TRANSACTION_setCaptureEnabled) {
                    data.enforceInterface(DESCRIPTOR);
                    int readInt = data.readInt();
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    setCaptureEnabled(readInt, z);
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_onFrame) {
                    data.enforceInterface(DESCRIPTOR);
                    onFrame(data.readInt());
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_onCaptureSize) {
                    data.enforceInterface(DESCRIPTOR);
                    onCaptureSize(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_onCaptureStarted) {
                    data.enforceInterface(DESCRIPTOR);
                    onCaptureStarted();
                    reply.writeNoException();
                    return true;
                } else {
                    // Codes other than 1 to 4 go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    void onCaptureSize(int i, int i2, int i3) throws RemoteException;

    void onCaptureStarted() throws RemoteException;

    void onFrame(int i) throws RemoteException;

    /**
     * Code 1, the only method here with a boolean, which is sent as an int.
     */
    void setCaptureEnabled(int i, boolean z) throws RemoteException;
}
