/*
 * Index constants 0 to 4 for five entries; num holds their count.
 */
package com.prisalor.myroom.pro;

class Items {
	final static int num = 5; 

	final static int SETTINGS = 0;
	final static int SAMPLE_PROJECT = 1;
	final static int TEMPLATES = 2;
	final static int DETAILS = 3;
	final static int HELP = 4;

}
