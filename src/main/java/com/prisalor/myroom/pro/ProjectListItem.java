/*
 * Holds one project entry (name, owner, URL and permission id), set once in the constructor and
 * exposed only through getters.
 */
package com.prisalor.myroom.pro;

public class ProjectListItem {
	private String m_projectName;
	private String m_owner;
	private String m_url;
	private String m_permissionId;
	
	public ProjectListItem(String projectName, String owner, String url, String permissionId) {
		m_projectName = projectName;
		m_owner = owner;	
		m_url = url;
		m_permissionId = permissionId;
	}
	
	public String getProjectName () {
		return m_projectName;
	}
	
	public String getOwner () {
		return m_owner;
	}
	
	public String getUrl () {
		return m_url;
	}

	public String getPermissionId () {
		return m_permissionId;
	}
}
