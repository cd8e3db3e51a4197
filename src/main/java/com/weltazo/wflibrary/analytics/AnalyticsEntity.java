/*
 * Holds one analytics event: its type, the location at creation time, two free-text values and a
 * timestamp, plus the user and accessibility flag filled in afterwards. The constructor stamps the
 * current time. setUser and setAccessibility must run before toCsvString, otherwise the line
 * carries 0 and null. toCsvString writes one comma-separated line in the order user, type, x, y,
 * map, accessibility, value1, value2, GMT time.
 */
package com.weltazo.wflibrary.analytics;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.android.locate.LocationEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@Keep
public class AnalyticsEntity {

  @Keep
  public static final int TYPE_LOCATION = 0;
  @Keep
  public static final int TYPE_DIRECTIONS = 1;
  @Keep
  public static final int TYPE_CONTENT = 2;
  @Keep
  public static final int TYPE_VENUE = 3;
  @Keep
  public static final int TYPE_SEARCH = 4;
  @Keep
  public static final int TYPE_BEACON_BATTERY_STATUS = 5;
  @Keep
  public static final int TYPE_CUSTOM = 6;

  @Keep
  public static final String CONTENT_NONE = "";
  @Keep
  public static final String CONTENT_COUPON = "c";
  @Keep
  public static final String CONTENT_FACILITY = "f";
  @Keep
  public static final String CONTENT_NEWS = "n";
  @Keep
  public static final String CONTENT_MEDIA = "m";

  private static final String SEPARATOR = ",";

  @SuppressLint("SimpleDateFormat")
  private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  static {
    // Timestamps are formatted in GMT whatever the device time zone is.
    DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Gson serialises this field under the key "type".
   */
  @SerializedName("type")
  private final int eventType;
  @SerializedName("location")
  private final LocationEntity locationEntity;
  @SerializedName("time")
  private final long time;
  private final String value1;
  private final String value2;
  /**
   * Not final, because it is set after construction, and it stays null until setAccessibility is
   * called.
   */
  private String accessibility;
  /**
   * Defaults to 0 until setUser is called.
   */
  @SerializedName("user")
  private long user;

  /**
   * The location is not checked here, so a null location makes the coordinate getters and
   * toCsvString throw NullPointerException.
   */
  @SuppressLint("SimpleDateFormat")
  public AnalyticsEntity(@EventType int eventType, LocationEntity locationEntity, String value1,
                         String value2) {
    this.locationEntity = locationEntity;
    // The event time is when the entity is created, not when it is stored or sent.
    this.time = System.currentTimeMillis();
    this.eventType = eventType;
    this.value1 = value1;
    this.value2 = value2;
  }

  private int getX() {
    return locationEntity.xCoordinate;
  }

  private int getY() {
    return locationEntity.yCoordinate;
  }

  private long getMapId() {
    return locationEntity.mapId;
  }

  public long getCellId() {
    return locationEntity.cellId;
  }

  public long getTime() {
    return time;
  }

  public long getUser() {
    return user;
  }

  /**
   * For example, user 7, type 0, x 12, y 34, map 5, accessibility "1" and empty values give a line
   * starting "7,0,12,34,5,1,,," followed by the GMT time and a newline.
   */
  public String toCsvString() {
    return new StringBuilder()
        .append(user).append(SEPARATOR)
        .append(eventType).append(SEPARATOR)
        .append(getX()).append(SEPARATOR)
        .append(getY()).append(SEPARATOR)
        .append(getMapId()).append(SEPARATOR)
        .append(getAccessibilityValue()).append(SEPARATOR)
        .append(value1).append(SEPARATOR)
        .append(value2).append(SEPARATOR)
        .append(DATE_FORMATTER.format(getTime())).append("\n")
        .toString();
  }

  private String getAccessibilityValue() {
    return accessibility;
  }

  public void setAccessibility(String accessibility) {
    this.accessibility = accessibility;
  }

  public void setUser(long user) {
    this.user = user;
  }

  /**
   * Retained only in source, so it has no effect at run time.
   */
  @Keep
  @Retention(RetentionPolicy.SOURCE)
  public @interface EventType {}

  @Keep
  @Retention(RetentionPolicy.SOURCE)
  public @interface ContentType {}
}
