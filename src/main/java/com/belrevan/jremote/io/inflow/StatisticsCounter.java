package com.belrevan.jremote.io.inflow;

import java.util.Date;

/**
 * A counted event of the listener, such as an activation.
 */
public interface StatisticsCounter {

	void incrementCount();

	int getId();

	Date getDate();

	void setDate(Date date);
}
