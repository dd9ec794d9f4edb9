/*
 * Binder interface for controlling the VoIP client across processes: stop, start, login and a
 * per-index call-activity query. Stub is the service side: onTransact checks the interface token,
 * reads arguments, calls the implementation and writes the reply. Proxy is the caller side: it
 * writes the token and arguments into a Parcel, transacts on the remote binder, then rethrows any
 * remote exception and reads the result. asInterface chooses between the local object and a Proxy.
 * The argument order, result order and transaction codes must agree on both sides.
 */
package com.fenlanix.voip.service;

public interface IVOIPClientInterface extends android.os.IInterface {
    /**
     * No-op fallback: the void calls do nothing, login returns 0, isCallActive returns false, and
     * asBinder returns null.
     */
    public class Default implements com.fenlanix.voip.service.IVOIPClientInterface {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void stopClient() throws android.os.RemoteException {
        }

        @Override
        public void startClient() throws android.os.RemoteException {
        }

        @Override
        public int login(java.lang.String username, boolean rc) throws android.os.RemoteException {
            return 0;
        }

        @Override
        public boolean isCallActive(int index) throws android.os.RemoteException {
            return false;
        }
    }

    public abstract static class Stub extends android.os.Binder implements com.fenlanix.voip.service.IVOIPClientInterface {
        private static class Proxy implements com.fenlanix.voip.service.IVOIPClientInterface {
            /**
             * Binder of the other process; every call goes through transact on it.
             */
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void stopClient() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must come first, because Stub calls enforceInterface before
                    // reading any argument and rejects a mismatched descriptor.
                    _data.writeInterfaceToken(com.fenlanix.voip.service.IVOIPClientInterface.Stub.DESCRIPTOR);
                    boolean _status = remote.transact(com.fenlanix.voip.service.IVOIPClientInterface.Stub.TRANSACTION_stopClient, _data, _reply, 0);
                    // transact returns false when the remote did not handle the code. In that
                    // case, and only if a default implementation is set, the call goes to it and
                    // no reply is read. Otherwise the method falls through to readException.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stopClient();
                        return;
                    }
                    // Rethrows an exception that the service side wrote into the reply header.
                    _reply.readException();
                } finally {
                    // The finally block recycles both parcels on every path, including a delegated
                    // return or a thrown exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startClient() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(com.fenlanix.voip.service.IVOIPClientInterface.Stub.DESCRIPTOR);
                    boolean _status = remote.transact(com.fenlanix.voip.service.IVOIPClientInterface.Stub.TRANSACTION_startClient, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startClient();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int login(java.lang.String username, boolean rc) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(com.fenlanix.voip.service.IVOIPClientInterface.Stub.DESCRIPTOR);
                    _data.writeString(username);
                    // The boolean travels as an int, 1 or 0; Stub treats any nonzero value as
                    // true.
                    _data.writeInt(((rc) ? (1) : (0)));
                    boolean _status = remote.transact(com.fenlanix.voip.service.IVOIPClientInterface.Stub.TRANSACTION_login, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().login(username, rc);
                    }
                    _reply.readException();
                    // Read after the exception header, mirroring Stub's order: writeNoException
                    // first, then writeInt.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isCallActive(int index) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(com.fenlanix.voip.service.IVOIPClientInterface.Stub.DESCRIPTOR);
                    _data.writeInt(index);
                    boolean _status = remote.transact(com.fenlanix.voip.service.IVOIPClientInterface.Stub.TRANSACTION_isCallActive, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isCallActive(index);
                    }
                    _reply.readException();
                    // Any nonzero reply int means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so one fallback is shared by all proxies; it starts null, and getDefaultImpl
             * reads it.
             */
            public static com.fenlanix.voip.service.IVOIPClientInterface defaultImpl;
        }

        /**
         * Used as the token written by Proxy and checked by Stub, and as the key under which the
         * local object is registered.
         */
        private static final java.lang.String DESCRIPTOR = "com.fenlanix.voip.service.IVOIPClientInterface";

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface return it in the same
         * process, so asInterface can skip the Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder is in this process, otherwise a Proxy around it.
         */
        public static com.fenlanix.voip.service.IVOIPClientInterface asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.fenlanix.voip.service.IVOIPClientInterface) {
                return (com.fenlanix.voip.service.IVOIPClientInterface) iin;
            }
            return new com.fenlanix.voip.service.IVOIPClientInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_stopClient: {
                    data.enforceInterface(descriptor);
                    this.stopClient();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startClient: {
                    data.enforceInterface(descriptor);
                    this.startClient();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    int _result = this.login(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isCallActive: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    boolean _result = this.isCallActive(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in method order. Proxy and Stub must use
         * the same numbers, so reordering them breaks callers that were built with the old order.
         */
        static final int TRANSACTION_stopClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isCallActive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        public static com.fenlanix.voip.service.IVOIPClientInterface getDefaultImpl() {
            return com.fenlanix.voip.service.IVOIPClientInterface.Stub.Proxy.defaultImpl;
        }
    }

    public void stopClient() throws android.os.RemoteException;

    public void startClient() throws android.os.RemoteException;

    public int login(java.lang.String username, boolean rc) throws android.os.RemoteException;

    public boolean isCallActive(int index) throws android.os.RemoteException;
}
