/*
 * Stand-in for Play Games' LeaderboardsClient: the game's leaderboards, kept by the server with
 * every score any player submitted. A page ranks each player's best score in the time span
 * (0 daily: the last day, 1 weekly: the last 7 days, 2 all time), larger first; all players
 * count, whatever the collection asked. A leaderboard exists once a score was submitted to it.
 * The leaderboard windows are Intents the activity starts.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every submission in GamesServer's shared leaderboard map: submitScoreImmediate compares
 * the new score with the player's best in each of the three spans and then appends it. Each load
 * re-ranks from that list by taking each player's best in-span score, sorting larger first, and
 * cutting a page whose ranks are list positions plus one.
 */
public class LeaderboardsClient {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int PAGE_NEXT = 0;

    /** One loaded page of scores. */
    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return GamesServer.call(account, p -> new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        return GamesServer.call(account, p -> new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId).putExtra("timeSpan", timeSpan));
    }

    public void submitScore(String leaderboardId, long score, String scoreTag) {
        submitScoreImmediate(leaderboardId, score, scoreTag);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score, String scoreTag) {
        return GamesServer.call(account, p -> {
            List<GamesServer.ScoreEntry> all = GamesServer.leaderboards.computeIfAbsent(leaderboardId, id -> new ArrayList<>());
            ScoreSubmissionData.Result[] results = new ScoreSubmissionData.Result[3];
            for (int span = 0; span < 3; span++) {
                GamesServer.ScoreEntry best = best(p.playerId, all, span);
                results[span] = best == null || score > best.rawScore ? new ScoreSubmissionData.Result(score, scoreTag, true)
                        : new ScoreSubmissionData.Result(best.rawScore, best.scoreTag, false);
            }
            all.add(new GamesServer.ScoreEntry(p.playerId, p.toPlayer().getDisplayName(), score, scoreTag));
            return new ScoreSubmissionData(leaderboardId, p.playerId, results);
        });
    }

    public Task<AnnotatedData<Leaderboard>> loadLeaderboardMetadata(String leaderboardId, boolean forceReload) {
        return GamesServer.call(account, p -> {
            existing(leaderboardId);
            return new AnnotatedData<>(new Leaderboard(leaderboardId));
        });
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        return GamesServer.call(account, p -> {
            List<Leaderboard> list = new ArrayList<>();
            for (String id : GamesServer.leaderboards.keySet()) {
                list.add(new Leaderboard(id));
            }
            return new AnnotatedData<>(new LeaderboardBuffer(list));
        });
    }

    /** The player's best score in the span, or null when the player has none there. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        return GamesServer.call(account, p -> {
            List<GamesServer.ScoreEntry> ranking = ranking(existing(leaderboardId), timeSpan);
            int at = indexOf(ranking, p.playerId);
            return new AnnotatedData<>(at < 0 ? null : page(ranking, leaderboardId, timeSpan, at, 1).iterator().next());
        });
    }

    /**
     * In this stub, maxResults is never checked and forceReload is ignored. The public client
     * documents maxResults as 1 to 25.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        return GamesServer.call(account, p ->
                scores(page(ranking(existing(leaderboardId), timeSpan), leaderboardId, timeSpan, 0, maxResults)));
    }

    /** The page with the player's score in its middle; the top page when the player has none. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        return GamesServer.call(account, p -> {
            List<GamesServer.ScoreEntry> ranking = ranking(existing(leaderboardId), timeSpan);
            int start = Math.max(0, indexOf(ranking, p.playerId) - maxResults / 2);
            return scores(page(ranking, leaderboardId, timeSpan, start, maxResults));
        });
    }

    /** The page after (pageDirection 0) or before (1) the given one, ranked anew. */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        return GamesServer.call(account, p -> {
            int start = pageDirection == PAGE_NEXT ? buffer.getStart() + buffer.getSize() : Math.max(0, buffer.getStart() - maxResults);
            int end = pageDirection == PAGE_NEXT ? start + maxResults : buffer.getStart();
            List<GamesServer.ScoreEntry> ranking = ranking(existing(buffer.getLeaderboardId()), buffer.getTimeSpan());
            return scores(page(ranking, buffer.getLeaderboardId(), buffer.getTimeSpan(), start, end - start));
        });
    }

    private static List<GamesServer.ScoreEntry> existing(String leaderboardId) {
        List<GamesServer.ScoreEntry> all = GamesServer.leaderboards.get(leaderboardId);
        if (all == null) {
            throw new IllegalArgumentException("Unknown leaderboard: " + leaderboardId);
        }
        return all;
    }

    private static boolean inSpan(GamesServer.ScoreEntry entry, int timeSpan) {
        long age = System.currentTimeMillis() - entry.timestamp;
        // These windows roll back from the current moment. The public service instead resets daily
        // and weekly leaderboards at fixed times.
        return timeSpan == 2 || age < (timeSpan == 0 ? DAY : 7 * DAY);
    }

    private static GamesServer.ScoreEntry best(String playerId, List<GamesServer.ScoreEntry> all, int timeSpan) {
        GamesServer.ScoreEntry best = null;
        for (GamesServer.ScoreEntry entry : all) {
            if (entry.playerId.equals(playerId) && inSpan(entry, timeSpan) && (best == null || entry.rawScore > best.rawScore)) {
                best = entry;
            }
        }
        return best;
    }

    /** Each player's best score in the span, best first. */
    private static List<GamesServer.ScoreEntry> ranking(List<GamesServer.ScoreEntry> all, int timeSpan) {
        Map<String, GamesServer.ScoreEntry> bests = new LinkedHashMap<>();
        for (GamesServer.ScoreEntry entry : all) {
            bests.putIfAbsent(entry.playerId, best(entry.playerId, all, timeSpan));
        }
        List<GamesServer.ScoreEntry> ranking = new ArrayList<>();
        for (GamesServer.ScoreEntry best : bests.values()) {
            if (best != null) {
                ranking.add(best);
            }
        }
        ranking.sort((a, b) -> Long.compare(b.rawScore, a.rawScore));
        return ranking;
    }

    private static int indexOf(List<GamesServer.ScoreEntry> ranking, String playerId) {
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).playerId.equals(playerId)) {
                return i;
            }
        }
        return -1;
    }

    private static LeaderboardScoreBuffer page(List<GamesServer.ScoreEntry> ranking, String leaderboardId, int timeSpan, int start, int count) {
        List<LeaderboardScore> page = new ArrayList<>();
        for (int i = start; i < Math.min(ranking.size(), start + count); i++) {
            GamesServer.ScoreEntry entry = ranking.get(i);
            // Tied scores get consecutive ranks here, in the order the sort leaves them.
            page.add(new LeaderboardScore(i + 1, entry.rawScore, entry.scoreTag, entry.timestamp, entry.displayName));
        }
        return new LeaderboardScoreBuffer(page, leaderboardId, timeSpan, start);
    }

    private static AnnotatedData<LeaderboardScores> scores(LeaderboardScoreBuffer page) {
        return new AnnotatedData<>(new LeaderboardScores(page));
    }
}
