/*
 * Prints the arguments, then sorts and prints them alphabetically, then by length.
 */
package fr.garraria.imac.course;

import java.util.Arrays;
import java.util.Comparator;

public class SomeComparators {

	public static void main(String[] args) {
		System.out.println(Arrays.toString(args));
		Arrays.sort(args);			// sort a sequence
		System.out.println(Arrays.toString(args));
		// Arrays.sort on objects is stable, so equal-length strings keep the alphabetical order
		// from the first sort.
		Arrays.sort(args,new Comparator<CharSequence>() {	// sort by length
			@Override
			public int compare(CharSequence o1, CharSequence o2) {
				return o1.length()-o2.length();
			}
		});
		System.out.println(Arrays.toString(args));

	}

}
