// Stand-in for Firebase messaging's MessagingClientEventExtension (a protobuf-lite message in an
// AAR): field 1 carries the encoded client event.
package com.google.firebase.messaging.reporting;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class MessagingClientEventExtension {
    private final byte[] messagingClientEvent;

    public MessagingClientEventExtension(byte[] messagingClientEvent) {
        this.messagingClientEvent = messagingClientEvent;
    }

    public byte[] toByteArray() {
        ByteString event = ByteString.copyFrom(messagingClientEvent);
        byte[] out = new byte[CodedOutputStream.computeBytesSize(1, event)];
        CodedOutputStream stream = CodedOutputStream.newInstance(out);
        try {
            stream.writeBytes(1, event);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
