/*
 * Declares a Binder IPC interface with two calls, basicTypes and stopVPN. Stub is the service-side
 * Binder: onTransact checks the interface token, reads the arguments in a fixed order and calls
 * the implementation. Proxy is the client side: it writes the same fields in the same order and
 * reads back the reply. asInterface returns the local object when caller and service share a
 * process, and a Proxy otherwise. Default does nothing, returns false and has a null binder.
 */
package zone.trust.vpn.core;

import android.os.IBinder;

public interface IOpenVPNServiceInternal extends android.os.IInterface {
    /**
     * Written as the interface token by Proxy and checked by Stub, so both sides must agree on
     * this string.
     */
    java.lang.String DESCRIPTOR = "zone.trust.vpn.core.IOpenVPNServiceInternal";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements IOpenVPNServiceInternal {
        /**
         * Only the code selects the method, so these offsets from FIRST_CALL_TRANSACTION must
         * match on both sides.
         */
        static final int TRANSACTION_basicTypes = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopVPN = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // attachInterface makes queryLocalInterface on this binder return this object, which
            // asInterface relies on.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an zone.trust.vpn.IOpenVPNServiceInternal interface,
         * generating a proxy if needed.
         */
        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            // Null in gives null out; an in-process binder yields the local object with no
            // parcelling; anything else is wrapped in a Proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IOpenVPNServiceInternal))) {
                return ((IOpenVPNServiceInternal) iin);
            }
            return new IOpenVPNServiceInternal.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user transaction codes carry an interface token; enforceInterface throws
            // SecurityException when the token differs, while system codes such as
            // INTERFACE_TRANSACTION skip the check.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // Reads mirror Proxy.basicTypes exactly: int, long, boolean as int, float, double,
                // string. Any other order would misread the parcel, and any non-zero int reads as
                // true.
                case TRANSACTION_basicTypes: {
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    java.lang.String _arg5;
                    _arg5 = data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // The no-exception header comes before any result because the client calls
                    // readException before reading values.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopVPN: {
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    boolean _result = this.stopVPN(_arg0);
                    reply.writeNoException();
                    // The boolean result travels as 1 or 0.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements IOpenVPNServiceInternal {
            /**
             * The remote binder, possibly in another process.
             */
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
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
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally, so they are returned even
                // when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(((aBoolean) ? (1) : (0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flags 0 make this a synchronous call that blocks until the service returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean stopVPN(boolean replaceConnection) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((replaceConnection) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopVPN, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after the exception header has been consumed.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Default implementation for IOpenVPNServiceInternal.
     */
    class Default implements IOpenVPNServiceInternal {
        /**
         * Every call is ignored, and stopVPN reports false.
         */
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) {
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Remote callers reach the implementation on a Binder thread; in-process callers call it
     * directly on their own thread.
     */
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException;

    /**
     * replaceConnection crosses the process boundary as an int flag, and the result comes back as
     * 1 or 0.
     */
    boolean stopVPN(boolean replaceConnection) throws android.os.RemoteException;
}
