/*
 * Stand-in for Play Games' TurnBasedMatchConfig: what a match is created with, the players to
 * invite, auto-match criteria and the variant.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public class TurnBasedMatchConfig {

    private final int variant;
    private final ArrayList<String> invitedPlayerIds;
    private final Bundle autoMatchCriteria;

    private TurnBasedMatchConfig(Builder builder) {
        this.variant = builder.variant;
        this.invitedPlayerIds = new ArrayList<>(builder.invitedPlayerIds);
        this.autoMatchCriteria = builder.autoMatchCriteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVariant() {
        return variant;
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return new ArrayList<>(invitedPlayerIds);
    }

    public Bundle getAutoMatchCriteria() {
        return autoMatchCriteria;
    }

    public static final class Builder {
        private int variant = -1;
        private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
        private Bundle autoMatchCriteria;

        private Builder() {
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            invitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            this.autoMatchCriteria = criteria;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(this);
        }
    }
}
