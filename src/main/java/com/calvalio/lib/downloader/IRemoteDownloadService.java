/*
 * Defines a Binder IPC contract for controlling downloads in another process: pausing or
 * cancelling a task, pausing all tasks, querying progress, and registering event callbacks per
 * client id. A service subclasses Stub, whose onTransact reads each incoming Parcel and calls the
 * matching method. A client gets an instance through Stub.asInterface, which returns the local
 * object in the same process, or otherwise a Proxy that writes the arguments into a Parcel and
 * calls transact. Both sides must agree on the descriptor, the transaction codes and the order in
 * which values are written and read.
 */
package com.calvalio.lib.downloader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteDownloadService extends IInterface {
    boolean cancel(String taskId) throws RemoteException;

    boolean pause(String taskId) throws RemoteException;

    void pauseAll() throws RemoteException;

    int queryProgress(String taskId) throws RemoteException;

    void registerCallback(IRemoteEventCallback callback, int clientId) throws RemoteException;

    void unregisterCallback(IRemoteEventCallback callback, int clientId) throws RemoteException;

    /**
     * No-op implementation: queries return false or 0 and asBinder returns null, so it can serve
     * as a fallback passed to setDefaultImpl.
     */
    class Default implements IRemoteDownloadService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean cancel(String taskId) throws RemoteException {
            return false;
        }

        @Override
        public boolean pause(String taskId) throws RemoteException {
            return false;
        }

        @Override
        public void pauseAll() throws RemoteException {
        }

        @Override
        public int queryProgress(String taskId) throws RemoteException {
            return 0;
        }

        @Override
        public void registerCallback(IRemoteEventCallback callback, int clientId) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IRemoteEventCallback callback, int clientId) throws RemoteException {
        }
    }

    public static abstract class Stub extends Binder implements IRemoteDownloadService {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface on the
         * receiving side; a mismatch makes the call fail.
         */
        private static final String DESCRIPTOR = "com.calvalio.lib.downloader.IRemoteDownloadService";
        /**
         * The Proxy methods and onTransact use these same values as literals, so changing one here
         * means changing both of them too.
         */
        static final int TRANSACTION_cancel = 4;
        static final int TRANSACTION_pause = 3;
        static final int TRANSACTION_pauseAll = 6;
        static final int TRANSACTION_queryProgress = 5;
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        private static class Proxy implements IRemoteDownloadService {
            /**
             * Process-wide fallback used when transact reports a code as unhandled; it is set once
             * through Stub.setDefaultImpl.
             */
            public static IRemoteDownloadService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void registerCallback(IRemoteEventCallback callback, int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder, which asInterface on the receiving
                    // side turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(clientId);
                    // transact returning false means the code was not handled; only then, and only
                    // if a default is set, does the call go to the default. Otherwise
                    // readException rethrows any exception the service wrote into the reply.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerCallback(callback, clientId);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IRemoteEventCallback callback, int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(clientId);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterCallback(callback, clientId);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean pause(String taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    // Same fallback rule as registerCallback, written inverted: delegate to the
                    // default only when transact failed and a default exists.
                    if (!this.mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().pause(taskId);
                    }
                    reply.readException();
                    // The boolean arrives as an int, 1 for true and 0 for false, as written by
                    // onTransact case 3.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean cancel(String taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    if (!this.mRemote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().cancel(taskId);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int queryProgress(String taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    if (!this.mRemote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().queryProgress(taskId);
                    }
                    reply.readException();
                    // Reads the single int written by onTransact case 5, after readException has
                    // checked for a remote error.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(6, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().pauseAll();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface returns it directly
         * to callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is this type is used directly,
         * and any other binder is wrapped in a Proxy so that calls cross the process boundary.
         */
        public static IRemoteDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IRemoteDownloadService)) ? new Proxy(obj) : (IRemoteDownloadService) localInterface;
        }

        /**
         * Only one default can ever be set. A second call throws even when its argument is null,
         * while a null first call just returns false.
         */
        public static boolean setDefaultImpl(IRemoteDownloadService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IRemoteDownloadService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is INTERFACE_TRANSACTION
            if (code != 1598968902) {
                // Each case first checks the interface token, then reads the arguments in the
                // exact order the Proxy wrote them, calls the implementation, and writes
                // no-exception before any result.
                switch (code) {
                    case 1:
                        data.enforceInterface(DESCRIPTOR);
                        // Reads the callback binder before the client id, matching
                        // registerCallback's write order; swapping them would misread both values.
                        registerCallback(IRemoteEventCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterCallback(IRemoteEventCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        boolean pause = pause(data.readString());
                        reply.writeNoException();
                        // Booleans are sent as 1 or 0 because the reply carries them with
                        // writeInt.
                        reply.writeInt(pause ? 1 : 0);
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        boolean cancel = cancel(data.readString());
                        reply.writeNoException();
                        reply.writeInt(cancel ? 1 : 0);
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        int queryProgress = queryProgress(data.readString());
                        reply.writeNoException();
                        reply.writeInt(queryProgress);
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        pauseAll();
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes outside 1 to 6 go to Binder's own onTransact, which returns false
                        // for codes it does not recognize; the calling Proxy treats that as
                        // unhandled.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers the descriptor query by writing DESCRIPTOR, without checking a token.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }
}
