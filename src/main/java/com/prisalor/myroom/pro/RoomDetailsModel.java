/*
 * Plain record of one details row: description, units and amount as display strings.
 */
package com.prisalor.myroom.pro;

class RoomDetailsModel {

	public RoomDetailsModel(String description, String units, String amount) {
		m_description = description;
		m_units = units;
		m_amount = amount;
	}
	
	String m_description;
	String m_units;
	String m_amount;
}
