package app.kodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.model.Counter;
import app.model.Metadata;
import app.model.NamePair;
import app.model.PlaybackState;
import app.rpc.JsonRpcRequestQueue;
import app.rpc.commands.GetActivePlayersRequest;
import app.rpc.video.VideoIdExtractor;
import stubs.kodi.KodiStandIn;

/**
 * J4, the Kodi link, and the rules of PlayerCommands and the JSON-RPC classes, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KodiLinkTest extends KodiTestBase {

    /** J4: while Kodi is down the connection retries; then it authenticates and opens the socket. */
    @Test
    public void retriesUntilKodiAnswersThenAuthenticatesAndListens() throws Exception {
        int port = kodi.getHttpPort();
        // With Kodi stopped, every connection attempt fails until the restart below.
        kodi.stop();
        settings("USERNAME", "kodi", "PASSWORD", "secret");
        final List<String> replies = new ArrayList<>();
        KodiConnection.connectWithRetry(new ResponseHandler() {
            @Override
            public void onResponse(String body) {
                replies.add(body);
            }
        });
        // After a second of real time with Kodi down, no body has reached the handler.
        Thread.sleep(1000);
        assertTrue(replies.isEmpty());

        // Restarting on the same port with credentials that match USERNAME and PASSWORD lets a
        // later retry get through.
        kodi = KodiStandIn.start(port, "kodi", "secret");
        waitFor("the retry to get through", () -> !replies.isEmpty());
        waitFor("the notification socket", () -> kodi.getWebSocketClientCount() > 0);
    }

    /** Kodi asks for a password but no username is set: no credentials go out, settings open. */
    @Test
    public void emptyUsernameLeadsToSettings() throws Exception {
        kodi.stop();
        kodi = KodiStandIn.start(0, "kodi", "secret");
        settings("PORT", String.valueOf(kodi.getHttpPort()), "USERNAME", "", "PASSWORD", "secret");
        final List<String> opened = new ArrayList<>();
        // The listener records which of its two callbacks fires.
        ResponseHandler.register(new ResponseHandler.Listener() {
            @Override
            public void connectToKodi() {
                opened.add("connect");
            }

            @Override
            public void openSettings() {
                opened.add("settings");
            }
        });
        final List<Counter[]> players = new ArrayList<>();
        // The request gets no answer while authentication fails, so players must stay empty.
        new GetActivePlayersRequest().send(players::add);

        waitFor("settings to open", () -> opened.contains("settings"));
        assertEquals("Authentication required", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    /** Batch replies carry the same id: each is matched to its request by position. */
    @Test
    public void batchRepliesAreMatchedByPosition() throws Exception {
        queueOnKodi("aaa", "bbb");
        // Opening position 1 starts the second queued item, "bbb".
        rpc("Player.Open", "{'item':{'playlistid':1,'position':1}}");
        final List<JsonRpcRequestQueue.Results> results = new ArrayList<>();
        PlayerCommands.getNowPlaying(results::add);

        waitFor("the batch reply", () -> !results.isEmpty());
        // Both parts of the one batch reply come back in a single Results, and each is picked out
        // by its class.
        Metadata item = results.get(0).get(Metadata.class);
        PlaybackState state = results.get(0).get(PlaybackState.class);
        assertEquals("Video bbb", item.getDisplayName());
        assertTrue(item.duration >= 60);
        assertEquals(1, state.position);
        assertEquals(1, state.speed);
    }

    /** A move walks the item with adjacent swaps: forward onto the target, backward to after it. */
    @Test
    public void moveItemRangeSwapsAlong() throws Exception {
        // Forward move from 0 to 3: a swaps with b, then c, then d, giving b, c, d, a, e.
        queueOnKodi("a", "b", "c", "d", "e");
        final List<Object> done = new ArrayList<>();
        PlayerCommands.moveItemRange(0, 3, done::add);
        waitFor("the forward move", () -> done.size() == 1);
        assertEquals(list("b", "c", "d", "a", "e"), kodiIds());

        // Backward move from 4 to 1: e swaps with a, then with d, and stops at index 2, just after
        // the target, giving b, c, e, d, a.
        PlayerCommands.moveItemRange(4, 1, done::add);
        waitFor("the backward move", () -> done.size() == 2);
        assertEquals(list("b", "c", "e", "d", "a"), kodiIds());
    }

    /** The playing item is never removed; another one is. */
    @Test
    public void removeVideoRefusesThePlayingItem() throws Exception {
        queueOnKodi("a", "b", "c");
        // Position 1, "b", is now playing.
        rpc("Player.Open", "{'item':{'playlistid':1,'position':1}}");
        final List<Boolean> answers = new ArrayList<>();
        PlayerCommands.removeVideo(1, answers::add);
        waitFor("the refusal", () -> answers.size() == 1);
        PlayerCommands.removeVideo(2, answers::add);
        waitFor("the removal", () -> answers.size() == 2);

        // Removing index 1 is refused (false). Removing index 2 takes out "c" (true), which leaves
        // a and b.
        assertEquals(list(false, true), answers);
        assertEquals(list("a", "b"), kodiIds());
    }

    /** Ids come from the file's query (video_id, then videoid), else from the thumbnail's path. */
    @Test
    public void videoIdExtractorReadsFileThenThumbnail() {
        // Cases in order: a video_id query, a videoid query, a file with no id whose
        // percent-encoded thumbnail URL carries the id after "vi", and a file with neither.
        NamePair[] items = {
                item("plugin://plugin.video.youtube/play/?video_id=one", null),
                item("plugin://plugin.video.youtube/?action=play_video&videoid=two", null),
                item("plugin://x/", "image://https%3a%2f%2fi.ytimg.com%2fvi%2fthree%2fhqdefault.jpg/"),
                item("mailto:nobody", null)};
        assertEquals(list("one", "two", "three", "NO_VIDEO_ID"), new VideoIdExtractor(items).extractAll());
    }

    /**
     * Builds a NamePair with only the file and thumbnail fields set, since those are all the
     * extractor reads here.
     */
    private static NamePair item(String file, String thumbnail) {
        NamePair pair = new NamePair();
        pair.file = file;
        pair.thumbnail = thumbnail;
        return pair;
    }
}
