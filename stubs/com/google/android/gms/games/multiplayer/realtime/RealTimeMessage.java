/*
 * Stand-in for Play Games' RealTimeMessage: bytes one participant of a room sent to another.
 */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {

    private final String senderParticipantId;
    private final byte[] messageData;
    private final boolean reliable;

    public RealTimeMessage(String senderParticipantId, byte[] messageData, boolean reliable) {
        this.senderParticipantId = senderParticipantId;
        this.messageData = messageData;
        this.reliable = reliable;
    }

    public String getSenderParticipantId() {
        return senderParticipantId;
    }

    public byte[] getMessageData() {
        return messageData;
    }

    public boolean isReliable() {
        return reliable;
    }
}
