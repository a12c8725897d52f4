/*
 * Immutable integer width and height pair with value equality and an ordering that looks only at
 * the longer side.
 */
package com.pspdfkit.document;

public final class PageSize implements Comparable<PageSize> {

    private final int width;
    private final int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageSize pageSize = (PageSize) o;

        return height == pageSize.height && width == pageSize.width;
    }

    @Override
    public final int hashCode() {
        int result = width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public final String toString() {
        // Prints height before width, for example "PageSize{height=600, width=800}".
        return "PageSize{" +
                "height=" + height +
                ", width=" + width +
                '}';
    }

    /**
     * Only the larger side counts: 100x300 against 300x50 gives larger sides 300 and 300 and
     * returns 0 although equals is false. This ordering therefore disagrees with equals in sorted
     * sets and maps.
     */
    @Override
    public final int compareTo(PageSize pageSize) {
        int largerSide = Math.max(width, height);
        int otherLargerSide = Math.max(pageSize.width, pageSize.height);
        return largerSide == otherLargerSide ? 0 : largerSide > otherLargerSide ? 1 : -1;
    }
}
