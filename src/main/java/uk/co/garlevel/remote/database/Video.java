/*
 * Holds one video's metadata, built from an API model item or read back from the local cache, and
 * formats parts of it for display. fromItem copies fields from the API model, and mapByVideoId
 * indexes the results by id. getDurationSeconds turns an ISO 8601 duration string into seconds.
 * getViewCountText shortens the view count through formatCount and the ABBREVIATIONS table.
 * Equality is by video id, and a Video also counts as equal to a String holding its id.
 */
package uk.co.garlevel.remote.database;

import com.google.api.client.util.DateTime;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class Video {

  /**
   * Starts as "N/A" until setVideoId replaces it. equals and hashCode both read it, so it must not
   * be null.
   */
  private String videoId = "N/A";

  private String title;

  /**
   * The local time this video was added, used to expire items after 5 days.
   */
  private DateTime dateAdded = new DateTime(System.currentTimeMillis());

  private String channelId;

  private String channelTitle;

  private DateTime publishedAt;

  private String duration;

  private BigInteger viewCount;

  private String thumbnailUrl;

  private String description;

  /**
   * Suffixes used when abbreviating view counts. For example "126k".
   */
  private static final NavigableMap<Long, String> ABBREVIATIONS = new TreeMap<Long, String>();
  static {
    // Keys are ascending powers of 1000. formatCount takes floorEntry, the largest key not above
    // the value, so 126400 maps to 1000 and "k".
    ABBREVIATIONS.put(1000L, "k");
    ABBREVIATIONS.put(1000000L, "M");
    ABBREVIATIONS.put(1000000000L, "G");
    ABBREVIATIONS.put(1000000000000L, "T");
    ABBREVIATIONS.put(1000000000000000L, "P");
    ABBREVIATIONS.put(1000000000000000000L, "E");
  }

  /**
   * Entries are keyed by video id, and when two items share an id the later one replaces the
   * earlier. An empty list gives an empty map.
   */
  public static Map<String, Video> mapByVideoId(List<com.google.api.services.youtube.model.Video> items) {
    Map<String, Video> videos = new HashMap<>();
    for (com.google.api.services.youtube.model.Video item : items) {
      Video video = Video.fromItem(item);
      videos.put(video.getVideoId(), video);
    }
    return videos;
  }

  /**
   * Duration "PT0H0S" parses to 0 in getDurationSeconds. The zero view count formats as "0 views".
   */
  public static Video placeholder() {
    Video video = new Video();
    video.setVideoId("N/A");
    video.setTitle("N/A");
    video.setTitle("N/A");
    video.setDuration("PT0H0S");
    video.setViewCount(BigInteger.ZERO);
    return video;
  }

  public void setChannelTitle(String channelTitle) {
    this.channelTitle = channelTitle;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  /**
   * Returns true for another Video with the same id, or for a String equal to this id. Anything
   * else, including null, gives false. The String case works in one direction only, since
   * String.equals never matches a Video.
   */
  @Override
  public boolean equals(Object other) {
    if (other == null)
      return false;

    if (Video.class.isAssignableFrom(other.getClass())) {
      if (((Video) other).getVideoId().equals(getVideoId())) {
        return true;
      }
    } else if (String.class.isAssignableFrom(other.getClass())) {
      if (((String) other).equals(getVideoId())) {
        return true;
      }
    }
    return false;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  /**
   * Parses the time part of an ISO 8601 duration by finding the T, H, M and S markers and reading
   * the digits between them. For "PT1H2M3S", T=1, H=3, M=5 and S=7, so the result is 3600*1 + 60*2
   * + 3 = 3723. A missing unit counts as zero. duration must be non-null, and anything before T is
   * not read.
   */
  public int getDurationSeconds() {
    String theDuration = duration;
    int start = theDuration.indexOf('T');
    int h = theDuration.indexOf('H');
    int m = theDuration.indexOf('M');
    int s = theDuration.indexOf('S');

    int hours;
    int mins;
    int secs;

    // Eight cases follow, one for each combination of H, M and S being present. Each reads a unit
    // starting just after the previous marker that exists.
    if (h == -1) {
      if (m == -1) {
        if (s == -1) {
          return 0;
        }
        secs = Integer.parseInt(theDuration.substring(start+1, s));
        return secs;
      }
      if (s == -1) {
        mins = 60 * Integer.parseInt(theDuration.substring(start+1, m));
        return mins;
      }

      mins = (60 * Integer.parseInt(theDuration.substring(start+1, m)));
      secs = Integer.parseInt(theDuration.substring(m+1, s));
      return mins + secs;
    }
    if (m == -1) {
      if (s == -1) {
        hours = 3600 * Integer.parseInt(theDuration.substring(start+1, h));
        return hours;
      }
      hours = (3600 * Integer.parseInt(theDuration.substring(start+1, h)));
      secs = Integer.parseInt(theDuration.substring(h+1, s));
      return hours + secs;
    }
    if (s == -1) {
      hours = (3600 * Integer.parseInt(theDuration.substring(start+1, h)));
      mins = (60 * Integer.parseInt(theDuration.substring(h+1, m)));
      return hours + mins;
    }
    hours = (3600 * Integer.parseInt(theDuration.substring(start+1, h)));
    mins = (60 * Integer.parseInt(theDuration.substring(h+1, m)));
    secs = Integer.parseInt(theDuration.substring(m+1, s));
    return hours + mins + secs;
  }

  /**
   * The hash depends only on the id, so Videos that equals matches get the same hash.
   */
  @Override
  public int hashCode() {
    return videoId.length();
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public String getTitle() {
    return title;
  }

  public String getVideoId() {
    return videoId;
  }

  public BigInteger getViewCount() {
    return viewCount;
  }

  public void setPublishedAt(DateTime publishedAt) {
    this.publishedAt = publishedAt;
  }

  public DateTime getDateAdded() {
    return dateAdded;
  }

  public String getDescription() {
    return description;
  }

  public String getDuration() {
    return duration;
  }

  /**
   * A null count gives "Unknown views"; otherwise 1500, for example, becomes "1.5k views".
   */
  public String getViewCountText() {
    if (viewCount == null) {
      return "Unknown views";
    }
    return formatCount(viewCount.longValue()) + " views";
  }

  public DateTime getPublishedAt() {
    return publishedAt;
  }

  public String getChannelTitle() {
    return channelTitle;
  }

  /**
   * Snippet, content details, statistics and the default thumbnail are dereferenced without
   * checks, so the item must have each of them.
   */
  public static Video fromItem(com.google.api.services.youtube.model.Video item) {
    Video result = new Video();
    result.setVideoId(item.getId());
    result.setTitle(item.getSnippet().getTitle());
    result.setChannelId(item.getSnippet().getChannelId());
    result.setChannelTitle(item.getSnippet().getChannelTitle());
    result.setPublishedAt(item.getSnippet().getPublishedAt());
    result.setDuration(item.getContentDetails().getDuration());
    result.setViewCount(item.getStatistics().getViewCount());
    result.setThumbnailUrl(item.getSnippet().getThumbnails().getDefault().getUrl());
    result.setDescription(item.getSnippet().getDescription());
    return result;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  public void setViewCount(BigInteger viewCount) {
    this.viewCount = viewCount;
  }

  public void setDateAdded(DateTime dateAdded) {
    this.dateAdded = dateAdded;
  }

  public String getChannelId() {
    return channelId;
  }

  /**
   * Format long to string description using letters for the higher powers of 10, with at most
   * one decimal place.
   *
   * @param value number to format
   * @return descriptive string.
   */
  private String formatCount(long value) {
    // Long.MIN_VALUE has no positive counterpart, so negating it would overflow; it is moved up by
    // one first.
    if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
    if (value < 0) return "-" + formatCount(-value);
    if (value < 1000) return Long.toString(value); // deal with easy case

    // value is at least 1000 here, so floorEntry always finds a key.
    Map.Entry<Long, String> e = ABBREVIATIONS.floorEntry(value);
    Long divideBy = e.getKey();
    String suffix = e.getValue();

    // Keep one extra digit so a single decimal place can be shown
    final long truncated = value / (divideBy / 10);

    // Only show a decimal below 10 units and when it isn't zero
    final boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);

    // 1500 gives truncated 15 and "1.5k". 2000 gives 20, whose decimal is zero, so "2k". 126400
    // gives 1264, too large for a decimal, so "126k".
    return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
  }
}
