// Stand-in for youtube-source (not served by any registry reachable here). YouTube can't be reached from this
// machine, so a watch link (youtube.com/watch?v=…, youtu.be/…) is loaded from the YouTube stand-in at the address
// in belvora.youtube.api: the video's title and channel from /videos, its audio from /audio/<id>, which lavaplayer's
// HTTP source decodes. The track keeps the watch link as its URI; other identifiers go on to the other sources.
package dev.lavalink.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeAudioSourceManager implements AudioSourceManager {
    private static final Pattern WATCH_LINK =
            Pattern.compile("^https?://(?:(?:www\\.|m\\.)?youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([A-Za-z0-9_-]+)");

    private final HttpAudioSourceManager http = new HttpAudioSourceManager();

    @Override
    public String getSourceName() {
        return "youtube";
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        Matcher link = WATCH_LINK.matcher(reference.identifier);
        if (!link.find()) return null;
        String api = System.getProperty("belvora.youtube.api", "https://www.googleapis.com/youtube/v3");
        JsonArray items;
        try (InputStreamReader in = new InputStreamReader(
                URI.create(api + "/videos?part=snippet&id=" + link.group(1)).toURL().openStream(), StandardCharsets.UTF_8)) {
            items = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("items");
        } catch (Exception e) {
            throw new FriendlyException("Loading the video from YouTube failed.", FriendlyException.Severity.SUSPICIOUS, e);
        }
        if (items.isEmpty()) return AudioReference.NO_TRACK;
        JsonObject snippet = items.get(0).getAsJsonObject().getAsJsonObject("snippet");
        AudioItem audio = http.loadItem(manager, new AudioReference(api + "/audio/" + link.group(1), null));
        if (!(audio instanceof HttpAudioTrack probed)) return AudioReference.NO_TRACK;
        AudioTrackInfo info = new AudioTrackInfo(snippet.get("title").getAsString(), snippet.get("channelTitle").getAsString(),
                probed.getDuration(), probed.getIdentifier(), false, reference.identifier);
        return new HttpAudioTrack(info, probed.getContainerTrackFactory(), http);
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return false;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) {}

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return null;
    }

    @Override
    public void shutdown() {}
}
