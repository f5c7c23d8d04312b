// Stand-in for the platform's query API: a WHERE-condition tree (also evaluated in memory on DataObject rows).
package com.adventnet.ds.query;

public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final boolean isAnd;

	/** column comparator value; comparator codes are those of QueryConstants. */
	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		if (column == null) {
			throw new IllegalArgumentException("Criteria needs a column");
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.isAnd = false;
	}

	private Criteria(Criteria left, Criteria right, boolean isAnd) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.isAnd = isAnd;
	}

	/** this AND other; a null other returns this. */
	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, other, true);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	/** this OR other; a null other returns this. */
	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, other, false);
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	/** True for an AND / OR node (getLeft/getRight/isAnd), false for a single condition. */
	public boolean isCombination() {
		return left != null;
	}

	public Criteria getLeft() {
		return left;
	}

	public Criteria getRight() {
		return right;
	}

	public boolean isAnd() {
		return isAnd;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** The first single-condition column of the tree (used to find the table of a delete). */
	public Column getFirstColumn() {
		return isCombination() ? left.getFirstColumn() : column;
	}

	@Override
	public String toString() {
		if (isCombination()) {
			return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
		}
		Object shown = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
		return column + " <" + comparator + (caseSensitive ? "" : ",ci") + "> " + shown;
	}
}
