package app.solrarel;

import com.fenneren.btv.api.model.ProgramOptions;

import java.util.Date;

/**
 * A playable listing item with start and end shifts and a stream URL. A null or empty URL causes
 * playback info to be fetched.
 */
public interface Broadcast extends DialogState {
  @Override
  Date getEndTime();

  int getEndTimeShift();

  @Override
  Date getStartTime();

  int getStartTimeShift();

  String getVideoUrl();

  /**
   * Static defaults that forward to DialogState. Available duration and padding are always 0 here.
   */
  abstract class BroadcastImpls {
    public static boolean isLiveAiring(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isLiveAiring(broadcast);
    }

    public static String getChannelName(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getChannelName(broadcast);
    }

    public static boolean isFavorite(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isFavorite(broadcast);
    }

    public static boolean isRestricted(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isRestricted(broadcast);
    }

    public static String getDescription(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getDescription(broadcast);
    }

    public static int getAvailableDuration(Broadcast broadcast) {
      return 0;
    }

    public static boolean isPlayable(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isPlayable(broadcast);
    }

    public static ProgramOptions getProgramOptions(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getProgramOptions(broadcast);
    }

    public static String getProgramId(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getProgramId(broadcast);
    }

    public static boolean isBlackedOut(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isBlackedOut(broadcast);
    }

    public static String getRatingCode(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getRatingCode(broadcast);
    }

    public static boolean isPremium(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isPremium(broadcast);
    }

    public static int getDurationMinutes(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getDurationMinutes(broadcast);
    }

    public static boolean isCatchUp(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isCatchUp(broadcast);
    }

    public static boolean isRecordable(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isRecordable(broadcast);
    }

    public static String getImageUrl(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getImageUrl(broadcast);
    }

    public static int getPadding(Broadcast broadcast) {
      return 0;
    }

    public static String getStationId(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getStationId(broadcast);
    }

    public static boolean isNew(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isNew(broadcast);
    }

    public static String getSubtitle(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.getSubtitle(broadcast);
    }

    public static boolean isLive(Broadcast broadcast) {
      return DialogState.DialogStateDefaults.isLive(broadcast);
    }
  }
}
