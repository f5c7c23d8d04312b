// Stand-in for the platform's query API: comparator codes of Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {

	int EQUAL = 0;
	int NOT_EQUAL = 1;
	/** '*' is the wildcard. */
	int LIKE = 2;
	int IN = 8;
	int NOT_IN = 9;
}
