/*
 * Stand-in for Play Games' RoomConfig: what a room is created or joined with, the players to
 * invite or the invitation to accept, auto-match criteria, the variant, and the callbacks and
 * message listener the room reports to.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {

    private final Builder builder;

    /**
     * The config keeps the Builder itself, so setters called after build() still change a config
     * already built. Play Games copies the settings when it builds.
     */
    private RoomConfig(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder(RoomUpdateCallback callback) {
        return new Builder(callback);
    }

    /** Criteria to fill a room or a match with players the server picks. */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public RoomUpdateCallback getRoomUpdateCallback() {
        return builder.roomUpdateCallback;
    }

    public RoomStatusUpdateCallback getRoomStatusUpdateCallback() {
        return builder.roomStatusUpdateCallback;
    }

    public OnRealTimeMessageReceivedListener getOnMessageReceivedListener() {
        return builder.messageListener;
    }

    public int getVariant() {
        return builder.variant;
    }

    public String getInvitationId() {
        return builder.invitationId;
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return new ArrayList<>(builder.invitedPlayerIds);
    }

    public Bundle getAutoMatchCriteria() {
        return builder.autoMatchCriteria;
    }

    public static final class Builder {
        private final RoomUpdateCallback roomUpdateCallback;
        private RoomStatusUpdateCallback roomStatusUpdateCallback;
        private OnRealTimeMessageReceivedListener messageListener;
        private int variant = -1;
        private String invitationId;
        private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
        private Bundle autoMatchCriteria;

        private Builder(RoomUpdateCallback roomUpdateCallback) {
            this.roomUpdateCallback = roomUpdateCallback;
        }

        public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback) {
            this.roomStatusUpdateCallback = callback;
            return this;
        }

        public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener) {
            this.messageListener = listener;
            return this;
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            this.invitationId = invitationId;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            invitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            this.autoMatchCriteria = criteria;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
