/*
 * A daily time window given as two "HH:mm" strings. isWithin tests an hour and minute against it,
 * and the class is Parcelable. Only the two strings go into a Parcel; the parsed Calendars are
 * rebuilt lazily on the first isWithin call after construction or unparceling.
 */
package com.rentevio.smartclass.student;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeRange implements Parcelable {
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * 时间段的开始时间，格式："HH:mm"
   */
  private String startTime;
  /**
   * 时间段的结束时间，格式："HH:mm"
   */
  private String endTime;

  /**
   * 解析自{@link #startTime}的开始时间
   */
  private Calendar startCalendar;

  /**
   * 解析自{@link #endTime}的结束时间
   */
  private Calendar endCalendar;

  /**
   * 用于解析{@link #startTime}和{@link #endTime}的时间格式化工具
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

  /**
   * Instances are rebuilt through the private Parcel constructor, which reads the strings in the
   * order writeToParcel writes them: start first, then end.
   */
  public static final Parcelable.Creator<TimeRange> CREATOR = new Parcelable.Creator<TimeRange>() {
    public TimeRange createTimeRange(Parcel in) {
      return new TimeRange(in);
    }

    public TimeRange[] newTimeRangeArray(int size) {
      return new TimeRange[size];
    }

    @Override
    public TimeRange createFromParcel(Parcel source) {
      return createTimeRange(source);
    }

    @Override
    public TimeRange[] newArray(int size) {
      return newTimeRangeArray(size);
    }
  };

  public TimeRange() {
  }

  public TimeRange(String startTime, String endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  private TimeRange(Parcel in) {
    this.startTime = in.readString();
    this.endTime = in.readString();
  }

  /**
   * 判断指定时间是否属于该时段
   *
   * @param hourOfDay 小时，24小时时制
   * @param minute    分钟
   * @return true 表示指定时间在该时段内，false表示指定时间不在该时段
   */
  public boolean isWithin(int hourOfDay, int minute) {
    // Parsing is cached. If a string fails to parse, the ParseException is logged, its Calendar
    // stays null, isWithin returns false, and the next call tries to parse again.
    if(startCalendar == null || endCalendar == null) {
      try {
        Calendar start = Calendar.getInstance();
        start.setTime(timeFormat.parse(startTime));
        startCalendar = start;
        Calendar end = Calendar.getInstance();
        end.setTime(timeFormat.parse(endTime));
        endCalendar = end;
      } catch(ParseException e) {
        e.printStackTrace();
      }
    }
    if(startCalendar == null || endCalendar == null) {
      return false;
    }
    final int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
    final int startMinute = startCalendar.get(Calendar.MINUTE);
    // The start is inclusive and the end exclusive: for "08:00"-"09:30", 8:00 and 9:29 are within
    // and 9:30 is not. A range whose end is not after its start, like "22:00"-"06:00", matches no
    // time.
    if(hourOfDay > startHour || hourOfDay == startHour && minute >= startMinute) {
      final int endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
      final int endMinute = endCalendar.get(Calendar.MINUTE);
      if(hourOfDay < endHour || hourOfDay == endHour && minute < endMinute) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // Gives start and end joined by a hyphen, e.g. "08:00-09:30".
    return startTime + '-' + endTime;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.startTime);
    dest.writeString(this.endTime);
  }
}
