/*
 * Mutable container for a total count and a list of ContentItem2 works. The constructor starts
 * with an empty list so callers can add without a null check, and count starts at 0.
 */
package app.anime;

import java.util.ArrayList;
import java.util.List;

import app.model.ContentItem2;

public class WorkList {

    protected long count;

    protected List<ContentItem2> works;

    public WorkList() {
        works = new ArrayList<ContentItem2>();
    }

    public final long getCount() {
        return count;
    }

    public final void setCount(long count) {
        this.count = count;
    }

    public final List<ContentItem2> getWorks() {
        return works;
    }

    public final void setWorks(ArrayList works) {
        this.works = works;
    }

}
