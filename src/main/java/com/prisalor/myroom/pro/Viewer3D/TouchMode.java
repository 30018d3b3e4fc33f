/*
 * Integer codes for the gesture a touch sequence is interpreted as.
 */
package com.prisalor.myroom.pro.Viewer3D;

class TouchMode {
	public static int NONE = 0;
	public static int ZOOM = 1;	
	public static int ROTATE = 2;	
	public static int PAN_OBJ = 3; //перемещение мебели
}
