/*
 * Holds a TV channel's fixed data: ids, name, LCN, EPG id, SD/HD type, shift duration and start,
 * and a favorite flag. It also has two comparators for sorting channel lists. Every value is set
 * only in the constructor, and no setters exist.
 */
package org.selmevan.crashtv.objects;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class Channel implements Serializable {
    /**
     * Compares right to left, so favorites (true) sort before non-favorites.
     */
    public static final Comparator<Channel> FavoriteComparator = new Comparator<Channel>() {
        public int compare(Channel lhs, Channel rhs) {
            Boolean fav1 = lhs.isFavorite();
            Boolean fav2 = rhs.isFavorite();
            return fav2.compareTo(fav1);
        }
    };
    /**
     * Also reversed: a channel with LCN 5 sorts before one with LCN 2.
     */
    public static final Comparator<Channel> LcnComparator = new Comparator<Channel>() {
        public int compare(Channel lhs, Channel rhs) {
            Integer lcn1 = lhs.getLcn();
            Integer lcn2 = rhs.getLcn();
            return lcn2.compareTo(lcn1);
        }
    };

    /**
     * PlayerLibVlc adds caching and deinterlace options only for SD and HD; TYPE_AUTO gets
     * neither.
     */
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_SD = 1;
    public static final int TYPE_HD = 2;

    private final int mId;
    private final int mCategory;
    private final String mName;
    private final int mLcn;
    private final int mEpgId;
    private final int mType;
    private final int mShiftDuration;
    private final Date mShiftStart;
    private boolean mIsFavorite=false;

    public Channel(int id, int category, String name, int lcn, int epgid, int type, int shiftDuration, Date shiftStart, boolean isfavorite) {
        mId = id;
        mCategory = category;
        mName = name;
        mLcn = lcn;
        mEpgId = epgid;
        mType = type;
        mShiftDuration = shiftDuration;
        mShiftStart = shiftStart;
        mIsFavorite = isfavorite;
    }

    public int getId() {
        return mId;
    }

    public int getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    /**
     * Private; only the LCN comparator reads it.
     */
    private int getLcn() {
        return mLcn;
    }

    public int getEpgId() {
        return mEpgId;
    }


    public int getType() {
        return mType;
    }

    /**
     * Strictly greater than 300: a duration of 300 reports no shift, 301 does.
     */
    public boolean isHaveShift() {
        return (getShiftDuration() > 300);
    }

    public int getShiftDuration() {
        return mShiftDuration;
    }

    public Date getShiftStart() {
        return mShiftStart;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

}
