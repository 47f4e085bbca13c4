/*
 * Immutable id and name of a category, plus a shared comparator that orders categories by
 * descending id.
 */
package org.selmevan.crashtv.objects;

import java.util.Comparator;

public class Category {
    /**
     * Operands are reversed, like Channel.LcnComparator, so a higher id comes first.
     */
    public static final Comparator<Category> idComparator = new Comparator<Category>() {
        public int compare(Category lhs, Category rhs) {
            // Boxing lets compareTo do the comparison, which cannot overflow the way subtracting
            // two ids could. Ids 1 and 3 give 3.compareTo(1) > 0, which puts 3 first.
            Integer id1 = lhs.getId();
            Integer id2 = rhs.getId();
            return id2.compareTo(id1);
        }
    };

    private final int mId;
    private final String mName;

    public Category(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
