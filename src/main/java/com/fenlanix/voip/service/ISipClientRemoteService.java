/*
 * Defines the binder contract for a remote call and media service and implements both ends of its
 * wire format. Stub.onTransact checks the interface token for each transaction code, reads the
 * arguments, calls the matching abstract method on the implementing object, and writes a
 * no-exception header followed by any result. Proxy does the mirror image: it writes the token and
 * arguments in the same order, calls transact and waits, then reads the header and result.
 * asInterface chooses between the local object and a Proxy. Codes, argument order and the 1/0 and
 * presence-flag encodings must agree on both ends, or later fields are read out of step.
 */
package com.fenlanix.voip.service;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.VoIPCaptureCallback;
import com.fenlanix.voip.VoIPVideoCallback;

/**
 * Binder interface of VOIPService, implemented by SipClientRemoteStub and used through
 * VoIPServiceWrapper. Written in the form aidl generates.
 */
public interface ISipClientRemoteService extends IInterface {

    public static abstract class Stub extends Binder implements ISipClientRemoteService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * every Stub case. attachInterface and queryLocalInterface also match on it.
         */
        private static final String DESCRIPTOR = "com.fenlanix.voip.service.ISipClientRemoteService";

        /**
         * Codes are numbered in order from FIRST_CALL_TRANSACTION; lower values are taken by
         * system transactions. Both ends must use the same numbering, so inserting a method in the
         * middle renumbers every code after it.
         */
        static final int TRANSACTION_sendCommand = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getCaptureDescriptor = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_transferCall = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setCameraInputFile = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_addVideoCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addMessageCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setAutoAnswer = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setLocalPort = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setJitterBuffer = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getCallState = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getCallCount = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setSpeakerOn = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setEchoCancel = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setPreviewSurface = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_setRenderSurface = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_renderFrame = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setVideoSize = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_isLineActive = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_reconnect = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setTransport = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_isMuted = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_makeCall = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_answerCall = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_isCalling = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setHoldTone = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_setCodec = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_isSpeakerOn = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_isHeld = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_isSpeakerphoneOn = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_getNetworkType = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_getRegisterState = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_getStatistics = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_setRingtone = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_getLineStatus = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setMicGain = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_setMicMuted = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_hangUpAll = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_setMessageCallback = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_setAudioRoute = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_unhold = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_hold = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_setBitrate = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 51;
        /**
         * The last code is offset 52, giving 53 codes, one for each interface method.
         */
        static final int TRANSACTION_setVideoEnabled = IBinder.FIRST_CALL_TRANSACTION + 52;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface hands it back to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder that has a local object in this process is
         * returned directly and called without parcels. Anything else is wrapped in a new Proxy on
         * each call.
         */
        public static ISipClientRemoteService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof ISipClientRemoteService) {
                return (ISipClientRemoteService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            // The Stub itself is the binder sent to clients.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with DESCRIPTOR, which is how a client asks a
            // remote binder for its interface name.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
            case TRANSACTION_sendCommand: {
                // Reads the token written by writeInterfaceToken and throws SecurityException on a
                // mismatch before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                int cmd = data.readInt();
                // A nonzero presence flag means a Bundle follows; 0 passes null to sendCommand.
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                boolean result = sendCommand(cmd, extras);
                // The header must come before the result, because the Proxy's readException
                // consumes it before reading the result.
                reply.writeNoException();
                // Booleans travel as ints: 1 for true and 0 for false.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_getCaptureDescriptor: {
                data.enforceInterface(DESCRIPTOR);
                ParcelFileDescriptor result = getCaptureDescriptor();
                reply.writeNoException();
                // A null descriptor is sent as a single 0.
                if (result != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE makes the descriptor close itself here once
                    // written, so the service's copy is not left open; the caller receives its
                    // own.
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_transferCall: {
                data.enforceInterface(DESCRIPTOR);
                // The order is two ints, two longs and a boolean int, exactly as
                // Proxy.transferCall writes them. Any change must be made on both ends.
                int offset = data.readInt();
                int size = data.readInt();
                long pts = data.readLong();
                long currentTimeMillis = data.readLong();
                boolean keyFrame = data.readInt() != 0;
                boolean result = transferCall(offset, size, pts, currentTimeMillis, keyFrame);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setCameraInputFile: {
                data.enforceInterface(DESCRIPTOR);
                // A flag of 1 is followed by the parcelled descriptor; 0 passes null.
                ParcelFileDescriptor descriptor = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                setCameraInputFile(descriptor);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_addVideoCallback: {
                data.enforceInterface(DESCRIPTOR);
                // The caller's binder is turned into a VoIPCallCallback through that type's own
                // asInterface before being handed over.
                VoIPCallCallback remoteCall = VoIPCallCallback.VoIPCallCallbackStub.asInterface(data.readStrongBinder());
                addVideoCallback(remoteCall);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_addMessageCallback: {
                data.enforceInterface(DESCRIPTOR);
                // addMessageCallback takes a VoIPCaptureCallback, converted from the caller's
                // binder the same way.
                VoIPCaptureCallback remoteCapture = VoIPCaptureCallback.VoIPCaptureCallbackStub.asInterface(data.readStrongBinder());
                addMessageCallback(remoteCapture);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setAutoAnswer: {
                data.enforceInterface(DESCRIPTOR);
                // The int is decoded as true when nonzero and passed as setAutoAnswer's hold
                // argument.
                boolean hold = data.readInt() != 0;
                setAutoAnswer(hold);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setLocalPort: {
                data.enforceInterface(DESCRIPTOR);
                // width is read before height, matching the order Proxy.setLocalPort writes them.
                int width = data.readInt();
                int height = data.readInt();
                setLocalPort(width, height);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setJitterBuffer: {
                data.enforceInterface(DESCRIPTOR);
                // One int argument, passed as frameRate.
                int frameRate = data.readInt();
                setJitterBuffer(frameRate);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getState: {
                data.enforceInterface(DESCRIPTOR);
                // Carries no arguments beyond the token; the int result is written after the
                // header.
                int result = getState();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getCallState: {
                data.enforceInterface(DESCRIPTOR);
                // Same shape as getState, with its own code.
                int result = getCallState();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getCallCount: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; the count comes back as a plain int.
                int result = getCallCount();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_sendDtmf: {
                data.enforceInterface(DESCRIPTOR);
                // readString keeps a null string as null, because Parcel marks null with its
                // length prefix.
                String num = data.readString();
                sendDtmf(num);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_connect: {
                data.enforceInterface(DESCRIPTOR);
                // Even void calls get a reply header, so the Proxy's transact waits until connect
                // returns here.
                connect();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_disconnect: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments and no result beyond the header.
                disconnect();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setSpeakerOn: {
                data.enforceInterface(DESCRIPTOR);
                // Nonzero means true.
                boolean state = data.readInt() != 0;
                setSpeakerOn(state);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getVolume: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; the int result follows the header.
                int result = getVolume();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_setEchoCancel: {
                data.enforceInterface(DESCRIPTOR);
                // Nonzero means true.
                boolean state = data.readInt() != 0;
                setEchoCancel(state);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_destroy: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read. The reply still confirms completion to the waiting
                // caller.
                destroy();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_clear: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                clear();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setPreviewSurface: {
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 passes a null Surface to setPreviewSurface.
                Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                setPreviewSurface(surface);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setRenderSurface: {
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 passes a null Surface to setRenderSurface.
                Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                setRenderSurface(surface);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_renderFrame: {
                data.enforceInterface(DESCRIPTOR);
                // Reads the long first, then a flag and Surface, then a flag and Rect. Each may be
                // null on its own. For example, a null surface with a rect arrives as 0, 1, rect.
                long buffer = data.readLong();
                Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                Rect rect = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
                renderFrame(buffer, surface, rect);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setVideoSize: {
                data.enforceInterface(DESCRIPTOR);
                // width is read before height.
                int width = data.readInt();
                int height = data.readInt();
                setVideoSize(width, height);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isLineActive: {
                data.enforceInterface(DESCRIPTOR);
                // Takes one int and replies with a 1/0 boolean.
                int aecType = data.readInt();
                boolean result = isLineActive(aecType);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_reconnect: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                reconnect();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setTransport: {
                data.enforceInterface(DESCRIPTOR);
                // One int argument.
                int transport = data.readInt();
                setTransport(transport);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isMuted: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; the boolean is sent as 1 or 0.
                boolean result = isMuted();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_makeCall: {
                data.enforceInterface(DESCRIPTOR);
                // The string comes first, then the boolean int. The int returned by makeCall is
                // written back as is.
                String uri = data.readString();
                boolean audioOnly = data.readInt() != 0;
                int result = makeCall(uri, audioOnly);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_answerCall: {
                data.enforceInterface(DESCRIPTOR);
                // One int argument passed to answerCall.
                int callId = data.readInt();
                answerCall(callId);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isCalling: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; replies with a 1/0 boolean.
                boolean result = isCalling();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setHoldTone: {
                data.enforceInterface(DESCRIPTOR);
                // Nonzero means true.
                boolean hold = data.readInt() != 0;
                setHoldTone(hold);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_stopRecording: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                stopRecording();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_startRecording: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                startRecording();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setCodec: {
                data.enforceInterface(DESCRIPTOR);
                // One int argument, named callId, passed to setCodec.
                int callId = data.readInt();
                setCodec(callId);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isSpeakerOn: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; replies with a 1/0 boolean.
                boolean result = isSpeakerOn();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_isHeld: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; replies with a 1/0 boolean.
                boolean result = isHeld();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_isSpeakerphoneOn: {
                data.enforceInterface(DESCRIPTOR);
                // A separate code from isSpeakerOn, answered by its own method.
                boolean result = isSpeakerphoneOn();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_getNetworkType: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; int result.
                int result = getNetworkType();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getRegisterState: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments; int result.
                int result = getRegisterState();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getStatistics: {
                data.enforceInterface(DESCRIPTOR);
                long[] result = getStatistics();
                reply.writeNoException();
                // writeLongArray writes a length and then the elements. A null array is marked by
                // its length, so the Proxy's createLongArray gives null back.
                reply.writeLongArray(result);
                return true;
            }
            case TRANSACTION_setRingtone: {
                data.enforceInterface(DESCRIPTOR);
                // One int, passed to setRingtone as callId.
                int callId = data.readInt();
                setRingtone(callId);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getLineStatus: {
                data.enforceInterface(DESCRIPTOR);
                // One int in, one int out.
                int callLineId = data.readInt();
                int result = getLineStatus(callLineId);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_setMicGain: {
                data.enforceInterface(DESCRIPTOR);
                // One int argument.
                int gain = data.readInt();
                setMicGain(gain);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setMicMuted: {
                data.enforceInterface(DESCRIPTOR);
                // Nonzero means true.
                boolean micMuted = data.readInt() != 0;
                setMicMuted(micMuted);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_hangUpAll: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                hangUpAll();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setMessageCallback: {
                data.enforceInterface(DESCRIPTOR);
                // The caller's binder becomes a VoIPVideoCallback through that type's asInterface.
                VoIPVideoCallback callback = VoIPVideoCallback.VoIPVideoCallbackStub.asInterface(data.readStrongBinder());
                setMessageCallback(callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setAudioRoute: {
                data.enforceInterface(DESCRIPTOR);
                // One int argument.
                int audioRoute = data.readInt();
                setAudioRoute(audioRoute);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unhold: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                unhold();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_hold: {
                data.enforceInterface(DESCRIPTOR);
                // Only the token is read.
                hold();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setBitrate: {
                data.enforceInterface(DESCRIPTOR);
                // Two ints, read as callId and then callState.
                int callId = data.readInt();
                int callState = data.readInt();
                setBitrate(callId, callState);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_sendMessage: {
                data.enforceInterface(DESCRIPTOR);
                // Two ints followed by a string, in the order Proxy.sendMessage writes them.
                int callId = data.readInt();
                int callState = data.readInt();
                String message = data.readString();
                sendMessage(callId, callState, message);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setVideoEnabled: {
                data.enforceInterface(DESCRIPTOR);
                // Nonzero means true.
                boolean enable = data.readInt() != 0;
                setVideoEnabled(enable);
                reply.writeNoException();
                return true;
            }
            default:
                // Other codes go to Binder.onTransact, which handles the system transactions and
                // returns false for any code it does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side, used when the binder lives in another process. Each call obtains two pooled
         * Parcels, writes the token and arguments, transacts with flags 0 so it blocks for the
         * reply, and lets readException rethrow an exception reported by the service. The parcels
         * are recycled in finally.
         */
        private static class Proxy implements ISipClientRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so passing this Proxy through another binder call
                // sends the service's own binder.
                return remote;
            }

            @Override
            public boolean sendCommand(int cmd, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cmd);
                    // The presence flag lets onTransact tell a null Bundle from a parcelled one.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make a two-way call: the thread blocks until the service's
                    // onTransact has finished. A dead service process surfaces here as a
                    // RemoteException.
                    remote.transact(TRANSACTION_sendCommand, data, reply, 0);
                    // Consumes the header written by writeNoException, or throws the exception the
                    // service wrote in its place.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor getCaptureDescriptor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCaptureDescriptor, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag that onTransact wrote, and builds the descriptor
                    // only when it is 1.
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean transferCall(int offset, int size, long pts, long currentTimeMillis, boolean keyFrame) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Must stay in step with the reads in the transferCall case: offset, size,
                    // pts, currentTimeMillis and then keyFrame as 1 or 0.
                    data.writeInt(offset);
                    data.writeInt(size);
                    data.writeLong(pts);
                    data.writeLong(currentTimeMillis);
                    data.writeInt(keyFrame ? 1 : 0);
                    remote.transact(TRANSACTION_transferCall, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCameraInputFile(ParcelFileDescriptor descriptor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null descriptor is sent as a lone 0.
                    if (descriptor != null) {
                        data.writeInt(1);
                        descriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setCameraInputFile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addVideoCallback(VoIPCallCallback remoteCall) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or null when there is no callback, so the
                    // service can call back into this process.
                    data.writeStrongBinder(remoteCall != null ? remoteCall.asBinder() : null);
                    remote.transact(TRANSACTION_addVideoCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addMessageCallback(VoIPCaptureCallback remoteCapture) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the capture callback's binder, or null.
                    data.writeStrongBinder(remoteCapture != null ? remoteCapture.asBinder() : null);
                    remote.transact(TRANSACTION_addMessageCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAutoAnswer(boolean hold) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean named hold is sent as 1 or 0.
                    data.writeInt(hold ? 1 : 0);
                    remote.transact(TRANSACTION_setAutoAnswer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLocalPort(int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // width goes before height, the order the Stub reads them.
                    data.writeInt(width);
                    data.writeInt(height);
                    remote.transact(TRANSACTION_setLocalPort, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setJitterBuffer(int frameRate) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(frameRate);
                    remote.transact(TRANSACTION_setJitterBuffer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException has consumed the header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCallState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCallState, data, reply, 0);
                    reply.readException();
                    // Same reply layout as getState.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCallCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCallCount, data, reply, 0);
                    reply.readException();
                    // Returns the count sent back by the service.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendDtmf(String num) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null string is preserved across the call.
                    data.writeString(num);
                    remote.transact(TRANSACTION_sendDtmf, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments. The call still waits for the reply, so it returns only after
                    // the service finishes.
                    remote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSpeakerOn(boolean state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0.
                    data.writeInt(state ? 1 : 0);
                    remote.transact(TRANSACTION_setSpeakerOn, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVolume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVolume, data, reply, 0);
                    reply.readException();
                    // Reads the int result after the header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEchoCancel(boolean state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0.
                    data.writeInt(state ? 1 : 0);
                    remote.transact(TRANSACTION_setEchoCancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clear() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_clear, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreviewSurface(Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag, then the Surface when there is one.
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setPreviewSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRenderSurface(Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same encoding as setPreviewSurface, under its own code.
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setRenderSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void renderFrame(long buffer, Surface surface, Rect rect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The long goes first, then each nullable object with its own presence flag,
                    // in the order onTransact reads them.
                    data.writeLong(buffer);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (rect != null) {
                        data.writeInt(1);
                        rect.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_renderFrame, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVideoSize(int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // width goes before height.
                    data.writeInt(width);
                    data.writeInt(height);
                    remote.transact(TRANSACTION_setVideoSize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isLineActive(int aecType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(aecType);
                    remote.transact(TRANSACTION_isLineActive, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_reconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTransport(int transport) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(transport);
                    remote.transact(TRANSACTION_setTransport, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMuted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isMuted, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int makeCall(String uri, boolean audioOnly) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The uri string goes before the audioOnly flag; the service's int result is
                    // returned unchanged.
                    data.writeString(uri);
                    data.writeInt(audioOnly ? 1 : 0);
                    remote.transact(TRANSACTION_makeCall, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void answerCall(int callId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(callId);
                    remote.transact(TRANSACTION_answerCall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isCalling() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isCalling, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setHoldTone(boolean hold) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0.
                    data.writeInt(hold ? 1 : 0);
                    remote.transact(TRANSACTION_setHoldTone, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_stopRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_startRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCodec(int callId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(callId);
                    remote.transact(TRANSACTION_setCodec, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSpeakerOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isSpeakerOn, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isHeld() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isHeld, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSpeakerphoneOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isSpeakerphoneOn, data, reply, 0);
                    reply.readException();
                    // Uses its own code, separate from isSpeakerOn.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNetworkType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getNetworkType, data, reply, 0);
                    reply.readException();
                    // Reads the int result after the header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getRegisterState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getRegisterState, data, reply, 0);
                    reply.readException();
                    // Reads the int result after the header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long[] getStatistics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatistics, data, reply, 0);
                    reply.readException();
                    // createLongArray reads the length prefix and returns a new array, or null
                    // when the service sent null.
                    return reply.createLongArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRingtone(int callId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(callId);
                    remote.transact(TRANSACTION_setRingtone, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getLineStatus(int callLineId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(callLineId);
                    remote.transact(TRANSACTION_getLineStatus, data, reply, 0);
                    reply.readException();
                    // Sends the line id and returns the service's int.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMicGain(int gain) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(gain);
                    remote.transact(TRANSACTION_setMicGain, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMicMuted(boolean micMuted) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0.
                    data.writeInt(micMuted ? 1 : 0);
                    remote.transact(TRANSACTION_setMicMuted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hangUpAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_hangUpAll, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMessageCallback(VoIPVideoCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_setMessageCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAudioRoute(int audioRoute) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int.
                    data.writeInt(audioRoute);
                    remote.transact(TRANSACTION_setAudioRoute, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unhold() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_unhold, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hold() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments.
                    remote.transact(TRANSACTION_hold, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBitrate(int callId, int callState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // callId goes before callState.
                    data.writeInt(callId);
                    data.writeInt(callState);
                    remote.transact(TRANSACTION_setBitrate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(int callId, int callState, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(callId);
                    data.writeInt(callState);
                    // The string goes last, after the two ints, as the Stub expects.
                    data.writeString(message);
                    remote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVideoEnabled(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0.
                    data.writeInt(enable ? 1 : 0);
                    remote.transact(TRANSACTION_setVideoEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    boolean sendCommand(int cmd, Bundle extras) throws RemoteException;

    ParcelFileDescriptor getCaptureDescriptor() throws RemoteException;

    boolean transferCall(int offset, int size, long pts, long currentTimeMillis, boolean keyFrame) throws RemoteException;

    void setCameraInputFile(ParcelFileDescriptor descriptor) throws RemoteException;

    void addVideoCallback(VoIPCallCallback remoteCall) throws RemoteException;

    void addMessageCallback(VoIPCaptureCallback remoteCapture) throws RemoteException;

    void setAutoAnswer(boolean hold) throws RemoteException;

    void setLocalPort(int width, int height) throws RemoteException;

    void setJitterBuffer(int frameRate) throws RemoteException;

    int getState() throws RemoteException;

    int getCallState() throws RemoteException;

    int getCallCount() throws RemoteException;

    void sendDtmf(String num) throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void setSpeakerOn(boolean state) throws RemoteException;

    int getVolume() throws RemoteException;

    void setEchoCancel(boolean state) throws RemoteException;

    void destroy() throws RemoteException;

    void clear() throws RemoteException;

    void setPreviewSurface(Surface surface) throws RemoteException;

    void setRenderSurface(Surface surface) throws RemoteException;

    void renderFrame(long buffer, Surface surface, Rect rect) throws RemoteException;

    void setVideoSize(int width, int height) throws RemoteException;

    boolean isLineActive(int aecType) throws RemoteException;

    void reconnect() throws RemoteException;

    void setTransport(int transport) throws RemoteException;

    boolean isMuted() throws RemoteException;

    int makeCall(String uri, boolean audioOnly) throws RemoteException;

    void answerCall(int callId) throws RemoteException;

    boolean isCalling() throws RemoteException;

    void setHoldTone(boolean hold) throws RemoteException;

    void stopRecording() throws RemoteException;

    void startRecording() throws RemoteException;

    void setCodec(int callId) throws RemoteException;

    boolean isSpeakerOn() throws RemoteException;

    boolean isHeld() throws RemoteException;

    boolean isSpeakerphoneOn() throws RemoteException;

    int getNetworkType() throws RemoteException;

    int getRegisterState() throws RemoteException;

    long[] getStatistics() throws RemoteException;

    void setRingtone(int callId) throws RemoteException;

    int getLineStatus(int callLineId) throws RemoteException;

    void setMicGain(int gain) throws RemoteException;

    void setMicMuted(boolean micMuted) throws RemoteException;

    void hangUpAll() throws RemoteException;

    void setMessageCallback(VoIPVideoCallback callback) throws RemoteException;

    void setAudioRoute(int audioRoute) throws RemoteException;

    void unhold() throws RemoteException;

    void hold() throws RemoteException;

    void setBitrate(int callId, int callState) throws RemoteException;

    void sendMessage(int callId, int callState, String message) throws RemoteException;

    void setVideoEnabled(boolean enable) throws RemoteException;

}
