/*
 * Holds one program-guide entry: EPG id, start and end, title and description. It also holds a
 * channel id, an event-type code and a progress value that can be set after construction.
 * DateComparator orders events by start time.
 */
package org.selmevan.crashtv.objects;

import java.util.Comparator;
import java.util.Date;

public class EpgEvent {
    /**
     * Ascending by start date, earliest first.
     */
    public static final Comparator<EpgEvent> DateComparator = new Comparator<EpgEvent>() {
        public int compare(EpgEvent lhs, EpgEvent rhs) {
            Date date1 = lhs.getStart();
            Date date2 = rhs.getStart();
            return date1.compareTo(date2);
        }
    };

    /**
     * Codes for mEventType; an event whose type is never set reads 0, which is
     * PREVIOUS_WITH_SHIFT.
     */
    public static final class EVENT_TYPE {
        public static final int PREVIOUS_WITH_SHIFT = 0;
        public static final int CURRENT_WITHOUT_SHIFT = 1;
        public static final int CURRENT_WITH_SHIFT = 2;
        public static final int NEXT = 3;
        public static final int PREVIOUS_PLAYING = 4;
    }

    private final int mEpgId;
    /**
     * Not final because the five-argument constructor leaves it 0 until setChannelId is called.
     */
    private int mChannelId;
    private final Date mStart;
    private final Date mEnd;
    private final String mTitle;
    private final String mDesc;
    private int mEventType;
    private int mProgress;

    /**
     * Variant without a channel id; in both constructors the event type and progress start at 0.
     */
    public EpgEvent(int epgid, Date start, Date end, String title, String desc) {
        mEpgId = epgid;
        mStart = start;
        mEnd = end;
        mTitle = title;
        mDesc = desc;
    }

    public EpgEvent(int channelId, int epgid, Date start, Date end, String title, String desc) {
        mChannelId = channelId;
        mEpgId = epgid;
        mStart = start;
        mEnd = end;
        mTitle = title;
        mDesc = desc;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public void setChannelId(int id) {
        mChannelId = id;
    }

    public int getEpgId() {
        return mEpgId;
    }

    public Date getStart() {
        return mStart;
    }

    public Date getEnd() {
        return mEnd;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getEventType() {
        return mEventType;
    }

    public void setEventType(int eventType) {
        this.mEventType = eventType;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }
}
