/*
 * Defines a Binder interface through which one process reports call events to another: eleven
 * methods taking ints, longs, booleans and strings, each bound to a fixed transaction code.
 * asInterface turns a received IBinder into the interface, handing back the stub object itself
 * when the binder lives in this process and otherwise wrapping it in a proxy. The proxy writes the
 * descriptor token and the arguments into a Parcel and calls transact synchronously; the stub's
 * onTransact checks the token, reads the arguments back in the same order and calls the matching
 * abstract method a subclass implements. Codes and argument order must stay identical on both
 * ends.
 */
package com.fenlanix.voip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method throws RemoteException because a call through the proxy may cross processes and
 * fail in transport; calls on a local stub are plain Java calls.
 */
public interface VoIPCallCallback extends IInterface {

    /**
     * Subclass this and implement the eleven callbacks to receive them; an instance is itself a
     * Binder that can be handed to another process.
     */
    public static abstract class VoIPCallCallbackStub extends Binder implements VoIPCallCallback {
        /**
         * Written as the interface token by each proxy call and checked by enforceInterface on
         * receipt, so both sides need the identical string; the stub also registers itself under
         * it for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.fenlanix.voip.IVoIPCallCallback";
        /**
         * Codes run 1 to 11 in the order onCallStateChanged, onError, onMessage, onMuteChanged,
         * onStatusReport, onStateChanged, onStats, onHangUp, onFrameReceived, onTimeout, onEvent,
         * which differs from the order of the interface methods; renumbering one breaks any peer
         * built with the old numbers.
         */
        static final int TRANSACTION_onCallStateChanged = 1;
        static final int TRANSACTION_onError = 2;
        static final int TRANSACTION_onEvent = 11;
        static final int TRANSACTION_onFrameReceived = 9;
        static final int TRANSACTION_onHangUp = 8;
        static final int TRANSACTION_onMessage = 3;
        static final int TRANSACTION_onMuteChanged = 4;
        static final int TRANSACTION_onStateChanged = 6;
        static final int TRANSACTION_onStats = 7;
        static final int TRANSACTION_onStatusReport = 5;
        static final int TRANSACTION_onTimeout = 10;

        private static class VoIPCallCallbackProxy implements VoIPCallCallback {
            /**
             * Static, so one value is shared by every proxy of this interface and read through
             * getDefaultImpl; when set, a call whose transact returns false is handed to this
             * object instead.
             */
            public static VoIPCallCallback defaultImpl;
            /**
             * Every transaction goes to this binder; asBinder returns it so the proxy can be
             * passed on or compared as that remote object.
             */
            private IBinder remote;

            VoIPCallCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onCallStateChanged(int i) throws RemoteException {
                // Both parcels come from Android's pool and go back in the finally block even when
                // transact throws, so none leak per call.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes before any argument, because the receiver's enforceInterface
                    // reads it first and throws a SecurityException if it doesn't match the
                    // descriptor.
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    // Flags 0 makes the call synchronous, so this thread blocks until the
                    // receiver's onTransact returns. If transact returns true, or no default
                    // implementation is set, readException rethrows any exception the receiver
                    // wrote to the reply; only a false result with defaultImpl set sends the call
                    // to that object locally.
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onCallStateChanged, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onCallStateChanged(i);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int i, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    // The int goes first and the string second, matching the readInt then
                    // readString order of case 2 in onTransact.
                    data.writeString(str);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onError, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onError(i, str);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(int i, int i2, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeInt(i2);
                    data.writeString(str);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onMessage, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onMessage(i, i2, str);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMuteChanged(int i, boolean z) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    // The boolean travels as an int, 1 for true and 0 for false; the stub decodes
                    // it with != 0, so any nonzero value, say 5 from another writer, also arrives
                    // as true.
                    data.writeInt(z ? 1 : 0);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onMuteChanged, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onMuteChanged(i, z);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusReport(int i, int i2, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeInt(i2);
                    data.writeString(str);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onStatusReport, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onStatusReport(i, i2, str);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int i, int i2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    // Two ints in argument order; case 6 reads them in the same order, so swapping
                    // these writes would silently swap the values on arrival.
                    data.writeInt(i);
                    data.writeInt(i2);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onStateChanged, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onStateChanged(i, i2);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStats(int i, long j, int i2, int i3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    // The long sits between ints, and the reader must call readLong at exactly
                    // this position, since reading it as an int would misalign every later field.
                    data.writeLong(j);
                    data.writeInt(i2);
                    data.writeInt(i3);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onStats, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onStats(i, j, i2, i3);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onHangUp(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onHangUp, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onHangUp(i);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFrameReceived(int i, long j, boolean z, int i2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeLong(j);
                    data.writeInt(z ? 1 : 0);
                    data.writeInt(i2);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onFrameReceived, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onFrameReceived(i, j, z, i2);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTimeout(int i, long j) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeLong(j);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onTimeout, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onTimeout(i, j);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEvent(int i, long j, int i2, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(VoIPCallCallbackStub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeLong(j);
                    data.writeInt(i2);
                    // The string is written last, after int, long and int, mirroring the four
                    // reads of case 11.
                    data.writeString(str);
                    if (this.remote.transact(VoIPCallCallbackStub.TRANSACTION_onEvent, data, reply, 0) || VoIPCallCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        VoIPCallCallbackStub.getDefaultImpl().onEvent(i, j, i2, str);
                        return;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registering this object under the descriptor makes queryLocalInterface on it return
         * itself, which lets asInterface skip the proxy for callers in the same process.
         */
        public VoIPCallCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Reads the static field kept on the proxy class; it stays null unless something assigns
         * it.
         */
        public static VoIPCallCallback getDefaultImpl() {
            return VoIPCallCallbackProxy.defaultImpl;
        }

        /**
         * A binder from this process whose local interface is a VoIPCallCallback is returned cast
         * as is, so calls run directly on the stub; a binder from another process has no local
         * interface and gets a new proxy on each call. A null binder gives null.
         */
        public static VoIPCallCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof VoIPCallCallback)) {
                return new VoIPCallCallbackProxy(iBinder);
            }
            return (VoIPCallCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A code of 1598968902 is answered by writing the descriptor into the reply and
            // returning true, so a peer can ask which interface this binder serves; every other
            // code goes through the switch.
            if (code != 1598968902) {
                // Case labels mix literal numbers and TRANSACTION_ constants; both must equal the
                // codes the proxy sends, so changing a constant means changing any literal label
                // for the same call.
                switch (code) {
                    case 1:
                        // enforceInterface reads the token the proxy wrote and throws if it
                        // differs, so a caller using another descriptor never reaches the
                        // callback.
                        data.enforceInterface(DESCRIPTOR);
                        onCallStateChanged(data.readInt());
                        // writeNoException marks success in the reply, which the proxy's
                        // readException consumes; if the callback throws, this line is not
                        // reached.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        onError(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        onMessage(data.readInt(), data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onMuteChanged /*4*/:
                        data.enforceInterface(DESCRIPTOR);
                        // The second int becomes the boolean through != 0, the reverse of the
                        // proxy's 1/0 encoding.
                        onMuteChanged(data.readInt(), data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onStatusReport /*5*/:
                        data.enforceInterface(DESCRIPTOR);
                        onStatusReport(data.readInt(), data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onStateChanged /*6*/:
                        data.enforceInterface(DESCRIPTOR);
                        onStateChanged(data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onStats /*7*/:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates these arguments left to right, so the reads happen in the
                        // int, long, int, int order the proxy wrote.
                        onStats(data.readInt(), data.readLong(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onHangUp /*8*/:
                        data.enforceInterface(DESCRIPTOR);
                        onHangUp(data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onFrameReceived /*9*/:
                        data.enforceInterface(DESCRIPTOR);
                        onFrameReceived(data.readInt(), data.readLong(), data.readInt() != 0, data.readInt());
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface(DESCRIPTOR);
                        onTimeout(data.readInt(), data.readLong());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onEvent /*11*/:
                        data.enforceInterface(DESCRIPTOR);
                        onEvent(data.readInt(), data.readLong(), data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes outside 1 to 11 fall to Binder's own handling rather than being
                        // claimed here.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    /**
     * A stub subclass implements the declarations below; each is reached through the transaction
     * code listed among the stub's constants.
     */
    void onCallStateChanged(int i) throws RemoteException;

    void onError(int i, String str) throws RemoteException;

    void onEvent(int i, long j, int i2, String str) throws RemoteException;

    void onFrameReceived(int i, long j, boolean z, int i2) throws RemoteException;

    void onHangUp(int i) throws RemoteException;

    void onMessage(int i, int i2, String str) throws RemoteException;

    void onMuteChanged(int i, boolean z) throws RemoteException;

    void onStateChanged(int i, int i2) throws RemoteException;

    void onStats(int i, long j, int i2, int i3) throws RemoteException;

    void onStatusReport(int i, int i2, String str) throws RemoteException;

    void onTimeout(int i, long j) throws RemoteException;
}
