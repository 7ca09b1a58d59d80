/*
 * Defines a Binder interface with two calls across processes: onEvent carries a task id, an int
 * event code and a string array, and verify sends a task id, path and size and returns an int. The
 * implementing side extends Stub, whose onTransact reads each call from the incoming Parcel and
 * invokes the matching method. The calling side obtains the interface through asInterface, which
 * returns either the local object or a Proxy that writes arguments into a Parcel and blocks on
 * transact. A process-wide default implementation is used by the Proxy only when the remote side
 * reports that it did not handle a transaction.
 */
package com.calvalio.lib.downloader;

import android.os.RemoteException;

public interface IRemoteEventCallback extends android.os.IInterface {

    void onEvent(String taskId, int event, String[] params) throws RemoteException;

    int verify(String taskId, String path, long size) throws RemoteException;

    abstract class Stub extends android.os.Binder implements com.calvalio.lib.downloader.IRemoteEventCallback {
        /**
         * Both sides must use this same token, because the Proxy writes it first and
         * enforceInterface on the receiving side rejects a parcel carrying a different one.
         */
        private static final java.lang.String DESCRIPTOR = "com.calvalio.lib.downloader.IRemoteEventCallback";

        /**
         * Transaction codes must match between Stub and Proxy; 1 is the first code Binder allows
         * for user calls, and other codes fall through to the Binder defaults.
         */
        static final int TRANSACTION_onEvent = 1;

        static final int TRANSACTION_verify = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
            // caller in the same process gets the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * A null binder gives null; a binder whose local interface implements this type is
         * returned directly with no parceling; any other binder is wrapped in a new Proxy.
         */
        public static com.calvalio.lib.downloader.IRemoteEventCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.calvalio.lib.downloader.IRemoteEventCallback))) {
                return ((com.calvalio.lib.downloader.IRemoteEventCallback) iin);
            }
            return new com.calvalio.lib.downloader.IRemoteEventCallback.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query with the interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onEvent: {
                    data.enforceInterface(descriptor);
                    String taskId = data.readString();
                    int event = data.readInt();
                    // The array is read here and written back into the reply after onEvent
                    // returns, so element changes made by the callee travel back to the caller,
                    // whose Proxy copies them into the array it passed in.
                    String[] params = data.createStringArray();
                    this.onEvent(taskId, event, params);
                    reply.writeNoException();
                    reply.writeStringArray(params);
                    return true;
                }
                case TRANSACTION_verify: {
                    data.enforceInterface(descriptor);
                    String taskId = data.readString();
                    String path = data.readString();
                    long size = data.readLong();
                    int _result = this.verify(taskId, path, size);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.calvalio.lib.downloader.IRemoteEventCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onEvent(String taskId, int event, String[] params) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(event);
                    data.writeStringArray(params);
                    // Flags 0 make this a synchronous call that blocks until the remote reply
                    // arrives.
                    boolean _status = mRemote.transact(TRANSACTION_onEvent, data, reply, 0);
                    // A false status means the remote side did not handle the code; the call then
                    // goes to the default implementation if one is set, otherwise the reply is
                    // read as usual.
                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().onEvent(taskId, event, params);
                        return;
                    }
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    reply.readException();
                    reply.readStringArray(params);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int verify(String taskId, String path, long size) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeString(path);
                    data.writeLong(size);
                    boolean _status = mRemote.transact(TRANSACTION_verify, data, reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().verify(taskId, path, size);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Static, so one default implementation serves every Proxy of this interface in the
             * process.
             */
            public static com.calvalio.lib.downloader.IRemoteEventCallback sDefaultImpl;
        }

        /**
         * Can be set once: any call after a non-null value is stored throws, while passing null
         * when nothing is set returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(com.calvalio.lib.downloader.IRemoteEventCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.calvalio.lib.downloader.IRemoteEventCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: onEvent ignores its arguments, verify returns 0, and asBinder returns
     * null, so it has no Binder to pass to another process.
     */
    class Default implements com.calvalio.lib.downloader.IRemoteEventCallback {
        @Override
        public void onEvent(String taskId, int event, String[] params) throws RemoteException {

        }

        @Override
        public int verify(String taskId, String path, long size) throws RemoteException {
            return 0;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
