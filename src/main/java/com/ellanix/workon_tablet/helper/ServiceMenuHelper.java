/*
 * Turns server records into ServiceItems and sorts them in ascending order by the numeric
 * SERVICE_ORDER field.
 */
package com.ellanix.workon_tablet.helper;

import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceMenuHelper {

	/** The server's service records as ServiceItems in their SERVICE_ORDER; null for null. */
	public static ArrayList<ServiceItem> convertToServiceList(ArrayList<Record> records) {
		if (records == null)
			return null;

		ArrayList<ServiceItem> items = new ArrayList<ServiceItem>();
		for (Record record : records) {
			items.add(new ServiceItem(record));
		}
		// Collections.sort is stable, so items with equal orders keep the server's order.
		Collections.sort(items, new Comparator<ServiceItem>() {
			@Override
			public int compare(ServiceItem a, ServiceItem b) {
				int oa = order(a);
				int ob = order(b);
				// Compares instead of subtracting: MAX_VALUE minus -1 would overflow and turn
				// negative.
				return (oa < ob) ? -1 : ((oa == ob) ? 0 : 1);
			}
		});
		return items;
	}

	// An entry without a numeric SERVICE_ORDER goes last.
	private static int order(ServiceItem item) {
		try {
			// The value is trimmed first, so " 3 " gives 3; an empty or non-numeric value throws
			// and is sorted last.
			return Integer.parseInt(item.safeGet("SERVICE_ORDER").trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
