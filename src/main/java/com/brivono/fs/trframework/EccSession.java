/*
 * Carries a broker session over the ECC protocol. Outgoing bytes are wrapped by
 * AppHelper.encodeSessionMessage with the session context, and replies are unwrapped by
 * decodeSessionMessage. parseResponse turns the unwrapped body into the protobuf message expected
 * for the current command. Legacy device commands are tunnelled inside a protobuf wrapper, and
 * checkLegacyReply checks their inner reply before the caller sees it. abort marks the context
 * state 4 before handing over to the base session.
 */
package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;

import helpers.AppHelper;

import codec.DecodeResult;

public final class EccSession extends BrokerSession {

    public static final int DEFAULT_VALUE = 0;

    public EccSession(AdvertisementPacket packet) {
        super(packet);
    }

    @Override
    public final void parseResponse(byte[] respBytes, TRBrokerSession.BrokerMessageResponseDelegate delegate) {
        // The first two bytes are not part of the protobuf body, and anything shorter fails with
        // 39441 and no message. Example: a 5-byte response parses bytes 2 to 4. Exactly 2 bytes
        // gives an empty body, which protobuf parses to a message with default values.
        if (respBytes == null || respBytes.length < 2) {
            delegate.onComplete(resolveStatus(39441), null);
        } else {
            int respLen = respBytes.length - 2;
            byte[] respFw = new byte[respLen];
            System.arraycopy(respBytes, 2, respFw, 0, respLen);
            GeneratedMessageLite retObj = null;
            int status = 0;
            // The parser is picked by the current command's expected response type. An unknown
            // type still reports 0 with retObj null, so delegates must null-check; a body that
            // does not parse reports 39426.
            switch (context.header.replyType) {
                case 137:
                    try {
                        retObj = NextGenProtocol.ProcessLegacyDeviceResponseInEccMode.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
                case 129:
                    try {
                    	retObj = NextGenProtocol.ConnectResponseInEccMode.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
                case 133:
                    try {
                    	retObj = NextGenProtocol.AuthorizeWithDeviceModuleCodeResponseInEccMode.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
                case 131:
                    try {
                    	retObj = NextGenProtocol.AuthorizeWithUserPinCodeResponseInEccMode.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
                case 135:
                    try {
                    	retObj = NextGenProtocol.UpdateEnvironmentPublicKeyResponseInEccMode.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
                case 147:
                    try {
                    	retObj = NextGenProtocol.RequestDevicePublicInfoResponse.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
                case 149:
                    try {
                    	retObj = NextGenProtocol.ProvisionDeviceWithNewPayloadResponse.parseFrom(respFw);
                    } catch(Exception ex) {
                        status = resolveStatus(39426);
                    }
                    break;
            }
            delegate.onComplete(status, retObj);
        }
    }

    @Override
    public final void decodeResponse(byte[] respBytes, CallbackAdapter callback) {
        DecodeResult status = AppHelper.decodeSessionMessage(context, respBytes);
        BrokerSession.notifyResponse(callback, status.error, status.data);
    }

    @Override
    public final byte[] encodePayload(byte[] requestBytes) {
        return AppHelper.encodeSessionMessage(context, requestBytes);
    }

    @Override
    public final void resetSession() {
        SessionManager.getInstance();
        throw null;
    }

    @Override
    public final void closeSession() {
        SessionManager.getInstance();
        throw null;
    }

    @Override
    public final void handleError(StatusCallback callback) {
        // Reports status 0 to the callback and changes no session state.
        StatusCallback.notifySafely(callback, 0);
    }

    @Override
    public final void abort(StatusCallback callback) {
        // The state is set before the base abort runs, so anything the base class sends already
        // sees state 4.
        context.state = 4;
        // inferred: CloseConnection as the plain session's abort sends it, wrapped the ECC way
        super.abort(callback);
    }

    @Override
    public final void sendLegacyCommand(PacketBuilder command, ByteResponseCallback callback) {
        // The whole legacy packet travels as bytes inside ProcessLegacyDeviceCommandInEccMode,
        // reusing command.sequence.
        if (command != null) {
            NextGenProtocol.ProcessLegacyDeviceCommandInEccMode request =
            	NextGenProtocol.ProcessLegacyDeviceCommandInEccMode.newBuilder().setLegacyCommand(ByteString.copyFrom(command.toByteArray())).build();
            PacketBuilder prb = new PacketBuilder(NextGenProtocol.TypeMsg.ProcessLegacyDeviceCommandTypeMsg, NextGenProtocol.TypeMsg.ProcessLegacyDeviceResponseTypeMsg, command.sequence);
            prb.writeBytes(request.toByteArray());
            // The inner reply is checked only when the transport status is 0 and a reply exists;
            // otherwise the transport status passes through. The raw reply is forwarded in either
            // case.
            sendMessage(prb, new BrokerResponseAdapter((status, reply) -> BrokerSession.notifyResponse(callback,
                    status == 0 && reply != null ? checkLegacyReply(command, reply) : status, reply), 1));
        } else {
            // A null command reports 39679 with no data and sends nothing.
            BrokerSession.notifyResponse(callback, 39679, null);
        }
    }

    // The lock's reply inside is checked against the legacy command as a plain session checks it
    // (CallbackAdapter.onResponse): too short 39426, another command 39427, an error 36864 + code.
    static int checkLegacyReply(PacketBuilder command, byte[] reply) {
        if (reply.length < 2) {
            return 39426;
        }
        // Example: a reply whose first byte equals command.replyType and whose second byte is 5
        // returns 36869. The same first byte with a second byte of 0 returns 0, and so does a
        // first byte equal to baseType.
        int code = reply[0] & 255;
        if (code != command.baseType && code != command.replyType) {
            return 39427;
        }
        return code == command.replyType && reply[1] != 0 ? 36864 + (reply[1] & 255) : 0;
    }
}
