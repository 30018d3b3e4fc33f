/*
 * A plain holder that calcWallSurfaces fills and the summary screen reads: wall counts, areas,
 * surfaces and the door count.
 */
package com.prisalor.myroom.pro;

public class WallDetails {
	    
	    float areaDryWalls;
	    int numDryWalls;
	    int numOtherWalls;
	    float surfaceExteriorWalls;
	    float surfaceInteriorWalls;
	    int numDoors;
}
