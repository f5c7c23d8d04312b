// Stand-in for the platform's query API: the row window of a SelectQuery.
package com.adventnet.ds.query;

public class Range {

	private final int startIndex;
	private final int numberOfRows;

	/** startIndex 0 or 1 = from the first row (1-based otherwise); numberOfRows <= 0 = no limit. */
	public Range(int startIndex, int numberOfRows) {
		this.startIndex = startIndex;
		this.numberOfRows = numberOfRows;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	/** Rows to skip. */
	public int getOffset() {
		return startIndex <= 1 ? 0 : startIndex - 1;
	}

	@Override
	public String toString() {
		return "Range(" + startIndex + ", " + numberOfRows + ")";
	}
}
