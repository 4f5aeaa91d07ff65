/*
 * Orders FolderItem entries by their getValue text, compared lower-cased with a collator for the
 * given locale or the default one. Sort code 1 gives descending names, and any code other than 1
 * to 3 gives ascending names.
 */
package com.zaldeno.movielist;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class IgnoreLocaleCaseComparator implements Comparator<FolderItem>{

	private int mSort;
	private Locale mLocale;
	
	public  IgnoreLocaleCaseComparator(int sort, Locale locale) {
		mSort = sort;
		mLocale = locale;
	}
	
	@Override
	public int compare(FolderItem lhs, FolderItem rhs) {
		Collator collator = null;
		
		if (mLocale != null)
			collator = Collator.getInstance(mLocale);
		
		if (collator == null) {
			collator = Collator.getInstance();
		}
		
		// 1: name descending, 2 and 3: date sorts keep the order, otherwise name ascending
		if (mSort == 1) {
			if (collator == null) {
				return rhs.getValue().compareToIgnoreCase(lhs.getValue());
			} else {
				return collator.compare(rhs.getValue().toLowerCase(), lhs.getValue().toLowerCase());
			}
		} else if (mSort == 2) {
			// Codes 2 and 3 report every pair as equal, so a stable sort leaves items in the order
			// they arrived.
			return 0;
		} else if (mSort == 3) {
			return 0;
		} else {
			if (collator == null) {
				return lhs.getValue().compareToIgnoreCase(rhs.getValue());
			} else {
				return collator.compare(lhs.getValue().toLowerCase(), rhs.getValue().toLowerCase());
			}
		}
	}
}
