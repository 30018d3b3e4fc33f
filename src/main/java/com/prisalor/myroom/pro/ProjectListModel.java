/*
 * Mutable project record with public fields and a checked flag.
 */
package com.prisalor.myroom.pro;

class ProjectListModel {
	ProjectListModel(){
	}
	public String m_projectName, m_owner, m_permissionId, m_url;
	public boolean m_checked; 
}
