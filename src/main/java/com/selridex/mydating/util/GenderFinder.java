/*
 * Turns a numeric string holding a bit mask into labels joined by ", ", with 1 Female, 2 Male, 4
 * Couple and 8 Group. Null, "null", empty, 0 or anything above 15 gives an empty string, and a
 * non-numeric string throws NumberFormatException.
 */
package com.selridex.mydating.util;

import java.util.Hashtable;

public class GenderFinder {

	static Hashtable<Integer,String> pool;
	
	public GenderFinder(){}

	public static String getGenderFrom(String gender) {
		
		initializeValuePool();
		
		String gen = "";
		
		if(gender == null || gender.equalsIgnoreCase("null") || gender.length() < 1)
			return gen;
		else
		{
			int gend = Integer.parseInt(gender);
			
			if(gend == 0 || gend > 15)
				return gen;
			
			// split the bit mask into its single-bit values, highest first
			int atemp = gend;
			// For "5", 4 is found first and gives "Couple, ", then 1 is prepended to give "Female,
			// Couple, ", which trim and trimmer reduce to "Female, Couple".
			while (atemp > 0) {
				if (ispow(atemp)) {
					gen = pool.get(atemp) + ", " + gen;
					atemp = gend - atemp;
					gend = atemp;
				} else
					atemp--;
			}
			
			if (gen.length() > 1)
				gen = trimmer(gen.trim());
			
			
			return gen;
		}
		
		
		
	}

	static boolean ispow(int a) {
		// A power of two has exactly one set bit, and subtracting one clears it.
		return (a == 0) ? false : (((a - 1) & a) == 0);
	}
	
	static String trimmer(String str)
	{
		if(str.endsWith(","))
			return str.substring(0, str.length()-1);
		else
			return str;
	}
	
	static void initializeValuePool()
	{
		 pool = new Hashtable<Integer,String>();
		 
		 pool.put(1, "Female");
		 pool.put(2, "Male");
		 pool.put(4, "Couple");
		 pool.put(8, "Group");
	}
	
	
}
