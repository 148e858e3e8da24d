/*
 * Keeps two backing lists, ordinary items and pair items, and presents them as one paged sequence
 * in which each page starts with a block of pair items followed by a block of ordinary items. Page
 * sizes come from setNormalPageSize or from the size of the first non-empty batch given to addAll
 * and addAllPairs. get, noPairsIndex and size use pair blocks of the received pair page size.
 * getPair, pairsAt, distanceFromPair, translatePairIndex and sizePair use blocks of
 * desiredPairSize and fill unused slots with the stub item. Most other List methods act on the
 * ordinary items alone, and the whole state round-trips through a Parcel in a fixed field order.
 */
package com.ebay.app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PairList<E extends Parcelable> implements List<E>, Parcelable {
    /**
     * Slots each page gives to pair items in the padded layout; pages with fewer real pairs are
     * filled with the stub. It starts at 0 and clear does not reset it.
     */
    private int desiredPairSize;

    /**
     * Ordinary items per page; 0 means not yet known, and while it is 0, size() simply adds the
     * two list sizes.
     */
    private int normalPageSize;
    private ArrayList<E> normalItems;
    /**
     * Pair items per page as received; 0 means no pair page size is known yet, and the index
     * methods then treat positions as plain ordinary-item indexes.
     */
    private int pairPageSize;
    private ArrayList<E> pairItems;
    /**
     * Placeholder that getPair returns for padded pair slots; it is null unless setStubItem was
     * called or a parcel carried one.
     */
    private E stub;

    public PairList() {
        this.pairItems = new ArrayList<>();
        this.normalItems = new ArrayList<>();
        this.normalPageSize = 0;
        this.pairPageSize = 0;
    }

    public void setDesiredPageSize(int newSize) {
        this.desiredPairSize = newSize;
    }

    /**
     * Only takes effect while no page size is known, so a later call cannot change the layout
     * until clear resets the size to 0.
     */
    public void setNormalPageSize(int newSize) {
        if (this.normalPageSize == 0) {
            this.normalPageSize = newSize;
        }
    }

    public void setStubItem(E newStub) {
        this.stub = newStub;
    }

    /**
     * Positional insertion and the single-item add touch only the ordinary list and leave the page
     * sizes alone.
     */
    public void add(int location, E object) {
        this.normalItems.add(location, object);
    }

    public boolean add(E object) {
        return this.normalItems.add(object);
    }

    public boolean addAll(int location, Collection<? extends E> collection) {
        return this.normalItems.addAll(location, collection);
    }

    /**
     * The size of the first batch defines the pair page size, so each call is expected to add one
     * page of pairs; later batches only append.
     */
    public boolean addAllPairs(Collection<? extends E> collection) {
        if (this.pairPageSize == 0) {
            this.pairPageSize = collection.size();
        }
        return this.pairItems.addAll(collection);
    }

    /**
     * Same first-batch rule as addAllPairs, applied to the ordinary page size.
     */
    public boolean addAll(Collection<? extends E> collection) {
        if (this.normalPageSize == 0) {
            this.normalPageSize = collection.size();
        }
        return this.normalItems.addAll(collection);
    }

    /**
     * Page sizes return to 0 so the next batches define them again; desiredPairSize and the stub
     * are kept.
     */
    public void clear() {
        this.normalItems.clear();
        this.pairItems.clear();
        this.pairPageSize = 0;
        this.normalPageSize = 0;
    }

    /**
     * Membership tests and index searches look only at the ordinary list, so a pair item is found
     * only if it is also an ordinary item.
     */
    public boolean contains(Object object) {
        return this.normalItems.contains(object);
    }

    public boolean containsAll(Collection<?> collection) {
        return this.normalItems.containsAll(collection);
    }

    /**
     * Maps a position in the unpadded layout, where each page holds pairPageSize pair slots and
     * then normalPageSize ordinary items. pairoffset counts the pair slots up to the end of this
     * page that have no real pair, and shifts the ordinary index back by that many so no ordinary
     * item is skipped. With 10 ordinary per page, 2 pairs per page and 3 pairs, location 12 is
     * pair 2, and location 13 gives ordinary item 1*10 + (1-2) + 1 = 10.
     */
    public E get(int location) {
        E item;
        if (this.pairPageSize == 0) {
            item = this.normalItems.get(location);
        } else {
            int page = location / (normalPageSize + pairPageSize);
            int pageoffset = location % (normalPageSize + pairPageSize);
            int pagedpair = page * pairPageSize;
            int pairoffset = -(pairItems.size() - pagedpair - pairPageSize);
            if (pairoffset <= 0) {
                pairoffset = 0;
            }

            int pairitem = pagedpair + pageoffset;

            // A slot past the pair block, or a pair slot whose pair does not exist, is served from
            // the ordinary list.
            if (pageoffset >= pairPageSize || pairitem >= pairItems.size()) {
                item = this.normalItems.get(page * normalPageSize + (pageoffset - pairPageSize) + pairoffset);
            } else {
                item = this.pairItems.get(pairitem);
            }
        }

        return item;
    }

    /**
     * Same mapping as get, but each page reserves desiredPairSize slots, and real pair slots
     * beyond pairPageSize return the stub. With 10 ordinary per page, desired 3, pair page 2 and 3
     * pairs, location 2 is a stub, 13 is pair 2, 14 and 15 are stubs, and 16 is ordinary item 10.
     */
    public E getPair(int location) {
        E item;
        if (this.pairPageSize == 0) {
            item = this.normalItems.get(location);
        } else {
            int page = location / (normalPageSize + desiredPairSize);
            int pageoffset = location % (normalPageSize + desiredPairSize);
            int virtualpagedpair = page * desiredPairSize;
            // Ceiling division over pair pages: 3 pairs in pages of 2 make 2 pair pages, so 2*3 =
            // 6 padded slots.
            int virtualpaircount = ((pairItems.size() + pairPageSize - 1) / pairPageSize) * desiredPairSize;
            // Pages past the last pair page contribute all of their desiredPairSize slots here,
            // which keeps ordinary indexes contiguous; for example, location 26 in the getPair
            // example maps to ordinary item 20 + (0-3) + 3 = 20.
            int pairoffset = -(virtualpaircount - virtualpagedpair - desiredPairSize);
            if (pairoffset <= 0) {
                pairoffset = 0;
            }

            int virtualpairitem = virtualpagedpair + pageoffset;
            if (pageoffset >= desiredPairSize || virtualpairitem >= virtualpaircount) {
                item = this.normalItems.get(page * normalPageSize + (pageoffset - desiredPairSize) + pairoffset);
            } else {
                int pairitem = page * pairPageSize + pageoffset;
                if (pageoffset >= pairPageSize || pairitem >= pairItems.size()) {
                    item = stub; // pad with the stub item
                } else {
                    item = this.pairItems.get(pairitem);
                }

            }
        }

        return item;
    }

    /**
     * Returns a pair-list index tied to a position in the padded layout. A real pair slot gives
     * that pair's index, and a stub slot gives the full pair count. An ordinary slot gives
     * pairPageSize times the pages so far, capped at the pair count. With 10 ordinary per page,
     * desired 3, pair page 2 and 3 pairs, location 1 gives 1, location 2 gives 3 and location 5
     * gives 2; with no pair page size it returns 0.
     */
    public int pairsAt(int location) {
        int index;
        if (this.pairPageSize == 0) {
            index = 0;
        } else {
            int pagenumber = location / (normalPageSize + desiredPairSize);
            int pageoffset = location % (normalPageSize + desiredPairSize);
            int virtualpagedpair = (pagenumber) * desiredPairSize;
            int virtualpaircount = ((pairItems.size() + pairPageSize - 1) / pairPageSize) * desiredPairSize;

            int virtualpairitem = virtualpagedpair + pageoffset;
            if (pageoffset >= desiredPairSize || virtualpairitem >= virtualpaircount) {
                index = pairPageSize * (pagenumber + 1);
                if (index >= pairItems.size()) {
                    index = pairItems.size();
                }
            } else {
                int pairpage = pagenumber * pairPageSize;
                index = pairpage + pageoffset;
                if (pageoffset >= pairPageSize || index >= pairItems.size()) {
                    index = pairItems.size();
                }
            }
        }

        return index;
    }

    /**
     * Gives an ordinary slot's position within its ordinary page: the getPair ordinary index
     * modulo normalPageSize, or -1 for pair and stub slots. Location 16 in the getPair example is
     * ordinary item 10, so it returns 0. With no pair page size the location comes back unreduced.
     */
    public int distanceFromPair(int location) {
        if (this.pairPageSize == 0) {
            return location;
        } else {
            int page = location / (normalPageSize + desiredPairSize);
            int pageoffset = location % (normalPageSize + desiredPairSize);
            int virtualpagedpair = page * desiredPairSize;
            int virtualpaircount = ((pairItems.size() + pairPageSize - 1) / pairPageSize) * desiredPairSize;
            int pairoffset = -(virtualpaircount - virtualpagedpair - desiredPairSize);
            if (pairoffset <= 0) {
                pairoffset = 0;
            }

            int virtualpairitem = virtualpagedpair + pageoffset;
            if (pageoffset >= desiredPairSize || virtualpairitem >= virtualpaircount) {
                return ((page * normalPageSize + (pageoffset - desiredPairSize) + pairoffset) % normalPageSize);
            } else {
                return -1;
            }
        }
    }

    public int indexOf(Object object) {
        return this.normalItems.indexOf(object);
    }

    /**
     * Checks both lists, unlike contains and iteration, which see only ordinary items.
     */
    public boolean isEmpty() {
        return this.normalItems.isEmpty() && this.pairItems.isEmpty();
    }

    /**
     * Iteration visits only ordinary items, not the interleaved order that get produces.
     */
    public Iterator<E> iterator() {
        return this.normalItems.iterator();
    }

    public int lastIndexOf(Object object) {
        return this.normalItems.lastIndexOf(object);
    }

    public ListIterator<E> listIterator() {
        return this.normalItems.listIterator();
    }

    public ListIterator<E> listIterator(int location) {
        return this.normalItems.listIterator(location);
    }

    /**
     * Removal and replacement change only the ordinary list; the page sizes stay as they were
     * learned.
     */
    public E remove(int location) {
        return this.normalItems.remove(location);
    }

    public boolean remove(Object object) {
        return this.normalItems.remove(object);
    }

    public boolean removeAll(Collection<?> collection) {
        return this.normalItems.removeAll(collection);
    }

    public boolean retainAll(Collection<?> collection) {
        return this.normalItems.retainAll(collection);
    }

    public E set(int location, E object) {
        return this.normalItems.set(location, object);
    }

    /**
     * Counts the unpadded layout, where each started ordinary page can show up to pairPageSize
     * pairs and surplus pairs are not counted. With 15 ordinary items in pages of 10, 2 pairs per
     * page and 3 pairs, the 2 pages allow 4 pair slots, so the size is 3 + 15 = 18.
     */
    public int size() {
        if (this.normalPageSize == 0) {
            return this.normalItems.size() + this.pairItems.size();
        }
        int normalpages = (this.normalItems.size() + normalPageSize - 1) / normalPageSize;
        int virtualpairitems = normalpages * pairPageSize;
        int effectivepaircount = Math.min(virtualpairitems, this.pairItems.size());
        return effectivepaircount + this.normalItems.size();
    }

    /**
     * Counts the padded layout: pairs are rounded up to whole pair pages of desiredPairSize slots,
     * capped at one block per started ordinary page. Using the size example with desired 3, 2 pair
     * pages give 6 slots and the cap is also 6, so the result is 21.
     */
    public int sizePair() {
        if (this.normalPageSize == 0 || this.pairItems.size() == 0) {
            return this.normalItems.size();
        }
        int normalpages = (this.normalItems.size() + normalPageSize - 1) / normalPageSize;
        int virtualpairitems = desiredPairSize * ((pairItems.size() + pairPageSize - 1) / pairPageSize);
        int effectivepaircount = Math.min(virtualpairitems, normalpages * desiredPairSize);
        return effectivepaircount + this.normalItems.size();
    }

    public int sizeNormal() {
        return this.normalItems.size();
    }

    /**
     * Subtracts desiredPairSize - pairPageSize stub slots for each earlier full pair page. It also
     * subtracts them for the current page once past its pair slots. A partial last pair page counts
     * desiredPairSize minus its pair items instead. For example, with desired 3, a pair page of 2,
     * 3 pairs and pages of 10, location 16 becomes 13.
     */
    public int translatePairIndex(int location) {
        if (this.pairPageSize == 0) {
            return location;
        }

        int pagenumber = location / (normalPageSize + desiredPairSize);
        int stubsperpage = desiredPairSize - pairPageSize;
        int pairpages = pairItems.size() / pairPageSize;
        int passedpages = pagenumber + (location % (desiredPairSize + normalPageSize) < desiredPairSize ? 0 : 1);
        int extra = 0;
        if (pairpages < passedpages && pairItems.size() % pairPageSize != 0) {
            extra = desiredPairSize - pairItems.size() % pairPageSize;
        }
        // pairpages rounds down, and extra holds the stubs of a partial last pair page once it is passed.
        int newlocation = location - Math.min(passedpages, pairpages) * stubsperpage - extra;

        return newlocation;
    }

    /**
     * Returns the ordinary-list index that get shows at a position, or -1 where get would return a
     * pair; in the get example, location 13 gives 10 and location 12 gives -1.
     */
    public int noPairsIndex(int location) {
        int index;
        if (this.pairPageSize == 0) {
            index = location;
        } else {
            int pagenumber = location / (normalPageSize + pairPageSize);
            int pageoffset = location % (normalPageSize + pairPageSize);
            int normalpagedpair = (pagenumber) * pairPageSize;
            int pairitemcount = pairItems.size();
            int pairoffset = -(pairitemcount - normalpagedpair - pairPageSize);
            if (pairoffset <= 0) {
                pairoffset = 0;
            }

            int normalpairitem = normalpagedpair + pageoffset;
            if (pageoffset >= pairPageSize || normalpairitem >= pairitemcount) {
                index = pagenumber * normalPageSize + (pageoffset - pairPageSize) + pairoffset;
            } else {
                index = -1;
            }
        }

        return index;
    }

    /**
     * Views and arrays cover only the ordinary items.
     */
    public List<E> subList(int start, int end) {
        return this.normalItems.subList(start, end);
    }

    public Object[] toArray() {
        return this.normalItems.toArray();
    }

    public <T> T[] toArray(T[] array) {
        return this.normalItems.toArray(array);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: desiredPairSize, ordinary count
     * and items, ordinary page size, pair count and items, pair page size, then the stub. Changing
     * one side requires the same change on the other. Items load with this class's class loader.
     */
    public PairList(Parcel in) {
        this.desiredPairSize = in.readInt();
        int normalsize = in.readInt();
        this.normalItems = new ArrayList<>(normalsize);
        for (int i = 0; i < normalsize; i++) {
            this.normalItems.add(in.<E>readParcelable(getClass().getClassLoader()));
        }
        this.normalPageSize = in.readInt();
        int pairsize = in.readInt();
        this.pairItems = new ArrayList<>(pairsize);
        for (int i = 0; i < pairsize; i++) {
            this.pairItems.add(in.<E>readParcelable(getClass().getClassLoader()));
        }
        this.pairPageSize = in.readInt();
        this.stub = in.readParcelable(getClass().getClassLoader());

    }

    /** {@inheritDoc} */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.desiredPairSize);

        // Each run of items is preceded by its count so the reader knows how many to read and can
        // size its list.
        dest.writeInt(normalItems.size());
        for (E item : normalItems) {
            dest.writeParcelable(item, 0);
        }

        dest.writeInt(normalPageSize);

        dest.writeInt(pairItems.size());
        for (E item : pairItems) {
            dest.writeParcelable(item, 0);
        }

        dest.writeInt(pairPageSize);
        dest.writeParcelable(stub, 0);
    }

    /** Required CREATOR field that generates instances from the parcel. */
    public static final Creator<PairList> CREATOR = new Creator<PairList>() {
        public PairList createFromParcel(Parcel in) {
            return new PairList(in);
        }

        public PairList[] newArray(int size) {
            return new PairList[size];
        }
    };
}
